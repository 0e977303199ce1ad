/*
 * Inflates the portrait toolbar for the live view and exposes its stream label and icons as
 * fields. Init runs in every constructor, and setOnClickListener then hands one listener to the
 * toolbar's controls.
 */
package com.soldavio.lianya.Liveview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldavio.lianya.LocalAlbum.LuBasicView;
import com.soldavio.lianya.R;

public class LuPortraitToolview extends LuBasicView {
    private Context m_context = null;
    public TextView tv_stream;
    public ImageView iv_multi_screen, iv_listen, iv_setting, iv_fullscreen;
    /**
     * Tap area around the stream label; it is package-private, unlike the public fields.
     */
    RelativeLayout rl_stream;

    public LuPortraitToolview(Context context) {
        super(context);
        Init(context);
    }

    public LuPortraitToolview(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuPortraitToolview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    private void Init(Context Context) {
        m_context = Context;
        // Attached to this, so the lookups below search the inflated children.
        View view = LayoutInflater.from(m_context).inflate(R.layout.view_live_portrait_tool, this, true);
        tv_stream = view.findViewById(R.id.tv_stream);
        iv_multi_screen = view.findViewById(R.id.iv_multi_screen);
        iv_listen = view.findViewById(R.id.iv_listen);
        iv_setting = view.findViewById(R.id.iv_setting);
        iv_fullscreen = view.findViewById(R.id.iv_fullscreen);
        rl_stream = view.findViewById(R.id.rl_stream);
    }

    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        iv_listen.setOnClickListener(clickListener);
        rl_stream.setOnClickListener(clickListener);
        iv_fullscreen.setOnClickListener(clickListener);
        iv_setting.setOnClickListener(clickListener);
        iv_multi_screen.setOnClickListener(clickListener);
    }
}
