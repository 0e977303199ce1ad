/*
 * Draws a scrollable, pinch-zoomable 24-hour timeline with tick marks, time labels, a fixed red
 * centre marker and coloured bars for the periods held in a DatePeriodBean. The visible window
 * spans MAX_STEP_NUM sections of mStepSec seconds, starting at second mStartSec, and mCurPos is
 * the time under the centre marker. drawDegreeOnCanvas paints everything into an offscreen buffer,
 * which onDraw creates on the first draw or after a resize and then copies to the screen.
 * One-pointer touches scroll the window, touches with more pointers change the step, and lifting a
 * single finger reports the centre date and time to the listener.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;

import object.p2pipcam.bean.DatePeriodBean;

public class TimeAxisView extends View implements View.OnTouchListener {

	private final String TAG = "TimeAxisView";
	private ArrayList<Rect> mAreaList = new ArrayList<Rect>();
	private boolean isEditable = false;
	private Paint keduPaint, paint, bgPaint, cachePaint;
	private Path path;
	private Canvas cacheCanvas;
	private Bitmap cacheBitmap;
	private Bitmap mSnapshot, bgbm;
	private int mXSize, mYSize;
	
	/**
	 * Seconds since midnight under the centre marker; init replaces the 43200 default with the
	 * current local time.
	 */
	private int mCurPos=43200;
	/**
	 * Seconds covered by one section of width getWidth()/MAX_STEP_NUM; pinch zoom keeps it between
	 * 5 and 3600.
	 */
	private int mStepSec=360;
	/**
	 * Offscreen image of the whole axis; it stays null until the first onDraw, so redraw calls
	 * made earlier only change data.
	 */
	private Bitmap mBufferBitmap;
	private Canvas mBufferCanvas;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleGestureDetector;
	
	private int[] mArea;
	
	private DatePeriodBean mDatePeriodBean = new DatePeriodBean(2020,2,16);
	
	private int mYear,mMonth;
	
	/**
	 * Set by onScroll and cleared on touch down and single-finger up; while it is set, SetCurPos
	 * leaves the axis alone so outside updates do not move it under the finger.
	 */
	private boolean mScrolling = false;
	
	/**
	 * Second of the day at the left edge; it may be negative or run past the day so that the
	 * centre can reach 0:00 and 24:00.
	 */
	private int mStartSec;
	private static final int MAX_STEP_NUM = 20;
	
	public TimeAxisView(Context context) {
		super(context);
		init(context);
	}

	public TimeAxisView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public TimeAxisView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context) {
		keduPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		keduPaint.setStrokeWidth(3);
		keduPaint.setColor(Color.parseColor("#969696"));
		keduPaint.setStyle(Paint.Style.STROKE);
		bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgPaint.setStrokeWidth(3);
		bgPaint.setColor(Color.parseColor("#ffffffff"));
		bgPaint.setStyle(Paint.Style.STROKE);
		
		mGestureDetector = new GestureDetector(context, mOnGestureListener);
		mScaleGestureDetector = new ScaleGestureDetector(context, mSimpleOnScaleGestureListener);
		setOnTouchListener(this);
		
		// These values only feed the log; the bean and positions below come from the Calendar in
		// the default time zone, whose months count from zero, hence the +1.
		long d = System.currentTimeMillis();
		long sec = d/1000;
		LuLog.d(TAG, "msec:"+d+" nowsec:" + sec + " datesecOffset:"+(sec%(24*3600)));
		Calendar cd = Calendar.getInstance();
		LuLog.d(TAG, "time:"+String.format("%d:%02d:%02d", cd.get(Calendar.HOUR_OF_DAY), cd.get(Calendar.MINUTE), cd .get(Calendar.SECOND)));
		mDatePeriodBean =  new DatePeriodBean(cd.get(Calendar.YEAR),cd.get(Calendar.MONTH)+1,cd.get(Calendar.DAY_OF_MONTH));
		mYear = cd.get(Calendar.YEAR);
		mMonth = cd.get(Calendar.MONTH)+1;
		mCurPos =  cd.get(Calendar.HOUR_OF_DAY)*3600+cd.get(Calendar.MINUTE)*60+cd.get(Calendar.SECOND);
		// keep the current time centred: at 00:30 the start is -1800 and at 23:30 it is 81000
		mStartSec = mCurPos - mStepSec*MAX_STEP_NUM/2;
	}

	public void SetDatePeriodBean(DatePeriodBean d)
	{
		mDatePeriodBean = d;
	}
	
	/**
	 * Repaints the buffer from the current bean and requests onDraw.
	 */
	public void RedrawAllPeriod()
	{
		drawDegreeOnCanvas(mBufferCanvas);
		invalidate();
	}
	
	public int GetCurPeriodDate()
	{
		return mDatePeriodBean.GetDateNum();
	}
	
	/**
	 * Repaints the buffer but does not invalidate, so the new bar shows only after the next
	 * invalidate, such as from RedrawAllPeriod.
	 */
	public void AddCommonRecordTimePeriod(int start, int end)
	{
		mDatePeriodBean.AddCommonRecordTimePeriod(start, end);
		drawDegreeOnCanvas(mBufferCanvas);
	}

	public void AddSoundAlarmRecordTimePeriod(int start, int end)
	{
		mDatePeriodBean.AddSoundAlarmRecordTimePeriod(start, end);
		drawDegreeOnCanvas(mBufferCanvas);
	}
		
	public void AddMoveAlarmRecordTimePeriod(int start, int end)
	{
		mDatePeriodBean.AddMoveAlarmRecordTimePeriod(start, end);
		drawDegreeOnCanvas(mBufferCanvas);
	}
	
	private OnTimeAxisViewListener mOnTimeAxisViewListener = null;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if(event.getAction() == MotionEvent.ACTION_DOWN)
			mScrolling = false;
		int count = event.getPointerCount();
		LuLog.e(TAG, "pointcnt:" + count + " -------------------------------------");
		// With two or more pointers only the scale detector sees the event, so a pinch never
		// scrolls.
		if(count > 1) {
			return mScaleGestureDetector.onTouchEvent(event);
		} else {
			boolean ret = mGestureDetector.onTouchEvent(event);
			// Lifting the last finger reports the centre time in parts; for mCurPos 45296 the call
			// passes 12, 34 and 56.
			if(event.getAction() == MotionEvent.ACTION_UP) {
				mScrolling = false;
				if(mOnTimeAxisViewListener!=null)
					mOnTimeAxisViewListener.OnTimeAxisChanged(mDatePeriodBean.year, mDatePeriodBean.month, mDatePeriodBean.day, mCurPos/3600, (mCurPos%3600)/60, mCurPos%60);
			}
			return ret;
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	
	}

	private int longLen = 40;
	private int shortLen = 20;
	
	private GestureDetector.OnGestureListener mOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			LuLog.d(TAG, "onSingleTapUp x:" + e.getX() + " y:" + e.getY());
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
			LuLog.d(TAG, "onShowPress");
			super.onShowPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			LuLog.d(TAG, "onScroll distanceX:" + distanceX + " distanceY:" + distanceY);
			mScrolling = true;
			// distanceX is positive when the finger moves left, which moves the window later in
			// the day; with width 800, sectionWidth 40 and step 360, a 20-pixel drag adds 0.5*360
			// = 180 seconds, and += casts the float back to int.
			int sectionWidth = TimeAxisView.this.getWidth() / MAX_STEP_NUM;
			mStartSec += (distanceX/sectionWidth)*mStepSec;
			
			// Clamping keeps the centre inside the day: with step 360 the start stays between
			// -3600 and 82800.
			if(mStartSec < -MAX_STEP_NUM/2*mStepSec)
				mStartSec = -MAX_STEP_NUM/2*mStepSec;
			int r = 24*3600 - MAX_STEP_NUM/2*mStepSec;
			if(mStartSec > r)
				mStartSec = r;
			if(mBufferCanvas!=null) {
				drawDegreeOnCanvas(mBufferCanvas);
				invalidate();
			}
			
			// The centre is derived from the clamped start, so it stays between 0 and 86400.
			mCurPos = mStartSec + (MAX_STEP_NUM/2) * mStepSec  ;
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			LuLog.d(TAG, "onLongPress");
			
			super.onLongPress(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			LuLog.d(TAG, "onFling velocityX:" + velocityX + " velocityY:" + velocityY);
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			LuLog.d(TAG, "onDown");
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			LuLog.d(TAG, "onDoubleTap");
			return true;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			LuLog.d(TAG, "onDoubleTapEvent");
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			LuLog.d(TAG, "onSingleTapConfirmed");
			return true;
		}

	};

	/**
	 * Draws the period bars, then the ticks and labels for the window whose left edge is second
	 * pos.
	 */
	private void drawScale(Canvas cv, int pos) {
		int sectionWidth = TimeAxisView.this.getWidth() / MAX_STEP_NUM;

		// first tick at or after pos, and its x offset
		int mod = (pos%mStepSec + mStepSec)%mStepSec;
		// The double modulo keeps mod non-negative for negative pos: for pos -1800 and step 360,
		// mod is 0, next -1440 and x 40 with sectionWidth 40; for pos 1000, mod is 280, next 1080
		// and x 8.
		int next = pos - mod + mStepSec;
		int x = (int)((float)(mStepSec-mod)/(mStepSec)*sectionWidth);
		// Long ticks take a quarter of the height and short ones an eighth, each drawn in from
		// both the top and the bottom edge.
		longLen = TimeAxisView.this.getHeight() / 4;
		shortLen = longLen / 2;

		int paintWidth = 2;
		LuLog.d(TAG, "mStepSec:" + mStepSec + " startSec:" + pos);
		
		// interval between long, labelled ticks
		int longLenDuration = 30;
		// With the default step of 360 the 300 branch applies, so every fifth tick, each half
		// hour, is long.
		if(mStepSec >= 3600) {
			
			longLenDuration = 3600*6;
		}else if(mStepSec >= 2400) {
			longLenDuration = 3600*2;
		}else if(mStepSec >= 1200) {
			longLenDuration = 3600*2;
		}else if(mStepSec >= 600) {
			longLenDuration = 3600;
		}else if(mStepSec >= 300) {
			longLenDuration = 30*60;
		}else if(mStepSec >= 120) {
			longLenDuration = 10*60;
		}else if(mStepSec >= 60) {
			longLenDuration = 5*60;
		}else if(mStepSec >= 30) {
			longLenDuration = 2*60;
		}else if(mStepSec >= 10) {
			longLenDuration = 60;
		}
		
		LuLog.d(TAG, "longLenDuration:" + longLenDuration);
		
		// Each bar maps seconds of the day to x as (t - mStartSec)/(mStepSec*MAX_STEP_NUM)*width;
		// with start 0, step 360 and width 800, 1:00 lands at 3600/7200*800 = 400. The colours are
		// semi-transparent and the lists are drawn common, sound alarm, move alarm, so later bars
		// tint over earlier ones.
		Paint p = new Paint();
		p.setStrokeWidth(paintWidth);
		p.setColor(0xaa0093dd);

		for(DatePeriodBean.TimePeriod time: mDatePeriodBean.mCommonTimePeriodList)
		{
			int start = (int)((float)(time.start.hour*3600 + time.start.minute*60 + time.start.second-mStartSec)/(mStepSec*MAX_STEP_NUM)*this.getWidth());
			int end = (int)((float)(time.end.hour*3600 + time.end.minute*60 + time.end.second-mStartSec)/(mStepSec*MAX_STEP_NUM)*this.getWidth());
			cv.drawRect(start, 1, end, getHeight()-1, p);
		}
		

		p.setColor(0xaa2ab9b7);
		for(DatePeriodBean.TimePeriod time: mDatePeriodBean.mSoundAlarmTimePeriodList)
		{
			int start = (int)((float)(time.start.hour*3600 + time.start.minute*60 + time.start.second-mStartSec)/(mStepSec*MAX_STEP_NUM)*this.getWidth());
			int end = (int)((float)(time.end.hour*3600 + time.end.minute*60 + time.end.second-mStartSec)/(mStepSec*MAX_STEP_NUM)*this.getWidth());
			cv.drawRect(start, 1, end, getHeight()-1, p);
		}
		

		p.setColor(0xaaff8000);
		for(DatePeriodBean.TimePeriod time: mDatePeriodBean.mMoveAlarmTimePeriodList)
		{
			int start = (int)((float)(time.start.hour*3600 + time.start.minute*60 + time.start.second-mStartSec)/(mStepSec*MAX_STEP_NUM)*this.getWidth());
			int end = (int)((float)(time.end.hour*3600 + time.end.minute*60 + time.end.second-mStartSec)/(mStepSec*MAX_STEP_NUM)*this.getWidth());
			cv.drawRect(start, 1, end, getHeight()-1, p);
		}
		
		// next equals mStepSec only when 0 <= pos < mStepSec, so midnight lies before the first
		// tick the loop handles; it is marked at x 1 with a 00:00 label.
		if(next == mStepSec) {
			cv.drawLine(1, 1, 1, longLen, keduPaint);
			cv.drawLine(1, getHeight()-1-longLen, 1, getHeight()-1, keduPaint);
			

			String str;		
			if(longLenDuration < 60) {
				int s = next-mStepSec;
				str = String.format("%02d:%02d:%02d", s/3600, (s%3600)/60, s%60);
			}else {
				str = String.format("%02d:%02d", (next-mStepSec)/3600, ((next-mStepSec)%3600)/60);
			}
			
			Paint paint2 = new Paint();
			paint2.setStrokeWidth(paintWidth);
			paint2.setColor(Color.BLUE);
			paint2.setTextSize(sectionWidth);
			
			cv.drawText(str, 1, getHeight()/2+sectionWidth/2, paint2);
	
		}
	
		
		// Handles up to 20 ticks a section apart, skipping times before midnight and stopping past
		// 24:00; multiples of longLenDuration get long ticks and a label.
		for(int i=0; i<20; i++) {
			if(next > 86400)
				break;
			if(next >= 0) {
				int c = next % longLenDuration;
				if(c==0) {
					cv.drawLine(x, 1, x, longLen, keduPaint);
					cv.drawLine(x, getHeight()-1-longLen, x, getHeight()-1, keduPaint);
					
					String str;
					if(longLenDuration < 60) {
						int s = next;
						str = String.format("%d:%02d:%02d", s/3600, (s%3600)/60, s%60);
					}
					else {
						str = String.format("%d:%02d", next/3600, (next%3600)/60);
					}
					
					Paint paint2 = new Paint();
					paint2.setStrokeWidth(paintWidth);
					paint2.setColor(Color.BLUE);
					paint2.setTextSize(sectionWidth);
					// Labels start one section left of their tick, held at 0 so the first stays on
					// screen.
					int textX = x - sectionWidth;
					if(textX < 0)
						textX = 0;
					cv.drawText(str, textX, getHeight()/2+sectionWidth/2, paint2);	
				}
				else {
					cv.drawLine(x, 1, x, shortLen, keduPaint);
					cv.drawLine(x, getHeight()-1-shortLen, x, getHeight()-1, keduPaint);
				}
	
			}
			x += sectionWidth;
			next += mStepSec;
		}
		
		// next can be exactly 24:00 here only if all 20 iterations ran, and then it is one step
		// past the last tick; that closing mark is pinned to the right edge with its label two
		// sections in.
		if(next == 24*3600) {
			cv.drawLine(getWidth()-1, 1, getWidth()-1, longLen, keduPaint);
			cv.drawLine(getWidth()-1, getHeight()-1-longLen, getWidth()-1, getHeight()-1, keduPaint);
			
			String str;		

			if(longLenDuration < 60) {
				int s = next;
				str = String.format("%d:%02d:%02d", s/3600, (s%3600)/60, s%60);
			}else {
				str = String.format("%d:%02d", next/3600, (next%3600)/60);
			}
			Paint paint2 = new Paint();
			paint2.setStrokeWidth(paintWidth);
			paint2.setColor(Color.BLUE);
			paint2.setTextSize(sectionWidth);
			
			cv.drawText(str, getWidth()-1-sectionWidth-sectionWidth, getHeight()/2+sectionWidth/2, paint2);
	
		}
		
		
	}
	
	
	/**
	 * Clears the buffer so the view stays transparent between marks, draws the top and bottom axis
	 * lines only over the part of the window inside the day, then the centre marker, then
	 * drawScale.
	 */
	private void drawDegreeOnCanvas(Canvas canvas) {
		
		if(canvas==null)
			return;
		canvas.drawColor(0, PorterDuff.Mode.CLEAR);
		
		int sectionWidth = TimeAxisView.this.getWidth() / MAX_STEP_NUM;

		// A negative start puts midnight on screen: with step 360, sectionWidth 40 and start
		// -3600, the lines begin at x 400.
		if(mStartSec < 0){
			int startX = (int)((float)-mStartSec/mStepSec*sectionWidth);
			canvas.drawLine(startX, 1, getWidth(), 1, keduPaint);
			canvas.drawLine(startX, getHeight()-1, getWidth(), getHeight()-1, keduPaint);
		} else {
			// The seconds left in the day, converted to pixels; when that reaches the width, the
			// lines span the whole view.
			int endX = (int)((float)(24*3600-mStartSec)/mStepSec*sectionWidth);
			if(endX >= getWidth()) {
				canvas.drawLine(0, 1, getWidth(), 1, keduPaint);
				canvas.drawLine(0, getHeight()-1, getWidth(), getHeight()-1, keduPaint);
			}else {
				canvas.drawLine(0, 1, endX, 1, keduPaint);
				canvas.drawLine(0, getHeight()-1, endX, getHeight()-1, keduPaint);
			}
		}
		
		
		Paint paint = new Paint();
		paint.setStrokeWidth(2);
		paint.setColor(Color.RED);
		int x = this.getWidth()/2;
		
		// centre marker: triangles at top and bottom joined by a line
		Path path = new Path();  
		path.moveTo(x-15, 1);
		path.lineTo(x+15, 1);  
		path.lineTo(x, 15);  
		path.setFillType(Path.FillType.WINDING);  
		path.close();
		canvas.drawPath(path, paint); 		
		
		canvas.drawLine(x, 1, x, getHeight()-1, paint);
		
		path.reset();
		path.moveTo(x-15, getHeight()-1);
		path.lineTo(x+15, getHeight()-1);  
		path.lineTo(x, getHeight()-15);  
		path.setFillType(Path.FillType.WINDING);  
		path.close();
		canvas.drawPath(path, paint); 	
		
		drawScale(canvas, mStartSec);
		
		
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

    	// The buffer is rebuilt on the first draw or after a size change, since section width and
    	// tick length depend on the view size.
    	if(mBufferBitmap==null || mBufferBitmap.getWidth()!=getWidth() || mBufferBitmap.getHeight()!=getHeight()) {
    	mBufferBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);  
		mBufferCanvas = new Canvas(mBufferBitmap);
		
		drawDegreeOnCanvas(mBufferCanvas);
    	}
		
		if(mBufferBitmap == null)
			return;  
		canvas.drawBitmap(mBufferBitmap, 0, 0, null);
		
	}

	public void setOnTimeAxisViewListener(OnTimeAxisViewListener l) {
		mOnTimeAxisViewListener = l;
	}
	
	/**
	 * Changes mStepSec by one notch per pinch and re-centres the window on the time that was under
	 * the marker.
	 */
	private ScaleGestureDetector.SimpleOnScaleGestureListener mSimpleOnScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float curSpanX = detector.getCurrentSpanX();
			float curSpanY = detector.getCurrentSpanY();
			
			float preSpanX = detector.getPreviousSpanX();
			float preSpanY = detector.getPreviousSpanY();
			float xFactor = curSpanX / preSpanX;
			float yFactor = curSpanY / preSpanY;
			
			float scaleFactor = detector.getScaleFactor();
			
			LuLog.e(TAG, "xFactor = " + xFactor + "," + "yFactor = " + yFactor);
			LuLog.e(TAG, "scaleFactor = " + scaleFactor);
			int d = 0;
			LuLog.e(TAG, "mStepSec:" + mStepSec + " mScaleValid:" + mScaleValid);
			if(mScaleValid )
			{
			  // A frame with no horizontal span change leaves mScaleValid set, so a later frame of
			  // the same pinch can still apply the step.
			  if(xFactor == 1 )
				  return super.onScale(detector);
			  // one step change per scale gesture
			  mScaleValid = false;
			  
				// The notch depends on the current step: at 360, d is 300, so spreading the
				// fingers gives 60, and pinching gives 660 rounded down to a multiple of 300,
				// which is 600.
				if(mStepSec > 1800) d = 1800;
				else if(mStepSec > 600) d = 600;
				else if(mStepSec > 300) d = 300;
				else if(mStepSec > 60) d = 60;
				else if(mStepSec > 30) d = 30;
				else if(mStepSec > 10) d = 10;
				else d = 5;
			
			    int center = mStartSec + mStepSec*MAX_STEP_NUM/2;
			    if(xFactor > 1) {
			    	LuLog.e(TAG, "----> decrease:" + d);
			    		mStepSec -= d;
			    } else {
			    	LuLog.e(TAG, "----> increase:" + d);
			    		 mStepSec += d;
			    		 mStepSec -= mStepSec%d;
			    }
			    
			    if(mStartSec < 0)
			    	mStartSec = 0;
			    	
			    if(mStepSec < 0)
			    	mStepSec = -mStepSec;
			    if(mStepSec < 5)
			    	mStepSec = 5;
			    if(mStepSec > 3600)
			    	mStepSec = 3600;
			    
			    // Restores the saved centre: with centre 43200 and new step 600, the start becomes
			    // 43200 - 6000 = 37200.
			    mStartSec = center - mStepSec*MAX_STEP_NUM/2;
			    LuLog.e(TAG, "---> mStepSec:" + mStepSec + " mScaleValid:" + mScaleValid);
			    if(mBufferCanvas!=null) {
					drawDegreeOnCanvas(mBufferCanvas);
					invalidate();
				}
			}
			
			return super.onScale(detector);
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			LuLog.e(TAG, "onScaleBegin -------------------------------");
			// Arms a single step change for this pinch; onScale clears it once a change is
			// applied, and onScaleEnd clears it as well.
			mScaleValid = true;
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			LuLog.e(TAG, "onScaleEnd -------------------------------");
			mScaleValid = false;
			super.onScaleEnd(detector);
		}	
	};
	
	private boolean mScaleValid = false;
	
	/**
	 * Moves the axis forward to pos seconds while no scroll is in progress, shifting the window by
	 * the same amount so the marker follows; a smaller pos is ignored, and the start is clamped at
	 * the end of the day as in onScroll.
	 */
	public void SetCurPos(int pos)
	{
		if(mScrolling)
			return;
		if(pos > mCurPos) {
			mStartSec += (pos - mCurPos);
			mCurPos = pos;
			int r = 24*3600 - MAX_STEP_NUM/2*mStepSec;
			if(mStartSec > r)
				mStartSec = r;
			if(mBufferCanvas!=null) {
				drawDegreeOnCanvas(mBufferCanvas);
				invalidate();
			}
		}
	}
	
}
