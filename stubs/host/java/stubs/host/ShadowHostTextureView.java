package stubs.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The host's part for a TextureView (the app's video views draw through one). On a phone the view
 * gets its SurfaceTexture with the first frame drawn once it is on screen with a size, a canvas
 * locked on it shows on screen when posted, and getBitmap reads the picture back. Robolectric draws
 * no hardware layers, so the view would never get a surface: here it gets one on the main looper
 * once attached and laid out, each posted canvas becomes the picture that the view draws into the
 * screen (with its transform, as a zoom sets it), and getBitmap copies that picture.
 */
@Implements(TextureView.class)
public class ShadowHostTextureView extends ShadowTextureView {

	@RealObject
	private TextureView real;
	/** The picture on the surface, and the one being drawn between lockCanvas and unlockCanvasAndPost. */
	private Bitmap shown, drawing;
	private Canvas locked;

	@ForType(TextureView.class)
	interface TextureViewReflector {
		@Direct
		void onAttachedToWindow();

		@Direct
		void onSizeChanged(int w, int h, int oldw, int oldh);

		@Direct
		void draw(Canvas canvas);
	}

	@Implementation
	protected void onAttachedToWindow() {
		reflector(TextureViewReflector.class, real).onAttachedToWindow();
		nextFrame();
	}

	@Implementation
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		reflector(TextureViewReflector.class, real).onSizeChanged(w, h, oldw, oldh);
		nextFrame();
	}

	/** The view's next frame on a phone: a view on screen with a size gets its surface. */
	private void nextFrame() {
		new Handler(Looper.getMainLooper()).post(() -> {
			int w = real.getWidth(), h = real.getHeight();
			if (real.getSurfaceTexture() != null || !real.isAttachedToWindow() || w == 0 || h == 0) {
				return;
			}
			SurfaceTexture surface = new SurfaceTexture(false);
			surface.setDefaultBufferSize(w, h);
			ReflectionHelpers.setField(TextureView.class, real, "mSurface", surface);
			synchronized (this) {
				shown = null;
			}
			if (real.getSurfaceTextureListener() != null) {
				real.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, w, h);
			}
		});
	}

	@Implementation
	protected Canvas lockCanvas(Rect dirty) {
		int w = real.getWidth(), h = real.getHeight();
		if (!real.isAvailable() || w == 0 || h == 0) {
			return null;
		}
		synchronized (this) {
			drawing = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			locked = new Canvas(drawing);
			return locked;
		}
	}

	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas) {
		synchronized (this) {
			if (canvas == null || canvas != locked) {
				return;
			}
			shown = drawing;
			locked = null;
		}
		// the frame reaches the screen on the main thread, which tells the listener
		new Handler(Looper.getMainLooper()).post(() -> {
			SurfaceTexture surface = real.getSurfaceTexture();
			real.invalidate();
			if (surface != null && real.getSurfaceTextureListener() != null) {
				real.getSurfaceTextureListener().onSurfaceTextureUpdated(surface);
			}
		});
	}

	@Implementation
	protected void draw(Canvas canvas) {
		reflector(TextureViewReflector.class, real).draw(canvas);
		synchronized (this) {
			if (shown != null && real.isAvailable()) {
				canvas.save();
				canvas.concat(real.getTransform(null));
				canvas.drawBitmap(shown, null, new Rect(0, 0, real.getWidth(), real.getHeight()), null);
				canvas.restore();
			}
		}
	}

	@Implementation
	protected Bitmap getBitmap(Bitmap bitmap) {
		synchronized (this) {
			if (bitmap != null && shown != null && real.isAvailable()) {
				new Canvas(bitmap).drawBitmap(shown, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
			}
		}
		return bitmap;
	}
}
