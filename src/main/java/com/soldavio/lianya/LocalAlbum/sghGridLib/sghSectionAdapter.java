package com.soldavio.lianya.LocalAlbum.sghGridLib;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

/**
 * Lays an sghSimpleAdapter out for sghGridView. Every section begins on a new row with its header
 * cell, which is measured as wide as the grid and so covers the row; the rest of that row and the
 * end of the section's last row are empty filler cells. For example, with 2 columns and items
 * [a1, a2, a3 | b1] the grid gets: Ha, -, a1, a2, a3, -, Hb, -, b1.
 *
 * GridView starts the next row under the last cell of a row, so a filler takes the height of the
 * first cell of its row. GridView makes a row's cells left to right, so that cell is known when a
 * filler is made, and on a relayout without a data change both keep their places and are measured
 * again in the same order.
 */
class sghSectionAdapter extends BaseAdapter {
    private static final int KIND_ITEM = 0;
    private static final int KIND_HEADER = 1;
    private static final int KIND_FILLER = 2;

    private final sghGridView mGrid;
    private final sghSimpleAdapter mDelegate;
    private int mNumColumns;

    // For each grid position: its kind, and the delegate position (item, or the section's first
    // item for a header; -1 for a filler).
    private int[] mKinds = new int[0];
    private int[] mPositions = new int[0];
    private int mCount = 0;

    // The first cell of the row made last, for the fillers of that row.
    private View mRowHeadView = null;
    private int mRowHeadPos = -1;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            rebuild();
            notifyDataSetInvalidated();
        }
    };

    sghSectionAdapter(sghGridView grid, sghSimpleAdapter delegate, int numColumns) {
        mGrid = grid;
        mDelegate = delegate;
        mNumColumns = numColumns;
        mDelegate.registerDataSetObserver(mObserver);
        rebuild();
    }

    void detach() {
        mDelegate.unregisterDataSetObserver(mObserver);
    }

    void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
        rebuild();
        notifyDataSetChanged();
    }

    private int columns() {
        return Math.max(1, mNumColumns);
    }

    private void rebuild() {
        int cols = columns();
        int n = mDelegate.getCount();
        mCount = 0;
        mKinds = new int[n * 2 + cols * 2];
        mPositions = new int[mKinds.length];
        for (int i = 0; i < n; i++) {
            if (i == 0 || mDelegate.getHeaderId(i) != mDelegate.getHeaderId(i - 1)) {
                // Close the previous section's row, then a header row.
                while (mCount % cols != 0) {
                    add(KIND_FILLER, -1);
                }
                add(KIND_HEADER, i);
                while (mCount % cols != 0) {
                    add(KIND_FILLER, -1);
                }
            }
            add(KIND_ITEM, i);
        }
        mRowHeadView = null;
        mRowHeadPos = -1;
    }

    private void add(int kind, int position) {
        if (mCount == mKinds.length) {
            int[] kinds = new int[mCount * 2 + 4];
            int[] positions = new int[kinds.length];
            System.arraycopy(mKinds, 0, kinds, 0, mCount);
            System.arraycopy(mPositions, 0, positions, 0, mCount);
            mKinds = kinds;
            mPositions = positions;
        }
        mKinds[mCount] = kind;
        mPositions[mCount] = position;
        mCount++;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= mCount || mKinds[position] != KIND_ITEM) {
            return null;
        }
        return mDelegate.getItem(mPositions[position]);
    }

    @Override
    public long getItemId(int position) {
        if (position < 0 || position >= mCount || mKinds[position] != KIND_ITEM) {
            return -1;
        }
        return mDelegate.getItemId(mPositions[position]);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        if (position < 0 || position >= mCount || mKinds[position] != KIND_ITEM) {
            return false;
        }
        return mDelegate.isEnabled(mPositions[position]);
    }

    @Override
    public int getViewTypeCount() {
        return mDelegate.getViewTypeCount() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        switch (mKinds[position]) {
            case KIND_HEADER:
                return mDelegate.getViewTypeCount();
            case KIND_FILLER:
                return mDelegate.getViewTypeCount() + 1;
            default:
                return mDelegate.getItemViewType(mPositions[position]);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        switch (mKinds[position]) {
            case KIND_HEADER: {
                HeaderFrame frame = convertView instanceof HeaderFrame
                        ? (HeaderFrame) convertView : new HeaderFrame(parent.getContext());
                View old = frame.getChildCount() > 0 ? frame.getChildAt(0) : null;
                View header = mDelegate.getHeaderView(mPositions[position], old, frame);
                // FrameLayout measures its children with margins.
                ViewGroup.LayoutParams lp = header.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams && !(lp instanceof FrameLayout.LayoutParams)) {
                    header.setLayoutParams(new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) lp));
                } else if (lp != null && !(lp instanceof ViewGroup.MarginLayoutParams)) {
                    header.setLayoutParams(new FrameLayout.LayoutParams(lp));
                }
                if (header != old) {
                    frame.removeAllViews();
                    frame.addView(header);
                }
                view = frame;
                break;
            }
            case KIND_FILLER: {
                FillerView filler = convertView instanceof FillerView
                        ? (FillerView) convertView : new FillerView(parent.getContext());
                int rowHeadPos = position - position % columns();
                filler.mRowHead = (rowHeadPos == mRowHeadPos) ? mRowHeadView : null;
                view = filler;
                break;
            }
            default:
                view = mDelegate.getView(mPositions[position], convertView, parent);
                break;
        }
        if (position % columns() == 0) {
            mRowHeadView = view;
            mRowHeadPos = position;
        }
        return view;
    }

    /** Holds a header view and measures it across the whole grid. */
    private class HeaderFrame extends FrameLayout {
        HeaderFrame(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = mGrid.getWidth() - mGrid.getPaddingLeft() - mGrid.getPaddingRight();
            if (width <= 0) {
                // Before the grid is laid out: a cell's width times the columns.
                width = MeasureSpec.getSize(widthMeasureSpec) * columns();
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /** An empty cell as tall as the first cell of its row. */
    private static class FillerView extends View {
        View mRowHead = null;

        FillerView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = (mRowHead != null) ? mRowHead.getMeasuredHeight() : 0;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }
}
