/*
 * Shows the connection status of one video cell as an overlay: a status subview that fills the
 * whole area, with a four-ball loading indicator centered on top of it. Callers pass a state code
 * to setConnectSate. The change is posted to a handler on the thread that built the view and is
 * applied by doUpdateConnectSate, which sets visibility, background color and the indicator, then
 * hands the state to the subview. The device alias must be set first, because the offline and
 * password-error tips are built from it. The static flags are shared by every instance.
 */
package com.soldavio.lianya.DisplayManager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.soldavio.lianya.R;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Locale;

import object.p2pipcam.utils.HardwareDecorder;
import object.p2pipcam.utils.LuLog;

public class LuConnectView  extends ViewGroup {
	private final static String TAG="LuConnectView";
	private Context m_context = null;

	public static final int LuConnectViewState_play = 1;
	public static final int LuConnectViewState_connecting = 2;
	public static final int LuConnectViewState_loading = 3;
	public static final int LuConnectViewState_nocamera = 4;
	public static final int LuConnectViewState_pwd_error = 5;
	public static final int LuConnectViewState_offline = 6;
    public static final int LuConnectViewState_paused = 7;

	/**
	 * Holds one of the LuConnectViewState_ codes. It is written at once by setConnectSate, before
	 * the handler applies it, and LuDisplayView reads it to choose between loading and connecting.
	 */
	public int connectSate;
	private String devAlias;

	/**
	 * Copied into the subview on every state update, so a change reaches each instance at its next
	 * update.
	 */
	public static boolean g_bEnableAddChannel = true;

	/**
	 * While true, an offline state is shown as connecting.
	 */
	public static boolean g_isFromPushEvent = false;

	boolean needAddChannel;


	public interface LuConnectViewInterface {
		public void willAddChannel();
	}
	private LuConnectViewInterface mInterface = null;

	public void setInterface(LuConnectViewInterface inter) {
		mInterface = inter;
	}

	public LuConnectView(Context context) {
		super(context);
		initLayout(context);
	}

	public LuConnectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	public LuConnectView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initLayout(context);
	}

	public LuConnectView(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initLayout(context);
	}

	LuConnectSubView stateView = null;
	AVLoadingIndicatorView mLoadingView = null;
	private  void initLayout(Context context) {
		LuLog.d(TAG, "-----------initLayout---------");
		m_context = context;

		stateView = new LuConnectSubView(context);
		addView(stateView);

		mLoadingView = new AVLoadingIndicatorView(context);
		// The ball colors are static fields of LuFourBallIndicator, so each new view reassigns
		// them for all indicators. The indicator is created from the class-name string below, and
		// onLayout casts it back to that class, so both must name the same class.
		LuFourBallIndicator.ball1Color = ContextCompat.getColor(context, R.color.ball1_color);
		LuFourBallIndicator.ball2Color = ContextCompat.getColor(context, R.color.ball2_color);
		LuFourBallIndicator.ball3Color = ContextCompat.getColor(context, R.color.ball3_color);
		LuFourBallIndicator.ball4Color = ContextCompat.getColor(context, R.color.ball4_color);
		mLoadingView.setIndicator("com.soldavio.lianya.DisplayManager.LuFourBallIndicator");
		mLoadingView.setIndicatorColor(ContextCompat.getColor(context, R.color.theamcolor_highlight));
		addView(mLoadingView);

		// The initial nocamera state is applied directly rather than through the handler, so the
		// view is consistent before the first message loop pass.
		connectSate = LuConnectViewState_nocamera;
		doUpdateConnectSate();
	}
	
	private static final int g_update_state_msg = 110;
	public void setConnectSate(int cSate) {
		connectSate = cSate;
		if (g_isFromPushEvent && connectSate == LuConnectViewState_offline) {
			connectSate = LuConnectViewState_connecting;
			LuLog.d(TAG, "is push event and offline, conver it to connecting...");
		}
		// Dropping any pending update before posting merges rapid changes into one. The handler
		// reads connectSate when it runs, so setting connecting and then play in quick succession
		// applies play only.
		mUIHandler.removeMessages(g_update_state_msg);
		mUIHandler.sendEmptyMessage(g_update_state_msg);
	}


	public void updatePreviewByPath(String path) {
	    // Preview images are left unchanged while either of the HardwareDecorder playback flags is
	    // set.
	    if (!HardwareDecorder.isCameraPlayback && !HardwareDecorder.isCloudPlayback) {
            stateView.updatePreviewByPath(path);
        }
	}

	public void setDevAlias(String string) {
		devAlias = string;
	}

	private Handler mUIHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == g_update_state_msg) {
				doUpdateConnectSate();
			}

			// Returning false lets the Handler also call its own handleMessage, which does nothing
			// by default.
			return false;
		}
	});

	private void doUpdateConnectSate() {

		LuLog.d(TAG, devAlias + " connect state is " + connectSate);
		// The background is reset to the display color on every update. Only loading overrides it
		// with clearColor, so whatever is behind this overlay shows through while the indicator
		// spins.
		setBackgroundColor(ContextCompat.getColor(m_context, R.color.liveview_display_color));
		switch (connectSate) {
		case LuConnectViewState_play:
			stopAnimating();
			break;
		case LuConnectViewState_connecting:
			startAnimating();
			break;
		case LuConnectViewState_loading:
			startAnimating();
			setBackgroundColor(ContextCompat.getColor(m_context, R.color.clearColor));
			break;
		case LuConnectViewState_nocamera:
			showNoCamera();
			break;
		case LuConnectViewState_offline:
		case LuConnectViewState_pwd_error:
			showOfflineTip(connectSate);
			break;
		case LuConnectViewState_paused:
		    // Paused only forces the overlay visible and leaves the indicator as it was.
		    setVisibility(VISIBLE);
		    break;
		}
		// This runs after the per-state work, so any tipText set by showOfflineTip is in place
		// when the subview applies the state.
		stateView.enableAddChannel = g_bEnableAddChannel;
		stateView.setConnectSate(connectSate);
	}
	private void startAnimating() {
		mLoadingView.setVisibility(VISIBLE);
		setVisibility(VISIBLE);
	}

	/**
	 * Play hides the whole overlay, not just the indicator.
	 */
	private void stopAnimating() {
		setVisibility(INVISIBLE);
		mLoadingView.setVisibility(INVISIBLE);
	}

	private void showNoCamera() {
		mLoadingView.hide();
		setVisibility(VISIBLE);
	}

	private void showOfflineTip(int state) {
		mLoadingView.hide();
		setVisibility(VISIBLE);
		// The tip is the alias, a newline, then the localized message, for example "Cam(CH01)\n"
		// followed by the invalid-password text. When the alias is null, only the message is used.
		if (state == LuConnectViewState_pwd_error) {
		    if (devAlias != null) {
                stateView.tipText = String.format(Locale.ENGLISH, "%s\n%s", devAlias, m_context.getString(R.string.global_invalid_pwd));
            }
            else {
                stateView.tipText = m_context.getString(R.string.global_invalid_pwd);
            }
		}
		else {
            if (devAlias != null) {
                stateView.tipText = String.format(Locale.ENGLISH, "%s\n%s", devAlias, m_context.getString(R.string.global_not_online));
            }
            else {
                stateView.tipText = m_context.getString(R.string.global_not_online);
            }
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		LuLog.d(TAG, ".........onLayout....." + width+" height "+height);


		stateView.layout(0, 0, width, height);

        // The indicator side is 120/1080 of the width, clamped to 90..130 px. Width 1080 gives
        // 120, width 540 gives 60 and is raised to 90, width 1440 gives 160 and is cut to 130. The
        // square is then centered in both directions.
        int width_height = (width * 120) / 1080;
        if (width_height < 90) {
            width_height = 90;
        }
        if (width_height > 130) {
            width_height = 130;
        }
        int loadLeft = (width - width_height) / 2;
        int loadTop = (height - width_height) / 2;
		mLoadingView.layout(loadLeft, loadTop, loadLeft + width_height, loadTop + width_height);
		((LuFourBallIndicator)mLoadingView.getIndicator()).resetAnimals();
	}



}
