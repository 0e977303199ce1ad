// Stand-in for the com.noober.background drawable builder library, which is not served: it
// builds a rounded rectangle GradientDrawable with the fill and stroke asked for.
package com.noober.background.drawable;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class DrawableCreator {

	public static class Builder {

		private float cornersRadius = 0;
		private boolean hasSolidColor = false;
		private int solidColor = 0;
		private int strokeColor = 0;
		private float strokeWidth = 0;

		public Builder setCornersRadius(float radius) {
			cornersRadius = radius;
			return this;
		}

		public Builder setSolidColor(int color) {
			hasSolidColor = true;
			solidColor = color;
			return this;
		}

		public Builder setStrokeColor(int color) {
			strokeColor = color;
			return this;
		}

		public Builder setStrokeWidth(float width) {
			strokeWidth = width;
			return this;
		}

		/**
		 * Without a solid colour the inside stays transparent; the stroke is drawn only when its
		 * width is above 0.
		 */
		public Drawable build() {
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.RECTANGLE);
			drawable.setCornerRadius(cornersRadius);
			if (hasSolidColor) {
				drawable.setColor(solidColor);
			}
			if (strokeWidth > 0) {
				drawable.setStroke(Math.round(strokeWidth), strokeColor);
			}
			return drawable;
		}
	}
}
