package com.soldavio.lianya.LocalAlbum;

import android.content.Context;
import android.util.AttributeSet;

import object.p2pipcam.customComponent.TouchImageView;

/**
 * The zoomable picture of one page of the local image preview. It is the message pages'
 * TouchImageView under the album's name.
 */
public class ZoomImageView extends TouchImageView {
    public ZoomImageView(Context context) {
        super(context);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
