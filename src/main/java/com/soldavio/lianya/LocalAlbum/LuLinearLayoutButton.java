/*
 * Compound button that shows a title and an icon, on the left or the right, inside a vertical or
 * horizontal layout chosen from XML attributes. initAttrs must run before Init, because Init picks
 * the layout, margins and icon from the values it read. setEnabled and setSelected then restyle
 * the icon and text together. They swap in the normal, disabled or selected drawable when one was
 * given, and otherwise tint the icon with the matching text color.
 */
package com.soldavio.lianya.LocalAlbum;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soldavio.lianya.R;

public class LuLinearLayoutButton extends LuBasicView {
    private Context m_context = null;


    private String mOrientation;
    private float mTitleSize;
    private float mSpace;
    private String mTitle;
    /**
     * Although named Resid, the text color fields hold resolved color values returned by getColor,
     * not resource IDs.
     */
    private int mTextColorResid;
    private int mTextBackgroundColorResid;
    private int mDisableResid;
    private int mNormalResid;
    private int mSelectedResid;
    private int mSelectTextColorResid;
    private int mDisableTextColorResid;

    private int mMode;

    private TextView mTitleTextView = null;
    private ImageView mLeftImageView = null;
    private ImageView mRightImageView = null;

    public LuLinearLayoutButton(Context context) {
        super(context);
        initAttrs(context,null);

        Init(context);
    }

    public LuLinearLayoutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context,attrs);

        Init(context);
    }

    public LuLinearLayoutButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttrs(context,attrs);
        Init(context);
    }

    private void initAttrs(Context context,AttributeSet attrs){
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.LuLinearLayoutButton);

        // Attributes are read by their index in the LuLinearLayoutButton styleable array, so these
        // numbers must match the order of that array.
        mOrientation = a.getString(5);
        if (mOrientation == null){
            mOrientation = "vertical";
        }
        // -1 marks an absent size or spacing; Init applies each one only when it is greater than
        // zero.
        mTitleSize = a.getDimension(12,-1);
        mSpace = a.getDimension(8,-1);
        // Mode 1, the default, shows the left icon; any other value shows the right one.
        mMode = a.getInt(3, 1);

        // -1 marks a missing drawable, and the state methods then fall back to tinting the icon.
        mNormalResid = a.getResourceId(4,-1);
        mDisableResid = a.getResourceId(0,-1);
        mSelectedResid = a.getResourceId(7,-1);

        mTitle = a.getString(11);
        mTextBackgroundColorResid = a.getColor(9, ContextCompat.getColor(context,R.color.clearColor));
        mTextColorResid = a.getColor(10, ContextCompat.getColor(context,R.color.generalTextColor));
        mSelectTextColorResid = a.getColor(6, ContextCompat.getColor(context,R.color.theamcolor));
        mDisableTextColorResid = a.getColor(1, ContextCompat.getColor(context,R.color.disableStateColor));


        // The TypedArray must be recycled after reading so the system can reuse it.
        a.recycle();
    }
    private void Init(Context context) {
        m_context = context;

        LayoutInflater inflate = LayoutInflater.from(m_context);
        int layoutId = R.layout.view_lu_linearlayout_button;
        // Any orientation string other than vertical, including horizontal, uses the horizontal
        // layout.
        if (mOrientation.equals("vertical")){
            layoutId = R.layout.view_lu_linearlayout_button_v;
        }
        View view = inflate.inflate(layoutId, this, true);

        mTitleTextView = (TextView) view.findViewById(R.id.title_textview);
        if (mTitle != null) {
            mTitleTextView.setText(mTitle);
        }
        mTitleTextView.setTextColor(this.mTextColorResid);
        mTitleTextView.setBackgroundColor(this.mTextBackgroundColorResid);


        if (mTitleSize > 0) {
            mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,mTitleSize);
        }
        // The space becomes a top margin in the vertical layout and a left margin otherwise, so a
        // 12-pixel space gives a 12-pixel top margin when vertical. The cast relies on the title
        // sitting in a LinearLayout in both layouts.
        if (mSpace > 0) {
            LinearLayout.LayoutParams vlp = (LinearLayout.LayoutParams) mTitleTextView.getLayoutParams();

            if (mOrientation.equals("vertical")) {
                vlp.setMargins(0,(int) mSpace, 0, 0);
            }else {
                vlp.setMargins((int) mSpace, 0, 0, 0);
            }
            mTitleTextView.setLayoutParams(vlp);
        }

        mLeftImageView = (ImageView) view.findViewById(R.id.left_imageview);
        mRightImageView = (ImageView) view.findViewById(R.id.right_imageview);
        // Both image views get the same drawable, and setContentMode then hides one of them.
        if (mNormalResid != -1) {
            mLeftImageView.setImageResource(mNormalResid);
            mRightImageView.setImageResource(mNormalResid);
        }

        setContentMode(mMode);

    }

    public void setContentMode(int mode) {
        if (mode == 1) { //left is visible
            mRightImageView.setVisibility(GONE);
            mLeftImageView.setVisibility(VISIBLE);
        }else {
            mRightImageView.setVisibility(VISIBLE);
            mLeftImageView.setVisibility(GONE);
        }
    }

    /**
     * Enabling restores the normal drawable and clears any tint, or tints the icon with the text
     * color when no normal drawable exists. Disabling uses the disabled drawable if one is set,
     * and otherwise tints with the disabled color.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        int textColor = 0;
        if (enabled) {
            textColor = mTextColorResid;
            if (mNormalResid != -1) {
                mLeftImageView.setImageResource(mNormalResid);
                mRightImageView.setImageResource(mNormalResid);
                mLeftImageView.clearColorFilter();
                mRightImageView.clearColorFilter();
            } else {
                mLeftImageView.setColorFilter(textColor);
                mRightImageView.setColorFilter(textColor);
            }
        } else {
            textColor = mDisableTextColorResid;
            if (mDisableResid != -1) {
                mLeftImageView.setImageResource(mDisableResid);
                mRightImageView.setImageResource(mDisableResid);
            } else {
                mLeftImageView.setColorFilter(textColor);
                mRightImageView.setColorFilter(textColor);
            }
        }
        mTitleTextView.setTextColor(textColor);
    }

    /**
     * Works like setEnabled, using the selected drawable and color in place of the disabled ones.
     * Deselecting restores the normal look.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        int textColor = 0;
        if (!selected) {
            textColor = mTextColorResid;
            if (mNormalResid != -1) {
                mLeftImageView.setImageResource(mNormalResid);
                mRightImageView.setImageResource(mNormalResid);
                mLeftImageView.clearColorFilter();
                mRightImageView.clearColorFilter();
            } else {
                mLeftImageView.setColorFilter(textColor);
                mRightImageView.setColorFilter(textColor);
            }
        } else {
            textColor = mSelectTextColorResid;
            if (mSelectedResid != -1) {
                mLeftImageView.setImageResource(mSelectedResid);
                mRightImageView.setImageResource(mSelectedResid);
            } else {
                mLeftImageView.setColorFilter(textColor);
                mRightImageView.setColorFilter(textColor);
            }
        }
        mTitleTextView.setTextColor(textColor);
    }

    public void setTitleText(int resId) {
        mTitleTextView.setText(resId);
    }

    public void setTitleText(String text) {
        mTitleTextView.setText(text);
    }

    /**
     * Replaces all three state drawables used by setEnabled and setSelected, and shows the normal
     * one at once regardless of the current state.
     */
    public void setImageResource(int normalResid, int disableResid, int selectedResid) {
        mNormalResid = normalResid;
        mDisableResid = disableResid;
        mSelectedResid = selectedResid;
        mLeftImageView.setImageResource(normalResid);
        mRightImageView.setImageResource(normalResid);
    }
}
