/*
 * Inflates the landscape bottom control bar into this view and exposes its icons and tap areas as
 * public fields, so the hosting screen can restyle them. Every constructor runs Init, so the
 * fields are filled before any listener is set. The click and touch overrides then hand a single
 * listener out to the tap areas.
 */
package com.soldavio.lianya.Liveview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldavio.lianya.LocalAlbum.LuBasicView;
import com.soldavio.lianya.R;

public class LuLandBottomView extends LuBasicView {
    /**
     * Set in Init and used only there to get the inflater.
     */
    private Context m_context = null;
    public TextView tv_stream;
    public ImageView iv_multi_screen, iv_listen, iv_speak, iv_record, iv_land_ptz;
    public LinearLayout ll_stream, ll_land_ptz, ll_multi_screen, ll_record, ll_speak, ll_listen, ll_snap;

    public LuLandBottomView(Context context) {
        super(context);
        Init(context);
    }

    public LuLandBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuLandBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    private void Init(Context Context) {
        m_context = Context;
        // Attaching to this with true makes the layout's root part of this view, so findViewById
        // on the returned view searches the inflated children.
        View view = LayoutInflater.from(m_context).inflate(R.layout.view_live_land_bottom, this, true);
        tv_stream = view.findViewById(R.id.tv_stream);
        iv_multi_screen = view.findViewById(R.id.iv_multi_screen);
        iv_listen = view.findViewById(R.id.iv_listen);
        iv_speak = view.findViewById(R.id.iv_speak);
        iv_record = view.findViewById(R.id.iv_record);
        iv_land_ptz = view.findViewById(R.id.iv_land_ptz);

        ll_stream = view.findViewById(R.id.ll_stream);
        ll_land_ptz = view.findViewById(R.id.ll_land_ptz);
        ll_multi_screen = view.findViewById(R.id.ll_multi_screen);
        ll_record = view.findViewById(R.id.ll_record);
        ll_snap = view.findViewById(R.id.ll_snap);
        ll_speak = view.findViewById(R.id.ll_speak);
        ll_listen = view.findViewById(R.id.ll_listen);
    }

    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        ll_stream.setOnClickListener(clickListener);
        ll_land_ptz.setOnClickListener(clickListener);
        ll_multi_screen.setOnClickListener(clickListener);
        ll_record.setOnClickListener(clickListener);
        ll_snap.setOnClickListener(clickListener);
        ll_listen.setOnClickListener(clickListener);
    }

    @Override
    public void setOnTouchListener(OnTouchListener setOnTouchListener) {
        ll_speak.setOnTouchListener(setOnTouchListener);
    }
}
