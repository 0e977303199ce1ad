// Stand-in for the HappyBubble library's BubbleDialog (com.xujiaji.happybubble), which is not
// served. Own code, written from this app's only caller (the date filter of LuMessageActivity),
// with just the members it calls.
package com.xujiaji.happybubble;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A small dialog shown as a rounded white bubble next to the view that opened it, holding the
 * caller's content view. A tap outside closes it. The setters return the dialog, so they chain.
 */
public class BubbleDialog extends Dialog {

    /** Where the bubble goes relative to the clicked view. */
    public enum Position {
        BOTTOM
    }

    private final FrameLayout mBubble;
    private View mClickedView = null;
    private Position mPosition = Position.BOTTOM;
    private int mOffsetY = 0;
    private int mWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int mMargin = 0;
    private boolean mCalBar = false;

    public BubbleDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(8 * density);
        mBubble = new FrameLayout(context);
        mBubble.setBackground(background);
        mBubble.setClipToOutline(true);
        setContentView(mBubble);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public BubbleDialog setBubbleContentView(View view) {
        mBubble.removeAllViews();
        mBubble.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return this;
    }

    /** The view the bubble points at; without one the bubble is centred. */
    public BubbleDialog setClickedView(View view) {
        mClickedView = view;
        return this;
    }

    public BubbleDialog setPosition(Position position) {
        mPosition = position;
        return this;
    }

    /** Moves the bubble down by y pixels (up when negative). */
    public BubbleDialog setOffsetY(int y) {
        mOffsetY = y;
        return this;
    }

    /** No dimming of the screen behind the bubble. */
    public BubbleDialog setTransParentBackground() {
        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return this;
    }

    /** The bubble's size in pixels, and the least gap kept to the screen's left and right edges. */
    public BubbleDialog setLayout(int width, int height, int margin) {
        mWidth = width;
        mHeight = height;
        mMargin = margin;
        return this;
    }

    /**
     * The clicked view's place on screen counts the status bar, the dialog window's offset does
     * not; true takes the status bar's height off.
     */
    public BubbleDialog calBar(boolean cal) {
        mCalBar = cal;
        return this;
    }

    @Override
    public void show() {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = mWidth;
            lp.height = mHeight;
            if (mClickedView != null && mPosition == Position.BOTTOM) {
                int[] location = new int[2];
                mClickedView.getLocationOnScreen(location);
                DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
                int x = location[0] + mClickedView.getWidth() / 2;
                if (mWidth > 0) {
                    // Centred under the view, kept on screen.
                    x -= mWidth / 2;
                    x = Math.max(mMargin, Math.min(x, dm.widthPixels - mWidth - mMargin));
                }
                int y = location[1] + mClickedView.getHeight() + mOffsetY;
                if (mCalBar) {
                    y -= statusBarHeight();
                }
                window.setGravity(Gravity.TOP | Gravity.START);
                lp.x = x;
                lp.y = y;
            } else {
                window.setGravity(Gravity.CENTER);
            }
            window.setAttributes(lp);
        }
        super.show();
    }

    private int statusBarHeight() {
        int id = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getContext().getResources().getDimensionPixelSize(id) : 0;
    }
}
