/*
 * Shows a live camera stream in one of two ways, chosen by mHWDecode. setVideoData is the entry
 * point and runs only while isDecoding is true and the frame's uuid matches mUUID. In hardware
 * mode, type-1 frames go to a HardwareDecorder that renders onto a Surface wrapping this view's
 * SurfaceTexture. Every other frame is queued in mVideoBufList and drained by a DisplayThread,
 * which turns it into the shared bitmap bmp and draws it onto this texture or the soft image view.
 * Callers set the uuid and call play before frames arrive, and stop or stopDecoder to end both
 * threads of work.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import calvaza.nativecaller.NativeCaller;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class LiveStreamVideoView extends DragTextureView implements
		TextureView.SurfaceTextureListener {

	private final String TAG = "LiveStreamVideoView";
	/**
	 * Software-mode target; the display thread and mDrawerHandler call setImage on it, so the
	 * owner must assign it before software frames arrive.
	 */
	public DragImageView mVideoViewSoft;
	/**
	 * Read again for every frame, so switching it mid-stream redirects the frames that follow.
	 */
	public boolean mHWDecode = false;
	public int mViIndex = 0;
	private String mUUID;
	/**
	 * Gate checked by setVideoData, setAudioData, startRecord and stopRecord; set by play or
	 * startDecode, cleared by pause, stop and stopDecoder.
	 */
	public boolean isDecoding = false;
	/**
	 * Frame type of the last key frame stored; getBitmapFromKeyFrame uses it to choose between the
	 * H.265 and H.264 decoders.
	 */
	private int mFrameType;
	public int mIndex;

	public void setUUID(String uuid) {
		mUUID = uuid;
	}

	public void setDecodeMode(boolean hwdecode) {
		mHWDecode = hwdecode;
	}

	/**
	 * Only opens the gate; the display thread or hardware decoder starts lazily when the first
	 * matching frame reaches setVideoData.
	 */
	public void play(int vi, boolean AudioON) {
		mViIndex = vi;
		LuLog.d(TAG, "-----------mViIndex:" + mViIndex);
		startDecode();
	}

	/**
	 * Only closes the gate: new frames are dropped, but a running display thread keeps draining
	 * what is already queued.
	 */
	public void pause(boolean audioOff) {
		LuLog.e(TAG, "pause -----------");
		isDecoding = false;
	}

	public void stop() {
		stopDecoder();
	}

	Context mContext;

	public LiveStreamVideoView(Context context) {
		super(context);
		init(context);
	}

	public LiveStreamVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LiveStreamVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		this.setSurfaceTextureListener(this);
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
			int height) {
		LuLog.e(TAG, "onSurfaceTextureAvailable");
		// The hardware decoder is initialised on this Surface lazily, so hardware-mode frames that
		// arrive before this callback are not decoded.
		mSurface = new Surface(surface);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		LuLog.e(TAG, "onSurfaceTextureSizeChanged");
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		LuLog.e(TAG, "onSurfaceTextureDestroyed");
		// The decoder is stopped before the Surface is released so it no longer renders into it;
		// nulling mSurface then keeps setVideoData from reusing it.
		stopDecoder();
		mSurface.release();
		mSurface = null;
		return false;
	}

	/**
	 * Drops queued frames under the list lock; the frame already being shown is later removed by
	 * identity, which does nothing once it is gone.
	 */
	public void cleanBuff() {
		synchronized (mVideoBufList) {
			if (mVideoBufList.size() > 0)
				mVideoBufList.clear();
		}
	}

	/**
	 * mIsRuning is volatile, so the display thread sees the flag at its next loop check and exits
	 * after the frame it is on.
	 */
	public void stopDecoder() {
		LuLog.e(TAG, "stopDecoder isDecoding:" + isDecoding);
		isDecoding = false;
		LuLog.d(TAG, "stopDecoder");
		if (mDisplayThread != null)
			mDisplayThread.mIsRuning = false;
		mHardwareDecorder.stop();
	}

	public void startDecode() {
		isDecoding = true;
	}

	/**
	 * Wraps the view's current SurfaceTexture in a fresh Surface, for use after
	 * onSurfaceTextureDestroyed has released and nulled the old one.
	 */
	public void reinitSurface() {
		mSurface = new Surface(getSurfaceTexture());
	}

	private DisplayThread mDisplayThread = null;
	private int mOriginWidth = -1;
	private int mOriginHeith = -1;
	/**
	 * One queued frame; setVideoData always creates it with isAudioData false.
	 */
	class VideoBuf {
		public boolean isAudioData = false;
		public byte[] videodata;
		public int videoDataLen;
		public int nVideoWidth;
		public int nVideoHeight;
		public int dataType;
		public long timestamp;
	}

	/**
	 * Shared by setVideoData (producer) and DisplayThread (consumer); every access is synchronized
	 * on the list itself.
	 */
	private ArrayList<VideoBuf> mVideoBufList = new ArrayList<VideoBuf>();
	private HardwareDecorder mHardwareDecorder = new HardwareDecorder();

	private Surface mSurface;

	private Bitmap bitmap = null;
	public int nVideoWidth = 0;
	public int nVideoHeight = 0;
	/**
	 * Latest frame bitmap, shared by the display thread, mDrawerHandler, the snapshot methods and
	 * setBitmap.
	 */
	private Bitmap bmp = null;
	private boolean displayFinished = false;
	/**
	 * A Handler built with no Looper argument is bound to the constructing thread's looper, so
	 * setImage runs on that thread.
	 */
	private Handler mDrawerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (bmp != null)
				mVideoViewSoft.setImage(bmp);
			// Here this is mDrawerHandler itself, the monitor the display thread waits on; setting
			// the flag under that lock means a notify that comes before the wait is not lost.
			synchronized (this) {
				notify();
				displayFinished = true;
			}
		}
	};

	class DisplayThread implements Runnable {
		public volatile boolean mIsRuning = true;

		@Override
		public void run() {

			VideoBuf buf;
			// The head frame is read but left in the list until it has been shown (see the removal
			// at the loop end), so the list size includes the frame in flight.
			while (mIsRuning) {
				synchronized (mVideoBufList) {
					buf = mVideoBufList.size() > 0 ? mVideoBufList.get(0) : null;
				}
				if (buf == null) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				// Drops malformed RGB frames before the switch; JPEG frames are not checked here,
				// and a failed decode just leaves bmp null.
				if (buf.dataType == 1
						&& (buf == null || buf.videodata == null
								|| buf.nVideoWidth <= 0 || buf.nVideoHeight <= 0)) {
					synchronized (mVideoBufList) {
						mVideoBufList.remove(buf);
					}
					continue;
				}
				switch (buf.dataType) {
				case 0:// JPEG
					bmp = BitmapFactory.decodeByteArray(buf.videodata, 0,
							buf.videoDataLen);
					if (mHWDecode) {
						if (bmp != null)
							drawBitmap(bmp);
					} else
						mVideoViewSoft.setImage(bmp);
					break;
				case 1:// RGB565 pixels in software mode

					// The only path that queues frames is setVideoData, and in hardware mode it
					// sends type-1 frames to the decoder, so this branch runs only if the mode
					// changed after queuing; it empties the queue and ends this thread.
					if (mHWDecode){
						synchronized (mVideoBufList) {
							mVideoBufList.clear();
						}
						return;

					} else {
						java.nio.ByteBuffer buffer = java.nio.ByteBuffer
								.wrap(buf.videodata);
						try {
							// The bitmap is reallocated only on a size change; the data must hold
							// width*height*2 bytes, e.g. 640x480 needs 614400, and a short buffer
							// throws and the frame is dropped below.
							if (bmp == null
									|| bmp.getWidth() != buf.nVideoWidth
									|| bmp.getHeight() != buf.nVideoHeight) {
								bmp = Bitmap.createBitmap(buf.nVideoWidth,
										buf.nVideoHeight,
										Bitmap.Config.RGB_565);

							}

							bmp.copyPixelsFromBuffer(buffer);

							buffer.clear();
							buf.videodata = null;
						} catch (Exception e) {
							e.printStackTrace();
							synchronized (mVideoBufList) {
								mVideoBufList.remove(buf);
							}
							continue;
						}

						// The thread hands the frame to the UI thread and blocks until
						// handleMessage has set it, so bmp is not overwritten while it is being
						// shown.
						displayFinished = false;
						mDrawerHandler.sendEmptyMessage(0);

						// wait until the UI thread has shown the frame
						synchronized (mDrawerHandler) {
							try {
								if (!displayFinished)
									mDrawerHandler.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

					}

					break;
				default:
					break;

				}

				synchronized (mVideoBufList) {
					mVideoBufList.remove(buf);
				}
			}
		}
	};
	/**
	 * Last width seen by the software path; a change discards bmp so the next frame allocates a
	 * new bitmap.
	 */
	int nVideoWidthSaved = 0;

	// key frame by frame type, or by NAL unit type 7 (SPS) after a start code
	public static boolean isKeyFrame(int nFrmType, byte readBuf[]) {
		// Example: bytes 00 00 00 01 67: readBuf[2] is 0x00, so the first test fails; readBuf[3]
		// is 0x01 and 0x67 & 0x0F is 7, so the frame counts as a key frame.
		boolean bIsKeyF = false;
		if (((nFrmType == 0x52) || (nFrmType == 0x37) || (nFrmType == 0x45))) {

			bIsKeyF = true;
		} else {
			if (readBuf == null || readBuf.length < 4)
				return false;
			if ((readBuf[2] == 0x01) && ((readBuf[3] & 0x0F) == 7))
				bIsKeyF = true;
			else if (readBuf.length > 4 && (readBuf[3] == 0x01) && ((readBuf[4] & 0x0F) == 7))
				bIsKeyF = true;

		}
		return bIsKeyF;
	}

	/**
	 * Only stores the size; in this class it is read just for the log line in
	 * getBitmapFromKeyFrame.
	 */
	public void SetVideoSize(int width, int height) {
		nVideoWidth = width;
		nVideoHeight = height;
	}


	/**
	 * Returns -1 unless decoding in hardware mode with an initialised decoder; otherwise it passes
	 * on the decoder's own result.
	 */
	public int startRecord(String path) {
		if (!isDecoding)
			return -1;
		if (mHWDecode && !mHardwareDecorder.isUninit())
			return mHardwareDecorder.startRecord(path);
		else
			return -1;
	}

	public int stopRecord() {
		if (!isDecoding)
			return -1;
		if (mHWDecode && !mHardwareDecorder.isUninit())
			return mHardwareDecorder.stopRecord();
		else
			return -1;
	}

	/**
	 * Audio is forwarded only to an initialised hardware decoder; in software mode it is dropped.
	 */
	public void setAudioData(String uuid, byte[] audioData, int dataType,
			int videoDataLen) {
		if (!isDecoding)
			return;
		if (mHWDecode) {
			if (!mHardwareDecorder.isUninit()) {
				mHardwareDecorder.setAudioData(uuid, audioData, dataType,
						videoDataLen);
			}

		}
	}

	/**
	 * Frames without a timestamp are passed on with -1.
	 */
	public void setVideoData(String uuid, byte[] videodata, int dataType,
							 int videoDataLen, int nVideoWidth, int nVideoHeight, int frameType) {
		setVideoData(uuid, videodata, dataType, videoDataLen, nVideoWidth, nVideoHeight, frameType, -1);
	}

	private byte[] mKeyVideoFrame = null;

	Semaphore mAvailable = new Semaphore(0, true);

	public void setVideoData(String uuid, byte[] videodata, int dataType,
			int videoDataLen, int nVideoWidth, int nVideoHeight, int frameType,
							 long timestamp) {
		if (!isDecoding)
			return;

		// With no uuid set, every frame is dropped.
		if (mUUID != null && uuid.contentEquals(mUUID)) {

			// The key frame is kept in both modes so getBitmapFromKeyFrame and getH264KeyFrame can
			// use it later.
			if (isKeyFrame(frameType, videodata)) {
				LuLog.e(TAG, "isKeyFrame");
				mKeyVideoFrame = videodata;
				mFrameType = frameType;
			}

			if (mHWDecode && dataType == 1) {
				// The decoder is set up once, from the first frame that arrives while a Surface
				// exists, using that frame's size and type.
				if (mHardwareDecorder.isUninit() && mSurface != null) {
					mHardwareDecorder.init(mSurface, nVideoWidth, nVideoHeight,
							frameType);
					mHardwareDecorder.start();
				}

				if (mSurface != null)
					mHardwareDecorder.setVideoData(uuid, videodata, dataType,
							videoDataLen, nVideoWidth, nVideoHeight, frameType, timestamp);
			} else {

				if (nVideoWidthSaved != nVideoWidth) {
					nVideoWidthSaved = nVideoWidth;
					bmp = null;
				}


				VideoBuf buf = new VideoBuf();
				buf.isAudioData = false;
				buf.videoDataLen = videoDataLen;
				buf.nVideoWidth = nVideoWidth;
				buf.nVideoHeight = nVideoHeight;
				buf.videodata = videodata;
				buf.dataType = dataType;
				buf.timestamp = timestamp;

				synchronized (mVideoBufList) {
					mVideoBufList.add(buf);
				}

				// A new thread starts when none exists or the last one was told to stop.
				if (mDisplayThread == null || !mDisplayThread.mIsRuning) {
					mDisplayThread = new DisplayThread();
					new Thread(mDisplayThread).start();

				}
			}
		}
	}

	Bitmap mSnapshot = null;
	boolean mGetSnapshot = false;

	/**
	 * With false it returns the latest frame: in hardware mode a copy of the texture once it has
	 * rendered, else bmp. With true it decodes the stored key frame again.
	 */
	public Bitmap getBitmapFromKeyFrame(boolean fromKeyFrame) {

		if (!fromKeyFrame) {
			if (mHWDecode && isSurfaceUpdate) {
				return getBitmap();
			}
			return bmp;
		}


		LuLog.e(TAG, "----------------------getBitmapFromKeyFrame-----------------------"
				+ nVideoWidth + "x" + nVideoHeight);

		if (mHWDecode && mKeyVideoFrame != null) {

			int[] VideoSize = new int[2];

			// Sized for 1920x1080 at 2 bytes per pixel, i.e. 4147200 bytes.
			byte yuv420sp[] = new byte[1920 * 1080 * 2];

			LuLog.d(TAG, "FrameType:" + mFrameType + " len:" + mKeyVideoFrame.length);

			// The native decoder is reinitialised before every snapshot decode here.
			NativeCaller.ReinitH26xDecoder();

			if (mFrameType >= 0x32/*ishevc*/)
				NativeCaller.DecodeH265Frame(mKeyVideoFrame,1, yuv420sp, mKeyVideoFrame.length, VideoSize);
			else
				NativeCaller.DecodeH264Frame(mKeyVideoFrame, 1, yuv420sp, mKeyVideoFrame.length, VideoSize);

			int width = VideoSize[0];
			int height = VideoSize[1];
			if (width > 1920)
			{
				LuLog.e(TAG, "w:" + width + " too big");
			}
			// Example: 1280x720 needs 1280*720*3/2 = 1382400 bytes of YUV, within 4147200, so it
			// is converted; a wider frame that overflows the buffer returns null.
			if (width > 0 && height > 0
					&& (long) width * height * 3 / 2 <= yuv420sp.length) {

				// RGB565 uses 2 bytes per pixel.
				byte[] destData = new byte[width * height * 2];

				NativeCaller.YUV4202RGB565(yuv420sp, destData, width,
						height);

				java.nio.ByteBuffer buffer = java.nio.ByteBuffer
						.wrap(destData);

				// The snapshot also replaces bmp, so later calls with false return it until a new
				// frame arrives.
				bmp = Bitmap.createBitmap(width, height,
						Bitmap.Config.RGB_565);
				bmp.copyPixelsFromBuffer(buffer);
				return bmp;
			}
			return null;

		}
		return bmp;
	}

	/**
	 * Returns the stored key frame whatever its codec, but only in hardware mode.
	 */
	public byte[] getH264KeyFrame() {
		if (mHWDecode && mKeyVideoFrame != null)
			return mKeyVideoFrame;
		else
			return null;

	}

	public void setBitmap(Bitmap bitmap) {
		bmp = bitmap;
	}

	/**
	 * Scales the whole bitmap to the full view size on the texture's canvas.
	 */
	public void drawBitmap(Bitmap bitmap) {
		Canvas c = lockCanvas(new Rect(0, 0, getWidth(), getHeight()));
		// With no canvas the bitmap is still kept in bmp, so snapshots can return it.
		if (c == null) {
			bmp = bitmap;
			unlockCanvasAndPost(c);
			return;
		}

		c.drawBitmap(
				bitmap,
				new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new Rect(0, 0, getWidth(), getHeight()), new Paint(
						Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG));
		unlockCanvasAndPost(c);
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		// Set on the first rendered texture frame and never cleared here; it enables the getBitmap
		// path in getBitmapFromKeyFrame.
		isSurfaceUpdate = true;
	}

	private boolean isSurfaceUpdate = false;

}
