package com.soldavio.lianya.DisplayManager;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Loading indicator drawn by AVLoadingIndicatorView: four balls in the four ball colours turning
 * round the centre, one turn every 1.2 s, while their distance from the centre breathes in and
 * out. The hosting view redraws it continuously; the phase comes from the time since the last
 * resetAnimals.
 */
public class LuFourBallIndicator extends Drawable {

	/**
	 * Shared by every indicator; LuConnectView sets them before creating one.
	 */
	public static int ball1Color = 0xFFFF0000;
	public static int ball2Color = 0xFF00FF00;
	public static int ball3Color = 0xFF0000FF;
	public static int ball4Color = 0xFFFFFF00;

	private static final int PERIOD_MS = 1200;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private long mStartTime = SystemClock.uptimeMillis();
	private int mAlpha = 255;

	/**
	 * Restarts the animation from its first frame.
	 */
	public void resetAnimals() {
		mStartTime = SystemClock.uptimeMillis();
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		int size = Math.min(bounds.width(), bounds.height());
		if (size <= 0) {
			return;
		}
		float cx = bounds.exactCenterX();
		float cy = bounds.exactCenterY();
		float radius = size / 10f;
		float maxDistance = size / 2f - radius;

		float phase = ((SystemClock.uptimeMillis() - mStartTime) % PERIOD_MS) / (float) PERIOD_MS;
		double turn = 2 * Math.PI * phase;
		// The distance goes from full to 60 % and back once per turn.
		float distance = maxDistance * (0.8f + 0.2f * (float) Math.cos(turn));

		int[] colors = {ball1Color, ball2Color, ball3Color, ball4Color};
		for (int i = 0; i < 4; i++) {
			double angle = turn + i * Math.PI / 2;
			mPaint.setColor(colors[i]);
			mPaint.setAlpha(Color.alpha(colors[i]) * mAlpha / 255);
			canvas.drawCircle(cx + distance * (float) Math.cos(angle),
					cy + distance * (float) Math.sin(angle), radius, mPaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
