/*
 * One video cell in a live view. From bottom to top it stacks a hardware-decode texture fed
 * through setVideoData, a blinking record flag, the LuConnectView status overlay and a pause
 * image. playVideo and stopVideo drive playState. The texture calls didDisplayVideo when it shows
 * a frame, which turns connecting into connected, switches the overlay to play and may save a
 * preview snapshot. Touches on the texture and on the overlay share one listener that feeds a
 * gesture detector; flings, taps and double taps are reported through LuDisplayViewCallback, and
 * single taps also pause and resume when pause is supported.
 */
package com.soldavio.lianya.DisplayManager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.soldavio.lianya.DataCenter.LuDeviceStateCenter;
import com.soldavio.lianya.R;

import java.io.File;

import object.p2pipcam.bean.LuFileManager;
import object.p2pipcam.utils.LuLog;

public class LuDisplayView  extends ViewGroup implements
	LuConnectView.LuConnectViewInterface,
	LuHardDecodeTexture.LuHardDecodeTextureInterface {
	private final static String TAG="LuDisplayView";

	private Context m_context = null;
	LuHardDecodeTexture mHardTexture = null;
	ImageView mRecordImageView = null;
	ImageView mPauseImageView = null;

	LuConnectView mConnectView = null;

	/**
	 * When set, the selection border is suppressed, and a single tap may pause even if the cell is
	 * not selected.
	 */
	private boolean exclusive = false;
	private boolean selected = false;
	private boolean enablePTZ = false;
	private boolean recordState = false;

	public LuDisplayBindingInfo bindingInfo = null;

	public final static int LuVideoPlayState_failed = 0;
	public final static int LuVideoPlayState_connecting = 1;
	public final static int LuVideoPlayState_connected = 2;
	/**
	 * Failed is the initial and stopped state. Connecting is set by playVideo or by a loading
	 * request. Connected is set by the first displayed frame after connecting.
	 */
	public int playState = LuVideoPlayState_failed;
	int globalTimerCount = 0;
	boolean bIgnoreVideo = false;

	LuDisplayViewCallback mInterface = null;

	public final static String g_zoomValueChangedIntentAction = "g_zoomValueChangedIntentAction";
	public interface LuDisplayViewCallback {
		void singleTapOnDisplayView(LuDisplayView view);
		void doubleTapOnDisplayView(LuDisplayView view);
		void addChannelForDisplayView(LuDisplayView view, int displayViewIndex);
		void willShowNextDisplayGroup(boolean forward);

		void digitZoomValueChanged(float value);

		String getPreviewPath();
	}

	public void setDecodeMode(boolean doMainDecode) {
		mHardTexture.setDecodeMode(doMainDecode);
	}

	Activity mActivity = null;
	public void setActivity(Activity act) {
		mActivity = act;
		mHardTexture.setActivity(act);
	}

	public LuDisplayView(Context context) {
		super(context);
		initLayout(context);
	}

	public LuDisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	public LuDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initLayout(context);
	}

	public LuDisplayView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initLayout(context);
	}

	private void initMonitor() {
		mHardTexture = new LuHardDecodeTexture(m_context, this);
		// Index 0 keeps the texture beneath every other child. Its size here comes from getWidth
		// and getHeight during construction; onLayout gives the real size.
		addView(mHardTexture, 0);
		mHardTexture.layout(0, 0, getWidth(), getHeight());
		mHardTexture.setOnTouchListener(mTouchListener);
		mHardTexture.setOnClickListener(null);
	}

	private void initLayout(Context context) {
		m_context = context;

		setBackgroundColor(ContextCompat.getColor(m_context, R.color.liveview_display_color));

		initMonitor();

		mRecordImageView = new ImageView(context);
		mRecordImageView.setImageResource(R.mipmap.live_recordflag);
		mRecordImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		mRecordImageView.setVisibility(View.GONE);
		addView(mRecordImageView);

		mConnectView = new LuConnectView(context);

		// The same listener is attached to the overlay, so gestures work whether or not the
		// overlay covers the texture.
		mConnectView.setOnTouchListener(mTouchListener);
		addView(mConnectView);

		mPauseImageView = new ImageView(context);
		mPauseImageView.setImageDrawable(m_context.getDrawable(R.drawable.btn_pause));
		mPauseImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mPauseImageView.setVisibility(View.GONE);
		addView(mPauseImageView);

		gestureDetector = new GestureDetector(context, onGestureListener);
	}

	public void setInterface(LuDisplayViewCallback inter) {
		mInterface = inter;
		if (mConnectView != null) {
			// The overlay's willAddChannel is routed to this view only after an interface is set.
			// It is then forwarded as addChannelForDisplayView with index 0.
			mConnectView.setInterface(this);
		}
	}

	@Override
	public void willAddChannel() {
		if (mInterface != null) {
			mInterface.addChannelForDisplayView(this, 0);
		}
	}

	@Override
	public void didDisplayVideo() {
		synchronized (this) {
			// Only the first frame after playVideo or a loading request changes anything. Later
			// frames return here once the state is connected or the cell is paused, and frames
			// after stopVideo are ignored as failed.
			if (playState == LuVideoPlayState_connected || isPaused) {
				return;
			}
			else if (playState == LuVideoPlayState_failed) {
				LuLog.d(TAG, "--------LuVideoPlayState_failed ignore it----------");
				return;
			}
			else {
				globalTimerCount = 0;
				if (playState != LuVideoPlayState_connected) {
					playState = LuVideoPlayState_connected;
				}
				LuLog.d(TAG, "--------LuConnectViewState_play----------");
				mConnectView.setConnectSate(LuConnectView.LuConnectViewState_play);

				if (mInterface != null) {
					// A snapshot is taken only when the callback's preview file does not exist
					// yet. A background thread waits 200 ms, grabs the texture bitmap and saves it
					// with the value 50.
					final  String previewPath = mInterface.getPreviewPath();
					if (previewPath != null) {
						File file = new File(previewPath);
						if (!file.exists()) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										Thread.sleep(200);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									Bitmap bmp = getPreviewBitmap();
									if (bmp != null) {
										LuFileManager.saveBitmap(bmp, previewPath, 50);
									}
								}
							}).start();
						}
					}
				}
			}
		}
	}

	public void setVideoData(byte[] byteBuffer, int type, int len, int nWidth, int nHeight, int frameType) {
		// Without a timestamp, -1 is passed down.
		setVideoData(byteBuffer, type, len, nWidth, nHeight, frameType, -1);
	}

	/**
	 * All frames go straight to the texture; the shorter overload passes -1 as the timestamp.
	 */
	public void setVideoData(byte[] byteBuffer, int type, int len, int nWidth, int nHeight, int frameType, long timestamp) {
		mHardTexture.setVideoData(byteBuffer, type, len, nWidth, nHeight, frameType, timestamp);
	}

	private boolean isSupportPause = false;
	public void setSupportPause(boolean supportPause) {
		isSupportPause = supportPause;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;

		if (mConnectView != null) {
			mConnectView.layout(0, 0, width, height);
		}

		if (mHardTexture != null) {
			mHardTexture.layout(0, 0, width, height);
			mHardTexture.setWidthAndHright(width, height);
		}

		int width_height = 0;
		// The flag side is width*50/375, clamped to 40..50 px, and the flag sits 12 px from the
		// top-right corner. Width 375 gives 50, width 300 gives 40, width 750 gives 100 and is cut
		// to 50.
		width_height = (int) (width * 50 / 375.0f);
		if (width_height > 50) {
			width_height = 50;
		} else if (width_height < 40) {
			width_height = 40;
		}
		int offset = 12;
		mRecordImageView.layout(width - width_height - offset, offset,
                                width - offset, width_height + offset);

		// The pause image covers the whole cell and is drawn centered inside it.
		mPauseImageView.layout(0, 0, width, height);
	}

	public void setScale(float scale, boolean isDoubleTap) {
		if (mHardTexture != null) {
			mHardTexture.setScale(scale, isDoubleTap);
		}
	}

	public Bitmap getPreviewBitmap() {
		return mHardTexture.getPreviewBitmap();
	}

	public Bitmap captureVideoBitmap() {
		return mHardTexture.captureVideoBitmap();
	}

	public void cleanBuff() {
		mHardTexture.cleanBuff();
	}

	public boolean isMjpegData() {
		return  mHardTexture.isMjpegData;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean select) {
		selected = select;
		// setSelected and setExclusive both recompute the background, so the border shows only
		// when the cell is selected and not exclusive.
		setBackground(m_context.getDrawable((selected && !exclusive) ? R.drawable.liveview_select_bg : R.drawable.liveview_normal_bg));
	}

	public void setExclusive(boolean isexclusive) {
		exclusive = isexclusive;
		setBackground(m_context.getDrawable((selected && !exclusive) ? R.drawable.liveview_select_bg : R.drawable.liveview_normal_bg));
	}

	public void setEnablePTZ(boolean isEnablePTZ) {
		enablePTZ = isEnablePTZ;
	}

	public void setRecordState(boolean state) {
		recordState = state;
		if (state) {
			mRecordImageView.setVisibility(View.VISIBLE);
			// Setting mIsVisible to false makes the first message show the flag at alpha 255.
			// Removing pending messages before sending keeps a single blink loop when recording is
			// set twice.
			recordFlagHandler.mIsVisible = false;
			recordFlagHandler.removeMessages(0);
			recordFlagHandler.sendEmptyMessage(0);
		} else {
			mRecordImageView.setVisibility(View.GONE);
			recordFlagHandler.removeMessages(0);
		}
	}

	public void updatePreviewByPath(String previewPath) {
		if (mConnectView != null) {
			mConnectView.updatePreviewByPath(previewPath);
		}
	}

	/**
	 * The handler is created during construction without a looper, so it runs on the constructing
	 * thread's looper. It toggles the flag alpha every 500 ms until setRecordState(false) removes
	 * its messages.
	 */
	class LuRecordFlagHandler extends Handler {
		public boolean mIsVisible = true;
		public void handleMessage(Message msg) {
			if (mIsVisible) {
				LuLog.d(TAG, "recordFlagHandler hide");
				mRecordImageView.setImageAlpha(0);
			} else {
				LuLog.d(TAG, "recordFlagHandler show");
				mRecordImageView.setImageAlpha(255);
			}
			mIsVisible = !mIsVisible;
			recordFlagHandler.sendEmptyMessageDelayed(0, 500);
		};
	};
	private LuRecordFlagHandler recordFlagHandler = new LuRecordFlagHandler();

	public void setConnectSate(int cState) {
		// A loading request stays loading only if the overlay already shows play or loading;
		// otherwise it shows connecting. Both cases set playState to connecting, and other states
		// pass through unchanged.
		if (cState == LuConnectView.LuConnectViewState_loading) {
			if (mConnectView.connectSate == LuConnectView.LuConnectViewState_play
					|| mConnectView.connectSate == LuConnectView.LuConnectViewState_loading) {
				cState = LuConnectView.LuConnectViewState_loading;
			} else {
				cState = LuConnectView.LuConnectViewState_connecting;
			}
			playState = LuVideoPlayState_connecting;
		}
		mConnectView.setConnectSate(cState);
	}

	public void setBindingInfo(LuDisplayBindingInfo info) {
		// Passing the same instance again changes nothing; call doUpdateBindingInfo to force a
		// refresh.
		if (bindingInfo == info) {
			return;
		}
		bindingInfo = info;
		doUpdateBindingInfo();
	}

	public void doUpdateBindingInfo() {
		if (bindingInfo == null) {
			// With no binding, the alias is cleared and the cell shows nocamera.
			mConnectView.setDevAlias("");
			setConnectSate(LuConnectView.LuConnectViewState_nocamera);
		} else {
			if (bindingInfo.camModel.isOnline()) {

				mConnectView.setDevAlias(bindingInfo.channelStr());
				mConnectView.updatePreviewByPath(bindingInfo.previewPath());
				// state 9: login password rejected
				if (LuDeviceStateCenter.getInstance().stateForDevID(bindingInfo.camModel.did)
                        == 9) {
					setConnectSate(LuConnectView.LuConnectViewState_pwd_error);
				} else {
					setConnectSate(LuConnectView.LuConnectViewState_connecting);
				}
			} else {
				mConnectView.setDevAlias(bindingInfo.channelStr());
				mConnectView.updatePreviewByPath(bindingInfo.previewPath());
				// For an offline camera, a state-center value of 0 is still shown as connecting,
				// and any other value is shown as offline.
				if (LuDeviceStateCenter.getInstance().stateForDevID(bindingInfo.camModel.did)
                        == 0) {
					setConnectSate(LuConnectView.LuConnectViewState_connecting);
				} else {
					setConnectSate(LuConnectView.LuConnectViewState_offline);
				}
			}
		}
	}

	// gesture
	private static final int FLING_MIN_DISTANCE = 20;
	private GestureDetector gestureDetector;

	OnTouchListener mTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The texture receives every event whatever the detector returns.
			boolean flag=gestureDetector.onTouchEvent(event);
			mHardTexture.onTouch(event);
			return flag;
		}
	};

	private GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			LuLog.d(TAG, ".......................onFling");
			// A horizontal fling of more than 20 px to the right asks for the previous group
			// (forward false), and one to the left asks for the next. For example, x 100 to 150 is
			// +50, which gives false. Shorter flings are consumed without a callback.
			if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE) {
				if (mInterface != null) {
					mInterface.willShowNextDisplayGroup(false);
				}
			} else if (e2.getX() - e1.getX() < -FLING_MIN_DISTANCE) {
				if (mInterface != null) {
					mInterface.willShowNextDisplayGroup(true);
				}
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			LuLog.d(TAG, ".......................onDoubleTap");
			// 回调
			if (mInterface != null && bindingInfo != null) {
				mInterface.doubleTapOnDisplayView(LuDisplayView.this);
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A tap on an empty, stopped cell asks for a channel to be added instead of selecting
			// it.
			if (playState == LuVideoPlayState_failed && bindingInfo == null) {
				willAddChannel();
				return true;
			}
			LuLog.d(TAG, ".......................onSingleTapConfirmed ");

			// A tap while paused with the pause button still visible resumes playback.
			if (isSupportPause && isPaused
                    && mPauseImageView.getVisibility() == View.VISIBLE) {
				resumeVideo();
				return true;
			}

			// A tap on a selected or exclusive cell that is playing pauses it. The first pause
			// saves a snapshot to the binding's preview path and shows it in the overlay, then the
			// button countdown starts.
			if (isSupportPause && (isSelected() || exclusive) && playState == LuVideoPlayState_connected) {
				pauseBtnShowSecond = 1;
				if (isPaused == false) {
					isPaused = true;
					Bitmap bmp = getPreviewBitmap();
					if (bmp != null) {
						LuFileManager.saveBitmap(bmp, bindingInfo.previewPath(), 50);
					}
					mConnectView.updatePreviewByPath(bindingInfo.previewPath());
				}
				mPauseImageView.setVisibility(View.VISIBLE);
				mPauseImageView.setSelected(isPaused);
				mConnectView.setConnectSate(LuConnectView.LuConnectViewState_paused);

				pauseTimerHandler.removeMessages(0);
				pauseTimerHandler.sendEmptyMessageDelayed(0, 1000);

				if (mInterface != null) {
					mInterface.singleTapOnDisplayView(LuDisplayView.this);
				}
				return true;
			}

			// A tap on a paused cell whose button is hidden shows the button again and resets the
			// countdown to 1.
			if (isPaused) {
				pauseBtnShowSecond = 1;
				mPauseImageView.setVisibility(View.VISIBLE);
			}
			if (mInterface != null) {
				mInterface.singleTapOnDisplayView(LuDisplayView.this);
			}
			return true;
		}


		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			LuLog.d(TAG, "..............onLongPress");
		}
	};

	public void clearVideo() {
		if (mHardTexture != null) {
			mHardTexture.cleanDraw();
		}
	}

	private boolean isPaused = false;
	private int pauseBtnShowSecond = 0;
	private Handler pauseTimerHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The counter starts at 1 and rises once a second; it hides the button when it passes
			// 3. So 1→2, 2→3 and 3→4 take three ticks, about 3 s.
			pauseBtnShowSecond++;
			if (pauseBtnShowSecond > 3) {
				mPauseImageView.setVisibility(View.GONE);
				pauseTimerHandler.removeMessages(0);
			}
			else {
				pauseTimerHandler.sendEmptyMessageDelayed(0, 1000);
			}
			return false;
		}
	});

	public void stopVideo() {
		// Setting failed makes didDisplayVideo ignore frames until playVideo is called again.
		playState = LuVideoPlayState_failed;
		globalTimerCount = 0;
		mHardTexture.stopDecoder();
	}

	/**
	 * Resuming clears the pause, sets the overlay to play, which hides it, and cancels the
	 * countdown; playState is left unchanged.
	 */
	public void resumeVideo() {
		bIgnoreVideo = false;
		globalTimerCount = 0;
		isPaused = false;
		mPauseImageView.setSelected(false);
		mPauseImageView.setVisibility(View.GONE);
		if (mConnectView != null) {
			mConnectView.setConnectSate(LuConnectView.LuConnectViewState_play);
		}
		pauseTimerHandler.removeMessages(0);
	}

	public void playVideo() {
		// Connecting lets the next displayed frame trigger the connected transition in
		// didDisplayVideo.
		playState = LuVideoPlayState_connecting;
		globalTimerCount = 0;
		mHardTexture.startDecode();
	}

	public float zoomin() {
		return 0.f;
	}

	public float zoomout() {
		if (mHardTexture == null) {
			return 0.f;
		}
		return 0.f;
	}

	public float zoomscale() {
		if (mHardTexture == null) {
			return 0.f;
		}
		return 0.f;
	}
}
