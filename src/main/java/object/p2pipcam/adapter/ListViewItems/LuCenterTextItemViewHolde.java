/*
 * Holds the title text and bottom divider of a centered-text list row, looked up once from the row
 * view so an adapter can reuse them on each bind.
 */
package object.p2pipcam.adapter.ListViewItems;

import android.view.View;
import android.widget.TextView;

import com.soldavio.lianya.R;

public class LuCenterTextItemViewHolde {

    public TextView    titleTextView;
    public View        bottomLine;

    public LuCenterTextItemViewHolde(View view){

        titleTextView   = (TextView)view.findViewById(R.id.title_textview);
        bottomLine      = (View)view.findViewById(R.id.bottom_splitline_view);
    }

    public void showBottomLint(boolean show){

        bottomLine.setVisibility(show ? View.VISIBLE:View.GONE);
    }
}
