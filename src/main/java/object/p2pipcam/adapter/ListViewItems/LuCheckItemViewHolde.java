/*
 * Holds the title, check icon and bottom divider of a selectable list row. It also keeps the row's
 * checked flag next to the icon that shows it, so an adapter can read the state back.
 */
package object.p2pipcam.adapter.ListViewItems;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldavio.lianya.R;

public class LuCheckItemViewHolde {

    public TextView    titleTextView;
    public ImageView   checkImageView;
    public View        bottomLine;
    private boolean isChecked = false;


    public LuCheckItemViewHolde(View view){

        titleTextView = (TextView)view.findViewById(R.id.title_textview);
        checkImageView  = (ImageView)view.findViewById(R.id.check_imageview);
        bottomLine      = (View)view.findViewById(R.id.bottom_splitline_view);
    }

    /**
     * Stores the flag and swaps the icon in one call, so the two stay in step; getChecked returns
     * false until this is first called.
     */
    public void setChecked(boolean checked){

        this.isChecked = checked;
        checkImageView.setImageResource(checked?R.mipmap.btn_select_pressed:R.mipmap.btn_select_def);
    }

    public boolean getChecked(){

        return isChecked;
    }

    public void showBottomLint(boolean show){

        bottomLine.setVisibility(show ? View.VISIBLE:View.GONE);
    }
}
