// Stand-in for the AVLoadingIndicatorView library (com.wang.avi), which is not served: a plain
// View that draws an indicator Drawable named by class, or else a dot moving round a circle, and
// redraws itself while it is shown.
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

public class AVLoadingIndicatorView extends View {

	private static final String TAG = "AVLoadingIndicatorView";
	private static final int DOT_PERIOD_MS = 1000;

	private Drawable mIndicator = null;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final long mStartTime = SystemClock.uptimeMillis();

	public AVLoadingIndicatorView(Context context) {
		super(context);
		mPaint.setColor(0xFFFFFFFF);
	}

	/**
	 * className names a Drawable with a public no-argument constructor. If it cannot be made,
	 * the view keeps its moving dot.
	 */
	public void setIndicator(String className) {
		Drawable indicator;
		try {
			Class<?> cls = Class.forName(className, true, getClass().getClassLoader());
			indicator = (Drawable) cls.newInstance();
		} catch (Exception e) {
			Log.w(TAG, "no indicator " + className + ": " + e);
			return;
		}
		if (mIndicator != null) {
			mIndicator.setCallback(null);
		}
		mIndicator = indicator;
		mIndicator.setCallback(this);
		updateIndicatorBounds();
		invalidate();
	}

	public Drawable getIndicator() {
		return mIndicator;
	}

	/**
	 * Colour of the moving dot.
	 */
	public void setIndicatorColor(int color) {
		mPaint.setColor(color);
		invalidate();
	}

	public void hide() {
		setVisibility(GONE);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateIndicatorBounds();
	}

	private void updateIndicatorBounds() {
		if (mIndicator != null) {
			mIndicator.setBounds(getPaddingLeft(), getPaddingTop(),
					getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		}
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == mIndicator || super.verifyDrawable(who);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mIndicator != null) {
			mIndicator.draw(canvas);
		} else {
			int w = getWidth() - getPaddingLeft() - getPaddingRight();
			int h = getHeight() - getPaddingTop() - getPaddingBottom();
			float radius = Math.min(w, h) / 8f;
			float orbit = Math.min(w, h) / 2f - radius;
			double angle = 2 * Math.PI * ((SystemClock.uptimeMillis() - mStartTime) % DOT_PERIOD_MS) / DOT_PERIOD_MS;
			float cx = getPaddingLeft() + w / 2f + (float) (orbit * Math.cos(angle));
			float cy = getPaddingTop() + h / 2f + (float) (orbit * Math.sin(angle));
			canvas.drawCircle(cx, cy, radius, mPaint);
		}
		// Keeps animating only while on screen.
		if (isShown()) {
			postInvalidateOnAnimation();
		}
	}
}
