/*
 * Keeps a 16 by 12 grid of cells over a background bitmap and shows the marked cells as
 * translucent rectangles. onSizeChanged records the view size and calls initPlate, which builds an
 * off-screen bitmap and paints, then calls initArea to turn a row-major flags array into pixel
 * rectangles. When editing is enabled, each drag adds one rectangle snapped to grid lines. getArea
 * turns all rectangles back into flags. onDraw repaints the off-screen bitmap each time and copies
 * it to the screen.
 */
package object.p2pipcam.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.soldavio.lianya.R;

import java.util.ArrayList;

public class AlarmSelectionView extends ImageView implements View.OnTouchListener {
	private final String TAG = "AlarmSelectionView";

	/**
	 * Holds cells loaded by initArea and rectangles from drags, in view pixels; a drag may leave
	 * left greater than right, which getArea swaps back.
	 */
	private ArrayList<Rect> mAreaList = new ArrayList<Rect>();
	private Bitmap cacheBitmap;
	private Canvas cacheCanvas;
	private Paint cachePaint;
	private Path path;
	private boolean isEditable = false;
	Paint bmpPaint = new Paint();
	private int[] mArea;
	private Paint paint;
	int width, height;
	/**
	 * Cell size in pixels from integer division, so leftover pixels at the right and bottom lie
	 * outside the grid, e.g. width 810 gives stepX 50.
	 */
	int stepX, stepY;
	private int mXSize, mYSize;

	public AlarmSelectionView(Context context) {
		super(context);
	}

	public AlarmSelectionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlarmSelectionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Index j*xSize+i maps cell column i, row j; a null area keeps the previous array. With stepX
	 * 50 and stepY 40, cell i=3, j=2 becomes left 150, right 200, top 80, bottom 120. Before the
	 * view has a size the steps are zero and no rectangles are built.
	 */
	public void initArea(int xSize, int ySize, int[] area) {
		mXSize = xSize;
		mYSize = ySize;
		if (area != null)
			mArea = area;
		stepX = width / mXSize;
		stepY = height / mYSize;
		LuLog.d(TAG, "mArea  area == " + area);
		String msg = "";
		for (int i = 0; i < mArea.length; i++) {
			msg = msg + " " + mArea[i];
		}
		LuLog.d(TAG, msg);
		// Cleared first because every resize calls this again, which would otherwise duplicate the
		// rectangles.
		mAreaList.clear();
		if (mArea != null) {
			if (stepX != 0 && stepY != 0)
				for (int j = 0; j < mYSize; j++) {
					for (int i = 0; i < mXSize; i++) {
						if (mArea[j * mXSize + i] == 1) {
							Rect areaRect = new Rect();
							areaRect.left = i * stepX;
							areaRect.right = (i + 1) * stepX;
							areaRect.top = j * stepY;
							areaRect.bottom = (j + 1) * stepY;
							mAreaList.add(areaRect);
							LuLog.d(TAG, "i:" + i + " j:" + j);
						}
					}
				}
		}
	}

	/**
	 * Runs on every size change and recreates the cache bitmap at the new size; a snapshot from
	 * setImg takes precedence over the resource image.
	 */
	public void initPlate() {
		cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		cacheCanvas = new Canvas();
		cachePaint = new Paint();
		path = new Path();
		// 设置canvas画布为与本地画布缓存的bitmap
		cacheCanvas.setBitmap(cacheBitmap);

		paint = new Paint(Paint.DITHER_FLAG);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(1);
		paint.setAntiAlias(true);
		paint.setDither(true);
		// 设置画布透明度
		cachePaint.setColor(0x8801A112);
		if (mSnapshot != null)
			bgbm = mSnapshot;
		else
			bgbm = getBitmapFromResources(getContext(), R.mipmap.new_header_icon);

		// a 16 x 12 grid; keep the existing area if there is one
		initArea(16, 12, mArea == null ? new int[192] : null);
	}

	int mPosX, mPosY, mCurPosX, mCurPosY;
	int mLastCurPosX, mLastCurPosY;

	Point pa = new Point(10, 10);
	Point pb = new Point(20, 40);
	Point po = new Point();

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Touches are still consumed while editing is off, so nothing else receives them.
		if(!isEditable)
			return true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mPosX = (int) event.getX();
			// Snaps the start to the touched cell's top-left corner plus one pixel: x=130,
			// stepX=50 gives 130/50*50+1 = 101.
			mPosX = mPosX / stepX * stepX + 1;
			mPosY = (int) event.getY();
			mPosY = mPosY / stepY * stepY + 1;
			return true;
		case MotionEvent.ACTION_MOVE:
			mCurPosX = (int) event.getX();
			// Raw positions during a move feed the live preview rectangle drawn in drawElement.
			mCurPosY = (int) event.getY();
			break;
		case MotionEvent.ACTION_UP:
			mCurPosX = (int) event.getX();
			mCurPosY = (int) event.getY();
			Rect tempRect = new Rect();
			tempRect.top = mPosY;
			tempRect.left = mPosX;
			// Rounds the end to the nearest grid line: y=95, stepY=40 gives (95+20)/40 = 2, so 80.
			mCurPosY = (mCurPosY + stepY / 2) / stepY;
			mCurPosY = mCurPosY * stepY;
			mCurPosX = (mCurPosX + stepX / 2) / stepX;
			mCurPosX = mCurPosX * stepX;
			tempRect.bottom = mCurPosY;
			tempRect.right = mCurPosX;
			mAreaList.add(tempRect);
			break;
		}
		invalidate();
		return true;
	}

	private Bitmap bgbm;
	private Bitmap mSnapshot;

	/**
	 * Also stored in mSnapshot so a later initPlate uses it as the background.
	 */
	public void setImg(Bitmap snapshot) {
		mSnapshot = snapshot;
		bgbm = snapshot;
		if (getWidth() > 0 && getHeight() > 0)
			setImageBitmap(Bitmap.createScaledBitmap(bgbm, getWidth(), getHeight(), true));
		else
			setImageBitmap(bgbm);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Size is stored before initPlate because it and initArea read width and height.
		height = h;
		width = w;
		initPlate();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		if (canvas == null) {
			return;
		}

		// The scaled background is drawn over the cache bitmap each time, hiding earlier frames.
		drawElement(cacheCanvas);

		canvas.drawBitmap(cacheBitmap, 0, 0, bmpPaint);

		canvas.save();
		canvas.restore();
	}

	public void drawGrid(Canvas canvas) {
		for (int i = 0; i < 16; i++)
			canvas.drawLine(i * stepX, 0, i * stepX, height, paint);
		for (int j = 0; j < 12; j++)
			canvas.drawLine(0, j * stepY, width, j * stepY, paint);
	}

	public static Bitmap getBitmapFromResources(Context context, int resId) {
		Resources res = context.getResources();
		return BitmapFactory.decodeResource(res, resId);
	}

	public void drawElement(Canvas canvas) {
		Matrix matrix = new Matrix();
		// Scales width and height separately, so the background fills the canvas and may be
		// stretched.
		matrix.postScale(canvas.getWidth() / (float) (bgbm.getWidth()), canvas.getHeight() / (float) (bgbm.getHeight()));
		canvas.drawBitmap(bgbm, matrix, null);
		
		for (Rect r : mAreaList) {
			LuLog.d(TAG, "left:" + r.left + " top:" + r.top + " right:" + r.right + " bottom:" + r.bottom);
			canvas.drawRect(r, cachePaint);
		}
		// All-zero coordinates mean no drag is in progress; clearArea resets them to hide the
		// preview.
		if(mPosX != 0 || mPosY != 0 || mCurPosX != 0 || mCurPosY != 0)
			canvas.drawRect(mPosX, mPosY, mCurPosX, mCurPosY, cachePaint);
		drawGrid(canvas);
	}
	
	public void clearArea(){
		mCurPosX = mCurPosY = mPosX = mPosY = 0;
		mAreaList.clear();
		invalidate();
	}

	public void enableEditArea(boolean enable) {
		isEditable = enable;
	}

	/**
	 * The caller's array needs at least 192 entries. Cells from top/stepY up to bottom/stepY
	 * (exclusive) are marked and limited to the grid. Left 101 and right 200 with stepX 50 give
	 * columns 2 and 3.
	 */
	public void getArea(int[] area) {
		if(area == null)
			return;
		for(int i = 0; i < area.length; i++)
			area[i] = 0;
		int left, right, top, bottom;
		for (Rect r : mAreaList) {
			if(r.left < r.right){
				left = r.left;
				right = r.right;
			}
			else{
				left = r.right;
				right = r.left;
			}
			if(r.top < r.bottom){
				top = r.top;
				bottom = r.bottom;
			}else{
				top = r.bottom;
				bottom = r.top;
			}
			int i,j;
			for (j = Math.max(top / stepY, 0); j < Math.min(bottom / stepY, 12); j++) {
				for (i = Math.max(left / stepX, 0); i < Math.min(right / stepX, 16); i++) {
					area[j * 16 + i] = 1;
				}
			}
		}
	}
}
