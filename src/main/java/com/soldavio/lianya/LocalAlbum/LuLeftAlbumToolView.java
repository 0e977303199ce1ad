/*
 * Toolbar view for the album that inflates its layout into itself and forwards button taps to a
 * LuAlbumToolViewCallback. The delete, save and share buttons each call the matching callback
 * method. Two segment buttons act as a picture/video toggle that reports 0 or 1 through
 * didSelectSegment. setToolViewType decides which controls are visible, and setEditing then shows
 * or hides the action buttons for that type.
 */
package com.soldavio.lianya.LocalAlbum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.soldavio.lianya.R;

import object.p2pipcam.customComponent.LuLiveviewSegmentBtn;

public class LuLeftAlbumToolView extends LuBasicView {
    /**
     * Has no initializer, so its value is 0, while the local SD type is 2.
     */
    public static int LuLeftFileEditType_local;
    public static int LuLeftFileEditType_local_sd = 2;
    int type = LuLeftFileEditType_local;
    private Context m_context = null;

    LuLiveviewSegmentBtn segment_picture_btn,segment_video_btn;


    private ImageButton mDeleteBtn = null;
    private ImageButton mSaveBtn = null;
    private ImageButton mShareBtn = null;

    // -------- Interface -----------
    public interface LuAlbumToolViewCallback {
        void didSelectSegment(int selectType); // 0:图片 1:视频
        void willDeleteFiles();

        void willSaveFiles();
        void willShareFiles();
    }
    /**
     * Every tap checks this for null, so taps before setInterface are ignored.
     */
    private LuAlbumToolViewCallback mInterface = null;

    public void setInterface(LuAlbumToolViewCallback albumInterface) {
        mInterface = albumInterface;
    }

    // ---------- init ------------
    public LuLeftAlbumToolView(Context context) {
        super(context);
        Init(context);
    }

    public LuLeftAlbumToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuLeftAlbumToolView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Init(context);
    }

    private void Init(Context context) {
        m_context = context;
        LayoutInflater inflate = LayoutInflater.from(m_context);
        View view_left_album_tool = inflate.inflate(R.layout.view_left_album_tool, this, true);

        mDeleteBtn = (ImageButton) view_left_album_tool.findViewById(R.id.delete_btn);
        mDeleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInterface != null) {
                    mInterface.willDeleteFiles();
                }
            }
        });
        mSaveBtn = (ImageButton) view_left_album_tool.findViewById(R.id.save_btn);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInterface != null) {
                    mInterface.willSaveFiles();
                }
            }
        });
        mShareBtn = (ImageButton) view_left_album_tool.findViewById(R.id.share_btn);
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mInterface != null) {
                    mInterface.willShareFiles();
                }
            }
        });

        segment_picture_btn = (LuLiveviewSegmentBtn) view_left_album_tool.findViewById(R.id.segment_picture_btn);
        segment_picture_btn.setSelected(true);
        segment_picture_btn.setTitleText(m_context.getString(R.string.hw_user_album_picture_unit));
        // Selecting either segment deselects the other, so exactly one shows as selected.
        // segment_video_btn is assigned further down, but this listener only reads it on a click,
        // after Init has finished.
        segment_picture_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                segment_video_btn.setSelected(false);
                segment_picture_btn.setSelected(true);
                if (mInterface!=null){
                    mInterface.didSelectSegment(0);
                }
            }
        });
        segment_video_btn = (LuLiveviewSegmentBtn) view_left_album_tool.findViewById(R.id.segment_video_btn);
        segment_video_btn.setSelected(false);
        segment_video_btn.setTitleText(m_context.getString(R.string.hw_user_album_video_unit));
        segment_video_btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                segment_video_btn.setSelected(true);
                segment_picture_btn.setSelected(false);
                if (mInterface!=null){
                    mInterface.didSelectSegment(1);
                }
            }
        });
        // Must come last in Init because it touches every button found above. It starts the view
        // in the local type with all controls visible.
        setToolViewType(LuLeftFileEditType_local);
    }

    /**
     * Types other than the two constants update type but leave visibility unchanged. The SD type
     * hides both segment buttons and save, keeping share and delete.
     */
    public void setToolViewType(int Type) {
        type = Type;
        if(type == LuLeftFileEditType_local)
        {
            segment_picture_btn.setVisibility(VISIBLE);
            segment_video_btn.setVisibility(VISIBLE);
            mSaveBtn.setVisibility(VISIBLE);
            mShareBtn.setVisibility(VISIBLE);
            mDeleteBtn.setVisibility(VISIBLE);
        }else if(type == LuLeftFileEditType_local_sd)
        {
            segment_picture_btn.setVisibility(GONE);
            segment_video_btn.setVisibility(GONE);
            mSaveBtn.setVisibility(GONE);
            mShareBtn.setVisibility(VISIBLE);
            mDeleteBtn.setVisibility(VISIBLE);
        }
    }

    /**
     * Only the three action buttons follow the enabled state; the segment buttons stay usable.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        mDeleteBtn.setEnabled(enabled);
        mShareBtn.setEnabled(enabled);
        mSaveBtn.setEnabled(enabled);
    }

    /**
     * Save is toggled only for the local type, so in the SD type it stays hidden as
     * setToolViewType left it.
     */
    public void setEditing(boolean is_edit) {
        if (type == LuLeftFileEditType_local)
        {
            mSaveBtn.setVisibility(is_edit ? View.VISIBLE : View.GONE);
        }

        mShareBtn.setVisibility(is_edit ? View.VISIBLE : View.GONE);
        mDeleteBtn.setVisibility(is_edit ? View.VISIBLE : View.GONE);

    }
}
