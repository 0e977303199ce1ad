/*
 * Title bar holding two inflated layouts: a normal bar with back button, title, an image or text
 * right button and a second right image button, and an edit bar with cancel, select-all and the
 * same title. setEdit switches which layout is visible. Clicks are only forwarded to a
 * LuActionBarCallback, so the host must call setEdit and setSelectAll itself to change the bar.
 * The bar starts in normal mode.
 */
package object.p2pipcam.customComponent;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soldavio.lianya.R;

public class LuActionBar extends FrameLayout {

    private Context m_context = null;

    /**
     * Holds the last title so both title views can show the same text.
     */
    private String mTitle ="";
    private LuActionBarCallback mInterface = null;

    // 普通Title控件
    private View mNormalNavigateView = null;
    private ImageButton mBackBtn = null;
    private ImageButton mEditBtn = null;
    private Button mRightTextBtn = null;
    private ImageButton mRightImgBtn2 = null;
    public TextView  mNormalTitleView = null;

    // 编辑Title控件
    private View mEditlNavigateView = null;
    private Button mCancelBtn = null;
    private Button mSelectBtn = null;
    private TextView mEditTitleView = null;

    // 当前界面状态
    private boolean isEdit = false;
    private boolean isSelectall = false;


    /**
     * Icons used by enableEdit for the enabled and disabled right button; 0 until
     * setNormalRightBtnSrc is called.
     */
    private int mRightNormalSrc = 0;
    private int mRightDisableSrc = 0;

    public LuActionBar(Context context) {
        super(context);
        Init(context);
    }

    public LuActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        Init(context);
    }

    public LuActionBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        Init(context);
    }

    private void Init(Context context) {

        m_context = context;

        // Inflates with this view as parent and attached, so the layout's views become children
        // here and the lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.view_lu_action_bar, this, true);

        mNormalNavigateView = (View) findViewById(R.id.normal_title_layout);
        mBackBtn = (ImageButton) findViewById(R.id.back_button);
        mEditBtn = (ImageButton) findViewById(R.id.edit_button);
        mRightTextBtn = (Button) findViewById(R.id.right_text_button);
        mRightImgBtn2 = (ImageButton) findViewById(R.id.right_img_btn);
        mNormalTitleView = (TextView) findViewById(R.id.title_textview);

        mEditlNavigateView = (View) findViewById(R.id.edit_title_layout);
        mCancelBtn = (Button) findViewById(R.id.cancel_button);
        mSelectBtn = (Button) findViewById(R.id.select_button);
        mEditTitleView = (TextView) findViewById(R.id.edit_title_textview);

        mBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                backBtnAction(v);
            }
        });

        mEditBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editBtnAction(v);
            }
        });

        // The text right button reports the same event as the image edit button,
        // willEnterEditMode(true).
        mRightTextBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editBtnAction(v);
            }
        });

        mRightImgBtn2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                rightBtn2Action(v);
            }
        });

        mCancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBtnAction(v);
            }
        });

        mSelectBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectBtnAction(v);
            }
        });

        // Holds for the empty initial title, so both title views start empty.
        if (mTitle != null){
            setTitle(mTitle);
        }

        // Starting in normal mode also resets the select button label to select all.
        setEdit(false);
    }

    public void setTitle(String title) {
        mTitle = title;
        // Skips the views before they exist; after Init both title views are set together.
        if (mNormalTitleView != null) {
            mNormalTitleView.setText(title);
            mEditTitleView.setText(title);
        }
    }

    public void showNormalRightBtn(boolean show)
    {
        mEditBtn.setVisibility(show? VISIBLE: GONE);
        // Showing the image button hides the text button, but hiding it leaves the text button as
        // it is.
        if (show) {
            mRightTextBtn.setVisibility(GONE);
        }
    }

    public void showNormalLeftBtn(boolean show)
    {
        mBackBtn.setVisibility(show? VISIBLE: GONE);
    }

    /**
     * 激活可用右按钮
     * @param enable 激活true，不激活false
     */
    public void enableEdit(boolean enable){
        mEditBtn.setEnabled(enable);
        // After setNormalRightBtnSrc(int) both icons are the same, so disabling changes only the
        // enabled state; if no icon was set, resource 0 clears the image.
        mEditBtn.setImageResource(enable? mRightNormalSrc: mRightDisableSrc);

        mRightTextBtn.setEnabled(enable);
        mRightTextBtn.setTextColor(ContextCompat.getColor(m_context, enable ? R.color.white : R.color.disableStateColor));
    }

    public void setNormalRightBtnSrc(int normalSrc, int disSrc)
    {
        mRightDisableSrc = disSrc;
        mRightNormalSrc = normalSrc;

        mEditBtn.setImageResource(normalSrc);

        // Setting an icon also makes the image button visible and hides the text button.
        showNormalRightBtn(true);
    }

    public void setNormalRightBtnSrc(int normalSrc)
    {
        setNormalRightBtnSrc(normalSrc, normalSrc);
    }

    public void setNormalRightBtnText(String title) {
        mEditBtn.setVisibility(GONE);
        mRightTextBtn.setVisibility(VISIBLE);
        mRightTextBtn.setText(title);
    }

    public void setNormalRight2BtnImg(int src) {
        mRightImgBtn2.setVisibility(VISIBLE);
        mRightImgBtn2.setImageResource(src);
    }

    public boolean isEdit()
    {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;

        if (edit) {
            mNormalNavigateView.setVisibility(GONE);
            mEditlNavigateView.setVisibility(VISIBLE);
        } else {
            mNormalNavigateView.setVisibility(VISIBLE);
            mEditlNavigateView.setVisibility(GONE);
            // Leaving edit mode clears select-all, so the next edit session starts unselected.
            setSelectAll(false);
        }
    }

    public void setSelectAll(boolean selectAll) {
        isSelectall = selectAll;
        if (selectAll) {
            mSelectBtn.setText(m_context.getString(R.string.hw_un_select_all));
        } else {
            mSelectBtn.setText(m_context.getString(R.string.hw_select_all));
        }
    }

    public void setInterface(LuActionBarCallback callback) {
        mInterface = callback;
    }

    public void backBtnAction(View v) {
        if (mInterface != null) {
            mInterface.willReturnBack();
        }
    }

    public void editBtnAction(View v) {
        if (mInterface != null) {
            mInterface.willEnterEditMode(true);
        }
    }

    public void rightBtn2Action(View v) {
        if (mInterface != null) {
            // The second right image button reports the same event as cancel,
            // willEnterEditMode(false).
            mInterface.willEnterEditMode(false);
        }
    }

    public void cancelBtnAction(View v) {
        if (mInterface != null) {
            mInterface.willEnterEditMode(false);
        }
    }

    public void selectBtnAction(View v) {
        if (mInterface != null) {
            // Asks for the opposite of the current state without changing it; the label flips only
            // when the host calls setSelectAll.
            mInterface.willSelectAll(!isSelectall);
        }
    }

    public void setWhiteBackground()
    {
        setBackgroundColor(ContextCompat.getColor(m_context, R.color.white));

        int titalTextColor = ContextCompat.getColor(m_context, R.color.generalTextColor);
        mNormalTitleView.setTextColor(titalTextColor);

        // Tints the back icon with the title color; the edit bar title keeps its color.
        mBackBtn.setColorFilter(titalTextColor);
    }

    /**
     * Each callback only reports a request; none of them change the bar's mode or labels.
     */
    public interface LuActionBarCallback {

        //返回按钮点击
        void willReturnBack();

        //true为右侧编辑按钮点击；false为右侧第二按钮或取消按钮点击
        void willEnterEditMode(boolean edit);

        void willSelectAll(boolean selectAll);

    }
}
