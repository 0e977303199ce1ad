/*
 * Holds the views of a settings row with an on/off switch image: title, detail, optional icon,
 * divider and switch. The switch state is not stored here. Callers pass it to openSwitcher each
 * time and handle taps through setSwitcherOnClicked.
 */
package object.p2pipcam.adapter.ListViewItems;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldavio.lianya.R;

public class LuSwitcherItemViewHolde {

    public TextView    titleTextView;
    public TextView    detailTextView;
    public ImageView   iconImageView;
    public View        bottomLine;
    public ImageView   switcherImageView;

    public LuSwitcherItemViewHolde(View view){

        titleTextView = (TextView)view.findViewById(R.id.title_textview);
        detailTextView = (TextView)view.findViewById(R.id.detail_textview);
        iconImageView  = (ImageView)view.findViewById(R.id.icon_imageview);
        iconImageView.setVisibility(View.GONE);

        bottomLine      = (View)view.findViewById(R.id.bottom_splitline_view);
        switcherImageView  = (ImageView)view.findViewById(R.id.switcher_imageview);
    }

    public void showBottomLint(boolean show){

        bottomLine.setVisibility(show?View.VISIBLE:View.GONE);
    }

    /**
     * Showing the icon is tied to setting it, because the constructor hides it.
     */
    public void setIconResource(int resid){

        iconImageView.setVisibility(View.VISIBLE);
        iconImageView.setImageResource(resid);

    }

    /**
     * Sets the background rather than the image source, so any source image from the layout is
     * still drawn on top.
     */
    public void openSwitcher(boolean open){

        switcherImageView.setBackgroundResource(open ? R.mipmap.btn_enable:R.mipmap.btn_disable);
    }

    public void setSwitcherOnClicked(View.OnClickListener onClicked){

        switcherImageView.setOnClickListener(onClicked);
    }


}
