package object.p2pipcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view for software-decoded video frames. LiveStreamVideoView hands frames in from its
 * display thread, so setImage moves the update to the UI thread.
 */
public class DragImageView extends ImageView {

	public DragImageView(Context context) {
		super(context);
	}

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setImage(final Bitmap bitmap) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			setImageBitmap(bitmap);
		} else {
			post(new Runnable() {
				@Override
				public void run() {
					setImageBitmap(bitmap);
				}
			});
		}
	}
}
