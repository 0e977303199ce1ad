/*
 * Implements pinch zoom and drag for a TextureView by calling layout() with new bounds, driven by
 * touch events that a caller passes to onTouch. Two-finger distance changes feed setScale, which
 * grows or shrinks the bounds and sets isControl_H/isControl_V when the view covers the screen on
 * that axis. One-finger drags then move the view only along the flagged axes, clamped so the edges
 * stay outside the screen. If shrinking leaves neither axis covered, lifting a finger starts
 * MyAsyncTask to step the edges back out. setActivity and setViewTreeObserver or setWidthAndHright
 * must run first, since they supply screen size, zoom limits and UI-thread posting.
 */
package object.p2pipcam.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.ViewTreeObserver;
import android.view.animation.ScaleAnimation;

/**
 * 视频放大缩小进行处理
 */
public class DragTextureView extends TextureView {

	private static final String TAG = "DragTextureView";

	private enum MODE {
		NONE, DRAG, ZOOM // 触摸模式
	};

	private int screen_W = 0;
	private int screen_H = 0;

	private int start_x;
	private int start_y;

	/**
	 * Hold the first layout bounds, with -1 meaning not yet recorded, so later layout() calls from
	 * drag or zoom leave them unchanged; start_Bottom is the animation's vertical target.
	 */
	private int start_Top = -1;
	private int start_Right = -1;
	private int start_Bottom = -1;
	private int start_Left = -1;

	private int current_x;
	private int current_y;

	private int current_Top;
	private int current_Right;
	private int current_Bottom;
	private int current_Left;

	private MODE mode = DragTextureView.MODE.NONE;

	private float beforeLenght;
	private float afterLenght;

	private float scale_temp;

	private ScaleAnimation scaleAnimation;

	private Activity mActivity;
	private ViewTreeObserver viewTreeObserver;

	private int MAX_W, MIN_W, MAX_H, MIN_H;

	private MyAsyncTask myAsyncTask;
	// 控制是否执行放大缩小
	private boolean isControl_V = false;
	private boolean isControl_H = false;
	/**
	 * Set when a shrink leaves neither axis covered; ACTION_POINTER_UP consumes it by running
	 * doScaleAnim once.
	 */
	private boolean isScaleAnim = false;
	private boolean isClickAction = false;
	/**
	 * Raw screen position of the first finger down, used by isRealMove to tell taps from drags.
	 */
	private int mTouchDownX;
	private int mTouchDownY;
	public final int CONTROL_THREHOLD = 30;

	public DragTextureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DragTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DragTextureView(Context context) {
		super(context);
	}

	public void setActivity(Activity activity) {
		this.mActivity = activity;
	}

	public void setScreen_W(int w) {
		this.screen_W = w;
	}

	public void setScreen_H(int h) {
		this.screen_H = h;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Only the first onLayout records the bounds, e.g. an initial 0,0,1080,607 stays as
		// start_* after any zoom.
		if (start_Top == -1) {
			start_Top = top;
			start_Left = left;
			start_Bottom = bottom;
			start_Right = right;
		}
	}

	// 注册OnGlobalLayoutListener监听
	public void setViewTreeObserver() {

		viewTreeObserver = getViewTreeObserver();

		viewTreeObserver
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The zero check makes the limits compute once; a 1080x607 view gives
						// MAX_W 5400 and MIN_W 540, and a nonzero screen_H from setWidthAndHright
						// also skips this.
						if (screen_H == 0) {
							int w = getWidth();
							int h = getHeight();

							
							MAX_W = w * 5;
							MAX_H = h * 5;

							MIN_W = w / 2;
							MIN_H = h / 2;

							// 设置高和宽
							setScreen_H(h);
							setScreen_W(w);
						}
					}
				});
	}

	public boolean onTouch(MotionEvent event) {
		boolean onTouchEvent = true;

		// Masking drops the pointer index so second-finger events match ACTION_POINTER_DOWN and
		// ACTION_POINTER_UP.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		// 主点按下
		case MotionEvent.ACTION_DOWN: {
			onTouchDown(event);
			// A gesture starts as a tap; a second finger or a move over 20 px clears it, and
			// ACTION_UP clicks only if it is still set.
			isClickAction = true;
		}
			break;
		// 副点按下
		case MotionEvent.ACTION_POINTER_DOWN: {
			onPointerDown(event);
			isClickAction = false;
		}
			break;

		// 移动
		case MotionEvent.ACTION_MOVE: {
			onTouchMove(event);
			//当前是否为操作移动
			if (isRealMove(event)) {
				isClickAction = false;
			}
		}
			break;
		// 副点松开
		case MotionEvent.ACTION_POINTER_UP: {
			// The remaining finger neither zooms nor drags until the next ACTION_DOWN.
			mode = DragTextureView.MODE.NONE;
			if (isScaleAnim) {
				doScaleAnim();
			}
		}
			break;
		// 主点松开
		case MotionEvent.ACTION_UP: {
			mode = DragTextureView.MODE.NONE;
			if (isClickAction) {
				performClick();
			}
		}
			break;
		}
		// Every event is reported as consumed.
		return onTouchEvent;
	}

	private boolean isRealMove(MotionEvent event) {
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		int offset_x = x - mTouchDownX;
		int offset_y = y - mTouchDownY;
		offset_x = Math.abs(offset_x);
		offset_y = Math.abs(offset_y);
		// A move of 15 px across and 25 px down counts as real, since either axis beyond 20 px is
		// enough.
		return (offset_x > 20 || offset_y > 20) ? true : false;
	}

	void onTouchDown(MotionEvent event) {
		// 记录主点原位置
		mode = DragTextureView.MODE.DRAG;
		
		current_x = (int) event.getRawX();
		current_y = (int) event.getRawY();
		
		mTouchDownX = (int) event.getRawX();
		mTouchDownY = (int) event.getRawY();

		// Offset of the finger from the view's left and top edges, so left = current_x - start_x
		// keeps the same point under the finger.
		start_x = (int) event.getX();
		start_y = current_y - getTop();
	}

	void onPointerDown(MotionEvent event) {
		LuLog.d(TAG, "onPointerDown");
		if (event.getPointerCount() == 2) {
			mode = DragTextureView.MODE.ZOOM;
			beforeLenght = getDistance(event);
		}
	}

	void onTouchMove(MotionEvent event) {

		int left, top, right, bottom;

		if (mode == DragTextureView.MODE.DRAG) {
			// 主点移动
			left = current_x - start_x;
			// Example: raw x 300 with start_x 50 gives left 250 and right 250 plus the width.
			right = current_x + getWidth() - start_x;

			top = current_y - start_y;
			bottom = current_y - start_y + getHeight();

			// 控制水平
			if (isControl_H) {
				// Left never goes above 0 and right never below screen_W; with screen_W 1080,
				// width 2160 and proposed left 40, the result is 0 to 2160.
				if (left >= 0) {
					right = getWidth();
					left = 0;
				}
				if (right <= screen_W) {
					left = screen_W - getWidth();
					right = screen_W;
				}
			} else {
				// An axis that does not cover the screen keeps its current edges, so dragging
				// cannot move it.
				left = getLeft();
				right = getRight();
			}

			// 控制垂直
			if (isControl_V) {
				if (top >= 0) {
					top = 0;
					bottom = getHeight();
				}
				if (bottom <= screen_H) {
					top = screen_H - getHeight();
					bottom = screen_H;
				}
			} else {
				top = getTop();
				bottom = getBottom();
			}

			// 更新当前位置
			current_x = (int) event.getRawX();
			current_y = (int) event.getRawY();

			// An unzoomed view that covers neither axis is never moved by a drag.
			if (isControl_H || isControl_V) {
				setPosition(left, top, right, bottom);
			}

		} else if (mode == DragTextureView.MODE.ZOOM) {

			afterLenght = getDistance(event);
			// beforeLenght only advances when a step is applied, so small moves add up until they
			// pass 5 px.
			float gapLenght = afterLenght - beforeLenght;

			/**
			 * 总会有捕获很小的移动距离，控制在两指操作 超过5个单位的移动才有效
			 */
			if (Math.abs(gapLenght) > 5f) {
				// Example: a finger distance going from 200 to 220 gives scale 1.1.
				scale_temp = afterLenght / beforeLenght;
				LuLog.d(TAG, "scale_temp:" + scale_temp);
				setScale(scale_temp, true);
				beforeLenght = afterLenght;
			}
		}
	}

	/**
	 * 计算两指距离
	 */
	float getDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * 重新布局当前View的位置
	 */
	private void setPosition(int left, int top, int right, int bottom) {
		// 重新为View设置绘制区域
		layout(left, top, right, bottom);
	}

	/**
	 * 判断是否需要控制放大
	 */
	public void setScale(float scale, boolean scaleMode) {
		// Each side moves a quarter of the size change; width 1080 at scale 1.1 gives cut 27, so
		// the width grows by 54.
		int cut_width = (int) (getWidth() * Math.abs(1 - scale) / 4);
		int cut_height = (int) (getHeight() * Math.abs(1 - scale) / 4);
		// Growth is allowed while width is at most MAX_W, so the last step can go past it.
		if (scale > 1 && getWidth() <= MAX_W) {
			// 放大
			current_Left = getLeft() - cut_width;
			current_Top = getTop() - cut_height;
			current_Right = getRight() + cut_width;
			current_Bottom = getBottom() + cut_height;

			setPosition(current_Left, current_Top, current_Right,
					current_Bottom);

			// 控制垂直
			if (current_Top <= 0 && current_Bottom >= screen_H) {
				isControl_V = true;
			} else {
				isControl_V = false;
			}
			// 控制水平
			if (current_Left <= 0 && current_Right >= screen_W) {
				isControl_H = true;
			} else {
				isControl_H = false;
			}
		} else if (scale < 1 && (scaleMode ? getWidth() >= MIN_W
				: getWidth() > screen_W)) {
			// 缩小
			current_Left = getLeft() + cut_width;
			current_Top = getTop() + cut_height;
			current_Right = getRight() - cut_width;
			current_Bottom = getBottom() - cut_height;

			// 控制缩小后的位置始终在框体内
			if (isControl_V) {
				// If the top would move inside, it is pinned at 0 and the bottom takes the whole
				// loss; if the bottom then falls short, vertical control ends.
				if (current_Top > 0) {
					current_Top = 0;
					current_Bottom = getBottom() - 2 * cut_height;
					if (current_Bottom < screen_H) {
						current_Bottom = screen_H;
						isControl_V = false;
					}
				}
			}
			if (isControl_V) {
				// The bottom is held at start_Bottom, and the top takes the whole loss instead.
				if (current_Bottom <= start_Bottom) {
					current_Bottom = start_Bottom;
					current_Top = getTop() + 2 * cut_height;
					if (current_Top > 0) {
						current_Top = 0;
						isControl_V = false;
					}
				}
			}
			if (isControl_H) {
				if (current_Left >= 0) {
					current_Left = 0;
					current_Right = getRight() - 2 * cut_width;
					if (current_Right <= screen_W) {
						current_Right = screen_W;
						isControl_H = false;
					}
				}
			}
			if (isControl_H) {
				if (current_Right <= screen_W) {
					current_Right = screen_W;
					current_Left = getLeft() + 2 * cut_width;
					if (current_Left >= 0) {
						current_Left = 0;
						isControl_H = false;
					}
				}
			}
			// 判断是否从新设置位置
			if (isControl_H || isControl_V) {
				// Both branches apply the same bounds, but only when neither axis covers is the
				// restoring animation queued.
				setPosition(current_Left, current_Top, current_Right,
						current_Bottom);
			} else {
				setPosition(current_Left, current_Top, current_Right,
						current_Bottom);
				isScaleAnim = true;
			}
		}
	}

	/**
	 * 执行缩放动画，使当前图片框位置始终维持在每个边界上
	 */
	public void doScaleAnim() {
		// The task works on its own copy of the current size and edges.
		myAsyncTask = new MyAsyncTask(screen_W, getWidth(), getHeight());
		myAsyncTask.setLTRB(getLeft(), getTop(), getRight(), getBottom());
		myAsyncTask.execute();
		isScaleAnim = false;
	}

	class MyAsyncTask extends AsyncTask<Void, Integer, Void> {

		private float STEP = 1.0f;
		private int bottom, top, left, right;
		private int current_Width, current_Height;
		private float scale_WH;
		private float step_H, step_V;
		private int screen_W;

		public void setLTRB(int l, int t, int r, int b) {
			left = l;
			top = t;
			right = r;
			bottom = b;
		}

		public MyAsyncTask(int screen_w, int current_w, int current_h) {
			this.screen_W = screen_w;
			this.current_Width = current_w;
			this.current_Height = current_h;

			// A 1080x607 view gives scale_WH of about 0.56, so each frame moves a side 1 px and
			// the top about 0.56 px.
			scale_WH = (float) current_Height / current_Width;
			step_H = STEP;
			step_V = STEP * scale_WH;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// Each pass moves every short edge one step outward and sleeps one animator frame,
			// until the width reaches screen_W and the height reaches start_Bottom; an interrupt
			// ends the loop.
			while (current_Width < screen_W
					|| current_Height < start_Bottom) {
				if (left > 0) {
					left -= step_H;
				}
				if (top > 0) {
					// Compound assignment narrows to int, so top 100 minus 0.56 becomes 99.
					top -= step_V;
				}
				if (right < screen_W) {
					right += step_H;
				}
				if (bottom < start_Bottom) {
					bottom += step_H;
				}

				current_Width = right - left;
				current_Height = bottom - top;

				// Called directly on the worker thread, so the layout is posted through mActivity,
				// which must be set.
				onProgressUpdate(left, top, right, bottom);
				try {
					Thread.sleep(ValueAnimator.getFrameDelay());
				} catch (InterruptedException e) {
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
			super.onProgressUpdate(values);

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setPosition(values[0], values[1], values[2], values[3]);
				}
			});
		}

	}

	/**
	 * 有时候涉及到框体大小的改变，
	 */
	public void setWidthAndHright(int w, int h) {

		// Same limits as the layout listener, for when the container size changes; a nonzero
		// screen_H also stops the listener from overwriting them.
		MAX_W = w * 5;
		MAX_H = h * 5;

		MIN_W = w / 2;
		MIN_H = h / 2;

		// 设置高和宽
		setScreen_H(h);
		setScreen_W(w);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
