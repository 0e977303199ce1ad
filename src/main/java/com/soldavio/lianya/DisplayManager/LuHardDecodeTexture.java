package com.soldavio.lianya.DisplayManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import object.p2pipcam.utils.DragTextureView;
import object.p2pipcam.utils.HardwareDecorder;
import object.p2pipcam.utils.LuLog;

/**
 * Video surface of one LuDisplayView. Frames come as (data, dataType, length, width, height,
 * frameType, timestamp): dataType 0 is a JPEG picture, dataType 1 is an H.264/H.265 frame when
 * hardware decoding is on and RGB565 pixels (width * height * 2 bytes) when it is off. Coded
 * frames go to a HardwareDecorder rendering into this view's surface; pictures and pixels are
 * queued for a display thread that draws them scaled to the view. Zoom and drag come from
 * DragTextureView.
 */
public class LuHardDecodeTexture extends DragTextureView implements
	TextureView.SurfaceTextureListener, HardwareDecorder.HardwareDecorderInterface {

	private final static String TAG = "LuHardDecodeTexture";
	/**
	 * Past this many waiting pictures the oldest is dropped, so display keeps up with live video.
	 */
	private final static int MAX_QUEUED_FRAMES = 30;

	public interface LuHardDecodeTextureInterface {
		/**
		 * Called on a decoding thread for every frame shown.
		 */
		void didDisplayVideo();
	}

	/**
	 * True while the stream sends JPEG pictures (dataType 0).
	 */
	public boolean isMjpegData = false;

	private LuHardDecodeTextureInterface mInterface = null;
	private boolean mHWDecode = true;
	private volatile boolean isDecoding = false;

	private final HardwareDecorder mHardwareDecorder = new HardwareDecorder();
	/**
	 * Exists between onSurfaceTextureAvailable and onSurfaceTextureDestroyed; guarded by
	 * mHardwareDecorder.
	 */
	private Surface mSurface = null;
	private volatile boolean isSurfaceUpdate = false;
	private volatile boolean mLastFrameFromDecoder = false;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;

	private final LinkedList<VideoBuf> mVideoBufList = new LinkedList<VideoBuf>();
	private DisplayThread mDisplayThread = null;
	/**
	 * Last picture drawn by the display thread; guarded by mFrameLock.
	 */
	private Bitmap mFrameBitmap = null;
	private final Object mFrameLock = new Object();
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	class VideoBuf {
		byte[] data;
		int dataType;
		int len;
		int width;
		int height;
	}

	public LuHardDecodeTexture(Context context, LuHardDecodeTextureInterface anInterface) {
		super(context);
		mInterface = anInterface;
		// Not opaque, so the cell's background shows until the first frame and after cleanDraw.
		setOpaque(false);
		setSurfaceTextureListener(this);
		mHardwareDecorder.setInterface(this);
	}

	/**
	 * true decodes H.264/H.265 in hardware. Switching to software stops a running hardware
	 * decoder.
	 */
	public void setDecodeMode(boolean hwDecode) {
		mHWDecode = hwDecode;
		if (!hwDecode) {
			synchronized (mHardwareDecorder) {
				stopHardwareDecoder();
			}
		}
	}

	public void startDecode() {
		isDecoding = true;
	}

	/**
	 * Stops accepting frames, drops the queued ones and stops both decoding paths. The last frame
	 * stays on screen until cleanDraw.
	 */
	public void stopDecoder() {
		DisplayThread thread;
		synchronized (mVideoBufList) {
			isDecoding = false;
			mVideoBufList.clear();
			thread = mDisplayThread;
			mDisplayThread = null;
		}
		if (thread != null) {
			thread.isRun = false;
			if (thread != Thread.currentThread()) {
				try {
					thread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		synchronized (mHardwareDecorder) {
			stopHardwareDecoder();
		}
	}

	public void cleanBuff() {
		synchronized (mVideoBufList) {
			mVideoBufList.clear();
		}
	}

	/**
	 * Clears the picture; snapshots return null until the next frame.
	 */
	public void cleanDraw() {
		synchronized (mFrameLock) {
			mFrameBitmap = null;
		}
		mLastFrameFromDecoder = false;
		isSurfaceUpdate = false;
		Canvas canvas = lockSurfaceCanvas();
		if (canvas != null) {
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			unlockCanvasAndPost(canvas);
		}
	}

	public void setVideoData(byte[] data, int dataType, int len, int width, int height, int frameType, long timestamp) {
		if (!isDecoding || data == null) {
			return;
		}
		isMjpegData = (dataType == 0);
		if (len <= 0 || len > data.length) {
			len = data.length;
		}

		if (mHWDecode && dataType == 1) {
			synchronized (mHardwareDecorder) {
				// Frames are dropped while there is no surface to render into.
				if (mSurface == null) {
					return;
				}
				// Set up from the first frame, whose raw type picks H.264 or H.265.
				if (mHardwareDecorder.isUninit()) {
					mHardwareDecorder.init(mSurface, width, height, frameType);
					mHardwareDecorder.start();
				}
				mHardwareDecorder.setVideoData(null, data, dataType, len, width, height, frameType, timestamp);
			}
			mVideoWidth = width;
			mVideoHeight = height;
			mLastFrameFromDecoder = true;
			return;
		}

		VideoBuf buf = new VideoBuf();
		buf.data = data;
		buf.dataType = dataType;
		buf.len = len;
		buf.width = width;
		buf.height = height;
		synchronized (mVideoBufList) {
			// Checked again under the lock, so no display thread starts after stopDecoder.
			if (!isDecoding) {
				return;
			}
			mVideoBufList.addLast(buf);
			while (mVideoBufList.size() > MAX_QUEUED_FRAMES) {
				mVideoBufList.removeFirst();
			}
			if (mDisplayThread == null) {
				mDisplayThread = new DisplayThread();
				mDisplayThread.start();
			}
		}
	}

	/**
	 * The frame as shown, at view size for decoder output; null before the first frame.
	 */
	public Bitmap getPreviewBitmap() {
		if (mLastFrameFromDecoder) {
			return isSurfaceUpdate ? getBitmap() : null;
		}
		return copyFrameBitmap();
	}

	/**
	 * The frame at the video's own size, for saving as a picture; null before the first frame.
	 */
	public Bitmap captureVideoBitmap() {
		if (mLastFrameFromDecoder) {
			if (!isSurfaceUpdate) {
				return null;
			}
			if (mVideoWidth > 0 && mVideoHeight > 0) {
				return getBitmap(mVideoWidth, mVideoHeight);
			}
			return getBitmap();
		}
		return copyFrameBitmap();
	}

	private Bitmap copyFrameBitmap() {
		synchronized (mFrameLock) {
			if (mFrameBitmap == null) {
				return null;
			}
			return mFrameBitmap.copy(mFrameBitmap.getConfig(), false);
		}
	}

	/**
	 * Call with mHardwareDecorder locked.
	 */
	private void stopHardwareDecoder() {
		if (!mHardwareDecorder.isUninit()) {
			mHardwareDecorder.stop();
		}
	}

	private Canvas lockSurfaceCanvas() {
		try {
			return lockCanvas();
		} catch (Exception e) {
			// The decoder may still own the surface.
			LuLog.w(TAG, "lockCanvas failed: " + e);
			return null;
		}
	}

	@Override
	public void didDisplayVideo() {
		if (mInterface != null) {
			mInterface.didDisplayVideo();
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		synchronized (mHardwareDecorder) {
			mSurface = new Surface(surface);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
	}

	/**
	 * The hardware decoder is stopped with its surface; it starts again on the next frame after a
	 * new surface arrives.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		synchronized (mHardwareDecorder) {
			stopHardwareDecoder();
			if (mSurface != null) {
				mSurface.release();
				mSurface = null;
			}
		}
		isSurfaceUpdate = false;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		isSurfaceUpdate = true;
	}

	/**
	 * Takes queued frames oldest first, turns each into a bitmap and draws it over the whole view.
	 * Polls every 10 ms while the queue is empty.
	 */
	class DisplayThread extends Thread {
		volatile boolean isRun = true;

		DisplayThread() {
			super(TAG);
		}

		public void run() {
			while (isRun) {
				VideoBuf buf;
				synchronized (mVideoBufList) {
					buf = mVideoBufList.pollFirst();
				}
				if (buf == null) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						break;
					}
					continue;
				}
				if (!decodeFrame(buf)) {
					continue;
				}
				mLastFrameFromDecoder = false;
				drawFrame();
				didDisplayVideo();
			}
		}
	}

	private boolean decodeFrame(VideoBuf buf) {
		if (buf.dataType == 0) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(buf.data, 0, buf.len);
			if (bitmap == null) {
				return false;
			}
			synchronized (mFrameLock) {
				mFrameBitmap = bitmap;
			}
			return true;
		}
		if (buf.dataType != 1 || buf.width <= 0 || buf.height <= 0
				|| buf.len < buf.width * buf.height * 2) {
			return false;
		}
		synchronized (mFrameLock) {
			// The bitmap is reused while the frame size and format stay the same.
			if (mFrameBitmap == null || mFrameBitmap.getWidth() != buf.width
					|| mFrameBitmap.getHeight() != buf.height
					|| mFrameBitmap.getConfig() != Bitmap.Config.RGB_565
					|| !mFrameBitmap.isMutable()) {
				mFrameBitmap = Bitmap.createBitmap(buf.width, buf.height, Bitmap.Config.RGB_565);
			}
			try {
				mFrameBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buf.data, 0, buf.width * buf.height * 2));
			} catch (RuntimeException e) {
				LuLog.e(TAG, "RGB565 frame not copied: " + e);
				return false;
			}
		}
		return true;
	}

	private void drawFrame() {
		Canvas canvas = lockSurfaceCanvas();
		if (canvas == null) {
			return;
		}
		try {
			synchronized (mFrameLock) {
				if (mFrameBitmap != null) {
					canvas.drawColor(Color.BLACK);
					canvas.drawBitmap(mFrameBitmap, null, new Rect(0, 0, getWidth(), getHeight()), mPaint);
				}
			}
		} finally {
			unlockCanvasAndPost(canvas);
		}
	}
}
