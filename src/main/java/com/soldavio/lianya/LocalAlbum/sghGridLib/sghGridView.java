package com.soldavio.lianya.LocalAlbum.sghGridLib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A GridView that shows an sghSimpleAdapter in sections: each section starts on a new row with
 * its header across the whole row. Other adapters are shown as in a plain GridView.
 *
 * The grid's positions are those of the section layout, so click listeners should read the item
 * with parent.getItemAtPosition(position), which is null for headers and the empty cells.
 * A fixed column count is needed; AUTO_FIT counts as one column for the sections.
 */
public class sghGridView extends GridView {
    // No initializers: GridView's constructor may call setNumColumns before they would run.
    private int mColumns;
    private sghSectionAdapter mSectionAdapter;

    public sghGridView(Context context) {
        super(context);
    }

    public sghGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public sghGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        mColumns = numColumns;
        if (mSectionAdapter != null) {
            mSectionAdapter.setNumColumns(numColumns);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mSectionAdapter != null) {
            mSectionAdapter.detach();
            mSectionAdapter = null;
        }
        if (adapter instanceof sghSimpleAdapter) {
            mSectionAdapter = new sghSectionAdapter(this, (sghSimpleAdapter) adapter, mColumns);
            super.setAdapter(mSectionAdapter);
        } else {
            super.setAdapter(adapter);
        }
    }
}
