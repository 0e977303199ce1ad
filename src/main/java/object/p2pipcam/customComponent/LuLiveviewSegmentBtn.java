/*
 * Draws one segment of the live-view segmented control as a title with an underline that shows
 * only while selected. Selection is kept in its own flag instead of the View's selected state, and
 * the enabled state switches the title colour between white and generalSplitColor.
 */
package object.p2pipcam.customComponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soldavio.lianya.LocalAlbum.LuBasicView;
import com.soldavio.lianya.R;

/**
 * 视频播放页面的分段按钮控制UI
 * */

public class LuLiveviewSegmentBtn extends LuBasicView {
    private Context m_context = null;
    private TextView mTitleTextView = null;
    private ImageView mLineView = null;
    /**
     * Title and selection are stored here, so values set before Init has found the child views are
     * applied when Init runs.
     */
    private String mTitle = "";
    private boolean bSelected = false;

    public LuLiveviewSegmentBtn(Context context) {
        super(context);
        Init(context);
    }

    public LuLiveviewSegmentBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuLiveviewSegmentBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Init(context);
    }

    private void Init(Context context) {
        m_context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_lu_liveview_segment_btn, this, true);
        mTitleTextView = (TextView) findViewById(R.id.title_textview);
        mLineView = (ImageView) findViewById(R.id.bottom_line_imageview);
        showBottomLine(bSelected);
        setTitleText(mTitle);
    }

    @Override
    public void setSelected(boolean select) {
        bSelected = select;
        if (mLineView == null || mTitleTextView == null) {
            return;
        }
        if (select) {
            showBottomLine(true);
        } else {
            showBottomLine(false);
        }
    }
    @Override
    public boolean isSelected() {
        return bSelected;
    }
    @Override
    public void setEnabled(boolean enabled) {
        // The enabled state still reaches the View itself, so its click handling follows it; only
        // the title colour is swapped here.
        super.setEnabled(enabled);
        if (enabled) {
            mTitleTextView.setTextColor(ContextCompat.getColor(m_context, R.color.white));
        } else {
            mTitleTextView.setTextColor(ContextCompat.getColor(m_context, R.color.generalSplitColor));
        }
    }
    public void showBottomLine(boolean show){
        mLineView.setVisibility(show ? View.VISIBLE  : View.GONE);
    }
    public void setTitleText(String titleText){
        mTitle = titleText;
        if(mTitleTextView != null) {
            mTitleTextView.setText(mTitle);
        }
    }
}
