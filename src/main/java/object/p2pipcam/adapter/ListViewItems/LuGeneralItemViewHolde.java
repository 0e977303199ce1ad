/*
 * Holds the views of a general settings-style row: title, detail, optional icon, divider and
 * arrow. Both constructors hide the icon, so it appears only after setIconResource. The
 * three-argument constructor can also recolor the row for a white theme.
 */
package object.p2pipcam.adapter.ListViewItems;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soldavio.lianya.R;

public class LuGeneralItemViewHolde {

    /**
     * Root layout, package-private; read only to apply the white background.
     */
    LinearLayout ll_root;
    public TextView    titleTextView;
    public TextView    detailTextView;
    public ImageView   iconImageView;
    public View        bottomLine;
    public ImageView   arrowImageView;


    public LuGeneralItemViewHolde(View view){

        ll_root = view.findViewById(R.id.ll_root);
        titleTextView = (TextView)view.findViewById(R.id.title_textview);
        detailTextView = (TextView)view.findViewById(R.id.detail_textview);
        iconImageView  = (ImageView)view.findViewById(R.id.icon_imageview);
        iconImageView.setVisibility(View.GONE);

        bottomLine      = (View)view.findViewById(R.id.bottom_splitline_view);
        arrowImageView  = (ImageView)view.findViewById(R.id.arrow_imageview);
    }

    /**
     * With isWhite true the root turns white and the title black. With false the layout's own
     * colors stay. The detail text keeps its layout color either way.
     */
    public LuGeneralItemViewHolde(Context context, View view, boolean isWhite){

        ll_root = view.findViewById(R.id.ll_root);
        titleTextView = (TextView)view.findViewById(R.id.title_textview);
        detailTextView = (TextView)view.findViewById(R.id.detail_textview);
        iconImageView  = (ImageView)view.findViewById(R.id.icon_imageview);
        iconImageView.setVisibility(View.GONE);

        bottomLine      = (View)view.findViewById(R.id.bottom_splitline_view);
        arrowImageView  = (ImageView)view.findViewById(R.id.arrow_imageview);
        if (isWhite){
            ll_root.setBackgroundColor(ContextCompat.getColor(context,R.color.white));
            titleTextView.setTextColor(ContextCompat.getColor(context,R.color.black));

        }
    }

    public void showBottomLint(boolean show){

        bottomLine.setVisibility(show ? View.VISIBLE:View.GONE);
    }

    /**
     * Makes the icon visible as well as setting it, since both constructors start it hidden;
     * nothing in this class hides it again.
     */
    public void setIconResource(int resid){

        iconImageView.setVisibility(View.VISIBLE);
        iconImageView.setImageResource(resid);
    }
}
