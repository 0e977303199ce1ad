package com.soldavio.lianya.LocalAlbum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.soldavio.lianya.R;

/**
 * The album's delete/save/share tool view without the picture/video segment, as used by the
 * image preview and the message screens. It reuses LuLeftAlbumToolView's buttons and layout,
 * hides the two segment buttons, and reports to its own callback, which has no didSelectSegment.
 */
public class LuAlbumToolView extends LuLeftAlbumToolView {
    /**
     * local_album keeps delete, save and share; message keeps delete only. local_album has the
     * value of LuLeftFileEditType_local, so the type the parent sets while inflating maps to it.
     */
    public static final int LuToolViewType_local_album = 0;
    public static final int LuToolViewType_message = 1;

    // -------- Interface -----------
    public interface LuAlbumToolViewCallback {
        void willDeleteFiles();

        void willSaveFiles();

        void willShareFiles();
    }

    public LuAlbumToolView(Context context) {
        super(context);
    }

    public LuAlbumToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LuAlbumToolView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A null callback clears the forwarding, so the buttons do nothing.
     */
    public void setInterface(final LuAlbumToolViewCallback callback) {
        if (callback == null) {
            super.setInterface((LuLeftAlbumToolView.LuAlbumToolViewCallback) null);
            return;
        }
        super.setInterface(new LuLeftAlbumToolView.LuAlbumToolViewCallback() {
            @Override
            public void didSelectSegment(int selectType) {
                // The segment buttons are hidden here.
            }

            @Override
            public void willDeleteFiles() {
                callback.willDeleteFiles();
            }

            @Override
            public void willSaveFiles() {
                callback.willSaveFiles();
            }

            @Override
            public void willShareFiles() {
                callback.willShareFiles();
            }
        });
    }

    /**
     * Also called by the parent while inflating, with its local type (0), which shows delete,
     * save and share.
     */
    @Override
    public void setToolViewType(int Type) {
        boolean isMessage = (Type == LuToolViewType_message);
        super.setToolViewType(isMessage ? LuLeftFileEditType_local_sd : LuLeftFileEditType_local);

        segment_picture_btn.setVisibility(GONE);
        segment_video_btn.setVisibility(GONE);
        // local_sd still shows share; messages have nothing to share, so only delete stays.
        if (isMessage) {
            View shareBtn = findViewById(R.id.share_btn);
            if (shareBtn != null) {
                shareBtn.setVisibility(GONE);
            }
        }
    }
}
