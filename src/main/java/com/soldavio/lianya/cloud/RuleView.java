/*
 * Draws a horizontal 24-hour timeline ruler with colored blocks for recorded time spans, scrolled
 * by a pixel offset around a fixed center line. Each onDraw runs initData to capture the canvas
 * and size, then doDraw paints record blocks, time labels, tick marks and finally the center and
 * border lines, so later layers cover earlier ones. The public fields hSpace, minutesPerSpace,
 * offset, isScale and offsetIndex set the scale and scroll position, and setRecordInfoArr supplies
 * the blocks. A single shared mPaint is recolored by each step before it draws.
 */
package com.soldavio.lianya.cloud;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.soldavio.lianya.R;

import java.util.ArrayList;
import java.util.List;

import object.p2pipcam.utils.ScreenUtils;

/**
 * A View with no custom measuring; all work happens in onDraw, and tick and text sizes scale with
 * the screen height rather than the view height.
 */
public class RuleView extends View {


    /**
     * Tick heights in pixels for a 1280-pixel-tall screen; the constructor rescales them to the
     * actual screen height.
     */
    private float _min_line_height = 14;
    private float _middle_line_height = 19;
    private float _max_line_height = 25;
    private float _day_line_height = 40;
    private Paint m_clearPaint;
    private int m_middleLineResource;
    private int m_RuleDegResource;

    /**
     * Canvas of the current onDraw call. The helpers draw into it, and it and mPaint are set only
     * once initData has run, so calling doDraw before the first onDraw fails on a null reference.
     */
    private Canvas mCanvas;
    private int screenHeight;

    // 一天的分钟数
    public static final int _minutes_for_one_day = 24 * 60;
    private static final float _line_width = 2.0f;
    /**
     * Every 5th tick is middle height, and every 30th is tall and gets a time label.
     */
    private static final float _middle_line_base_space_num = 5.0f;
    private static final float _max_line_base_space_num = 30.0f;
    private static final String _line_color = "#969696";
    // 保存录像信息
    private List<LuCloudTimeInfoModel> recordInfoArr = new ArrayList<>();

    public int mViewWidth;

    public int mViewHeight;

    private Paint mPaint;

    //间隔空间
    public float hSpace = 5;



    /**
     * With offset 0, second 0 of the day sits on the center line; positive values move the
     * timeline right.
     */
    public float offset = 0; //偏移量  单位px


    /**
     * Selects drawSplitLineFromCenter when true and drawSplitLineFromBaseLine when false.
     */
    public boolean isScale = false;


    /**
     * Read only by the center tick routine, where its remainder modulo minutesPerSpace shifts
     * ticks by a fraction of one space.
     */
    public int offsetIndex = 0;


    /**
     * Minutes covered by one space of hSpace pixels; a day is 1440 / minutesPerSpace spaces, 60 at
     * the default.
     */
    public int minutesPerSpace = 24;

    public RuleView(Context context,
                    AttributeSet attrs) {

        super(context, attrs);


        screenHeight = ScreenUtils.getScreenHeight(context);
        // Example: on a 1920-pixel-tall screen the short tick becomes 14 * 1920 / 1280 = 21
        // pixels.
        _min_line_height = (_min_line_height * screenHeight) / 1280;
        _middle_line_height = (_middle_line_height * screenHeight) / 1280;
        _max_line_height = (_max_line_height * screenHeight) / 1280;
        _day_line_height = (_day_line_height * screenHeight) / 1280;

        m_clearPaint = new Paint();
        m_clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST));

        m_middleLineResource = getResources().getColor(R.color.theamcolor);
        m_RuleDegResource = getResources().getColor(R.color.ruler_line_view);
    }

    /**
     * Keeps the list reference itself and schedules a redraw. A null list would make the for-each
     * in fillRecordStateInfo throw.
     */
    public void setRecordInfoArr(List<LuCloudTimeInfoModel> data) {
        recordInfoArr = data;

        invalidate();
    }

    private void clearView(Canvas mCanvas) {
        mCanvas.drawPaint(m_clearPaint);
    }

    /**
     * Creates mPaint once and refreshes the cached width and height every frame, so layout changes
     * take effect on the next draw.
     */
    private void initData(Canvas paramCanvas) {

        mCanvas = paramCanvas;

        if (mPaint == null) {
            mPaint = new Paint();
        }

        if (mViewHeight != getHeight() || mViewWidth != getWidth()) {
            mViewHeight = getHeight();
            mViewWidth = getWidth();
        }


    }

    @Override
    protected void onDraw(Canvas canvas) {
        // initData must run before doDraw because it supplies mCanvas, mPaint and the size that
        // all the drawing math uses.
        clearView(canvas);
        initData(canvas);
        doDraw();
        super.onDraw(canvas);
    }

    /**
     * 绘制刻度线条和时间
     */
    public void doDraw() {

        // Iterates over more indices than fit on screen. Only multiples of 30 try a label, and
        // drawScrollTimeText discards labels outside the day.
        int tempWidth = (int) (mViewWidth / hSpace + 50);

        fillRecordStateInfo(); // 更新下当前刻度上需要显示的时间段

        for (int i = 0; i < tempWidth; i++) {

            if ((i % _max_line_base_space_num) == 0) {
                mPaint.setColor(Color.parseColor(_line_color));
                mPaint.setStrokeWidth(_line_width);
                drawScrollTimeText(i);

            }


        }

        if (isScale) {

            drawSplitLineFromCenter(); // 绘制刻度线

        } else {
            drawSplitLineFromBaseLine(); // 绘制刻度线

        }


        // Drawn last so the center and border lines stay above the blocks, labels and ticks.
        drawCenterBaseLine();


    }

    /**
     * 在指定时间段范围绘制录像状态色块
     */
    private void fillRecordStateInfo() {
        // Example: with minutesPerSpace 24 and hSpace 5, one space is 1440 s, each second is 5 /
        // 1440 px, and a whole day of 86400 s spans 300 px.
        float spaceNumber = minutesPerSpace * 60;
        float flagLineWidth = 4.0f;
        float lineHeight = (float) mViewHeight;
        float flagLineStartY = 0;
        float flagLineHalfWidth = flagLineWidth / 2.0f;
        float flagLineStartWidth = lineHeight;
        // 每秒对应的宽度
        float secondWidth = hSpace / spaceNumber;

        for (LuCloudTimeInfoModel model : recordInfoArr) {
            // 录影信息开始位置坐标
            float recordStateSecondStartX = offset + model.startSecond * secondWidth + (float) (mViewWidth / 2);
            // An end past one day, or one before the start, is clamped to 86400 so the block runs
            // to the end of the ruler. A negative start is not clamped.
            int endTime = model.endSecond;
            // 86400 为一天的秒数
            if ((model.endSecond > 86400)
                    || (model.startSecond > model.endSecond)) {
                endTime = 86400;
            }

            // 录影信息结束位置坐标
            float recordStateSecondEndX = recordStateSecondStartX + (endTime - model.startSecond) * secondWidth;
            // 控制只在屏幕范围以内进行绘制
            if ((recordStateSecondEndX < 0) || (recordStateSecondStartX > mViewWidth)) {
                continue;
            }
            // recType 1 or 3 paints yellow, 5 paints red, and any other value paints green.
            if (model.recType == 1 || model.recType == 3) {
                mPaint.setColor(Color.parseColor("#FFFF00")); // 黄色部分
            } else if (model.recType == 5) {
                mPaint.setColor(Color.parseColor("#FF0000")); // 红色部分
            } else {
                mPaint.setColor(Color.parseColor("#00FF00")); // 绿色部分
            }
            // Each block spans the full view height and is widened by half of flagLineWidth, 2 px,
            // on each side.
            mCanvas.drawRect(recordStateSecondStartX - flagLineHalfWidth, flagLineStartY, recordStateSecondEndX + flagLineHalfWidth, flagLineStartWidth, mPaint);
        }
    }

    /**
     * 只是在存放刻度的底部绘制时间
     *
     * @param scrollSpaceCommonMultiple 当前刻度序号
     * @return 计算出的时间文字
     */
    private String drawScrollTimeText(int scrollSpaceCommonMultiple) {
        String localString = null;
        this.mPaint.getFontMetricsInt();
        this.mPaint.setTextAlign(Paint.Align.CENTER);
        this.mPaint.setAntiAlias(true);
        this.mPaint.setTextSize((0x12 * screenHeight) / 1280);
        this.mPaint.setColor(Color.parseColor(_line_color));


        // Pixel distance between labelled ticks, 150 px with hSpace 5.
        float scaleWidth = _max_line_base_space_num * hSpace;

        float absOffset = Math.abs(offset);

        float halfWidth = mViewWidth / 2;

        float scrollOffset = absOffset - halfWidth;

        // Counts whole label intervals scrolled past the center, truncated toward zero. For a
        // negative offset it is lowered by one below.
        int drawIndex = (int) (scrollOffset / scaleWidth);


        float vSpaceBase;
        // vSpaceBase is the x of the label at drawIndex. The sign of offset picks its formula and
        // whether later labels step left or right of it.
        if (offset < 0) {
            drawIndex--;
            vSpaceBase = drawIndex * scaleWidth - scrollOffset;
        } else {
            vSpaceBase = (mViewWidth + scrollOffset) - drawIndex * scaleWidth;
        }

        float localP = 0;
        if(offset >= 0) {
            // The label index is drawIndex plus the label count i / 30, negated when offset is
            // non-negative; getScrollTimeString maps it to minutes.
            localString = this.getScrollTimeString(0, -(drawIndex + (scrollSpaceCommonMultiple / 30)));
            localP = vSpaceBase - (float) scrollSpaceCommonMultiple * this.hSpace;
        } else {
            localString = this.getScrollTimeString(0, drawIndex + (scrollSpaceCommonMultiple / 30));
            localP = vSpaceBase + (float) scrollSpaceCommonMultiple * this.hSpace;

        }

        float endX = (_minutes_for_one_day / this.minutesPerSpace) * this.hSpace + halfWidth;
        // Labels left of the shifted center, or more than 10 px past the day's end, are not drawn,
        // but the computed text is still returned.
        if(localP < (halfWidth + this.offset) || (absOffset + localP > (endX + 10.0f))) {
            return localString;
        }

        // Once the ruler has scrolled more than half the view width, a 00:00 label is written as
        // 24:00.
        if (localString.equals("00:00") && (absOffset > mViewWidth / 2)) {
            localString = "24:00";
        }


        Rect bounds = new Rect();
        this.mPaint.getTextBounds(localString, 0, 0, bounds);

        mCanvas.drawText(localString, localP - bounds.width() / 2, (float) this.mViewHeight - _middle_line_height - 20f, this.mPaint);

        // Midnight labels also get a tall tick, drawn 2 px left of the label position and rising
        // from the bottom edge.
        if ((localString.equals("00:00") || localString.equals("24:00"))) {
            this.mPaint.setColor(Color.parseColor(_line_color));
            this.mCanvas.drawLine(localP - 2, (float) this.mViewHeight, localP - 2, (float) this.mViewHeight - _max_line_height, this.mPaint);
        }

        return localString;
    }

    private String getScrollTimeString(int baseMinutes,
                                       int scaleIndex) {

        // Each label step is 30 spaces of minutesPerSpace minutes, 720 minutes at the default.
        // Adding a day first keeps small negative indices positive: scaleIndex -1 gives 1440 - 720
        // = 720, which is 12:00.
        int totalMin = baseMinutes + _minutes_for_one_day + scaleIndex * 30 * minutesPerSpace;

        totalMin %= _minutes_for_one_day;


        // Java's % keeps the dividend's sign, so indices below -2 still leave a negative
        // remainder, which this moves into 0..1439. For example, -3 gives -720 and then 720.
        if (totalMin < 0) {
            totalMin += _minutes_for_one_day;
        }

        int hour = totalMin / 60;
        int min = totalMin % 60;

        return String.format("%02d:%02d", hour, min);
    }

    /**
     * 从中间往两边绘制线条
     */
    private void drawSplitLineFromCenter() {


        // Ticks are placed in pairs around the fixed center. One steps right by i spaces and one
        // steps left, and each is shifted by the fraction alpha.
        int numLine = (int) (mViewWidth / hSpace);

        int startX =  mViewWidth / 2;


        //有可能被缩放 不在间隔位置处

        int diffNum = offsetIndex / minutesPerSpace;

        int offsetNum = Math.abs(offsetIndex) % minutesPerSpace;

        // Example: offsetIndex 36 with minutesPerSpace 24 gives diffNum 1, offsetNum 12 and alpha
        // 0.5, half a space.
        float alpha  = ((float)offsetNum) / (float) minutesPerSpace;



        for (int i = 0; i < numLine; i++) {



            // For a negative offset with a fractional phase, right ticks use the complementary
            // fraction 1 - alpha.
            float spaceRight = (alpha > 0 && offset < 0) ?  1 - alpha : alpha;
            float offsetX = startX + hSpace * (i + spaceRight);


            float spaceLeft = (alpha +  i);
            float offsetLeft = startX - hSpace * spaceLeft;

            float maxEndX = (_minutes_for_one_day / minutesPerSpace * hSpace) + mViewWidth / 2;


            // Right ticks stop once they would pass the end of the day, measured from the center.
            if(Math.abs(offset) + offsetX <= maxEndX) {

                // scaleNum picks the tick height. A positive offsetIndex with a remainder adds
                // one, so offsetIndex 36 numbers the first right tick 1 + 0 + 1 = 2.
                float denNum = offsetIndex > 0 ? ((Math.abs(offsetIndex) % minutesPerSpace ==0)? 0 : 1) : 0;

                float scaleNum = diffNum + i + denNum;
                float gDegNum = scaleNum % _max_line_base_space_num;

                float lineHeight = gDegNum == 0 ? _max_line_height : ((scaleNum % _middle_line_base_space_num) == 0) ? _middle_line_height : _min_line_height;

                // Right ticks are drawn at both the top and bottom edges, with the same height.
                mCanvas.drawLine(offsetX, 0, offsetX, lineHeight, mPaint);


                float lineHeightBottom = gDegNum == 0 ? _max_line_height : ((scaleNum % _middle_line_base_space_num) == 0) ? _middle_line_height : _min_line_height;


                mCanvas.drawLine(offsetX, mViewHeight, offsetX, mViewHeight - lineHeightBottom, mPaint);
            }



            // Left ticks are drawn only while this adjusted position is not right of the center.
            float offsetLeftX = (offsetLeft + Math.abs(offset) / 60.0f);


            if(offsetLeftX <=  mViewWidth / 2) {
                // Left tick numbering starts at 30 - diffNum and rises with i. It adds one when a
                // negative offsetIndex has a remainder.
                float sNum =   (_max_line_base_space_num - diffNum) + i;

                float denNum = offsetIndex < 0 ? ((Math.abs(offsetIndex) % minutesPerSpace ==0)? 0 : 1) : 0;


                int bottomScaleNum = (int)(sNum + denNum);

                float lineHeightBottomAgain = (bottomScaleNum % _max_line_base_space_num == 0) ? _max_line_height :
                        ((bottomScaleNum % _middle_line_base_space_num) == 0) ? _middle_line_height : _min_line_height;
                mCanvas.drawLine(offsetLeft, mViewHeight, offsetLeft, mViewHeight - lineHeightBottomAgain, mPaint);
            }
        }
    }

    /**
     * 从基准点开始右移一个中心点然后左边依次绘制刻度
     */
    private void drawSplitLineFromBaseLine() {

        // Ticks step right from middleX while it is inside the view. They step left from it once
        // the ruler has scrolled more than half the width to the left.
        int numLine = (int) (mViewWidth / hSpace + 50);
        float middleX = (float) (mViewWidth / 2) + offset;
        float outSize_200 = hSpace * _max_line_base_space_num;

        int widthMultiple = (int) (middleX / mViewWidth);

        // Example with width 1080, hSpace 5 and offset 600: middleX 1140 exceeds the width by 60,
        // so midHalfX is 150 - 60 = 90, then 1080 - 90 = 990. Its remainder modulo 150 is 90, so
        // middleX becomes 90 - 150 = -60, just left of the view.
        if (middleX > mViewWidth) {
            float outSize_100 = middleX - mViewWidth;
            if (outSize_100 == 0) {
                middleX = 0;
            } else {
                float midHalfX = outSize_100 > outSize_200 ? outSize_200 - (outSize_100 - (outSize_200 * ((int) ((outSize_100 / outSize_200)))))
                        : (outSize_200 - outSize_100) / (middleX > 2 * mViewWidth ? 2 : 1);
                midHalfX = (float) (mViewWidth - midHalfX);
                float outSize_300 = midHalfX - outSize_200 * ((int) (midHalfX / outSize_200));
                if (outSize_300 < outSize_200) {
                    middleX = outSize_300 - outSize_200;
                }
            }
        } else if (middleX < 0) {


            // Example with width 1080, hSpace 5 and offset -700: middleX -160 is more than 150
            // from zero, so rulerX is 150 - 160 + 150 = 140. rulerHalfX 940 leaves remainder 40,
            // and middleX becomes 1080 + 150 - 40 = 1190, right of the view, so only left-stepping
            // ticks follow.
            int absMultiple = Math.abs(widthMultiple);
            if (middleX == 0) {
                middleX = mViewWidth;
            } else {
                float rulerX = Math.abs(middleX) > outSize_200 ? ((int) (Math.abs(middleX) / outSize_200)) * outSize_200 + middleX + outSize_200
                        : (outSize_200 + middleX) / (absMultiple >= 1 ? 2 : 1);
                float rulerHalfX = (float) (mViewWidth - rulerX);
                float outSize_300 = rulerHalfX - outSize_200 * ((int) (rulerHalfX / outSize_200));
                if (outSize_300 < outSize_200) {
                    middleX = mViewWidth + outSize_200 - outSize_300;

                }
            }
        }

        for (int j = 0; j < numLine; j++) {

            float gScaleNum = j;   //当前刻度


            float offsetX = middleX + hSpace * gScaleNum;

            float offsetLeft = middleX - hSpace * gScaleNum;

            float maxEndX = (_minutes_for_one_day / minutesPerSpace * hSpace) + mViewWidth / 2;

            // Right ticks need middleX inside the right edge and must not pass the day's end.
            if (middleX < mViewWidth && Math.abs(offset) + offsetX <= maxEndX) {

                float lineHeight = (gScaleNum % _max_line_base_space_num) == 0 ? _max_line_height : ((gScaleNum % _middle_line_base_space_num) == 0) ? _middle_line_height : _min_line_height;

                mCanvas.drawLine(offsetX, mViewHeight, offsetX, mViewHeight - lineHeight, mPaint);

            }


            // 允许的最小偏移量（刻度尺左端到达中心线时）
            float minOffset = -((float) (_minutes_for_one_day / minutesPerSpace) * hSpace - mViewWidth / 2);
            // Once offset is below minOffset, only ticks farther from middleX than the computed
            // bound are kept.
            boolean inRange = offset >= minOffset || hSpace * gScaleNum > middleX - mViewWidth + minOffset - offset;
            // Left ticks appear only when offset is more negative than half the view width. j = 0
            // is skipped because offsetLeft then equals middleX.
            if (offset < -mViewWidth / 2 && offsetLeft < middleX && inRange) {

                float lineHeightBottomAgain = (gScaleNum % _max_line_base_space_num == 0) ? _max_line_height :
                        ((gScaleNum % _middle_line_base_space_num) == 0) ? _middle_line_height : _min_line_height;



                mCanvas.drawLine(offsetLeft, mViewHeight, offsetLeft, mViewHeight - lineHeightBottomAgain, mPaint);

            }

        }
    }

    /**
     * 绘制中间基准线和上下边线
     */
    private void drawCenterBaseLine() {

        // 绘制中间部分
        mPaint.setColor(m_middleLineResource);
        mPaint.setStrokeWidth(2);
        // Center marker in the theme color, spanning the full view height at the middle x.
        mCanvas.drawLine((mViewWidth / 2), 0, (mViewWidth / 2), mViewHeight, mPaint);

        mCanvas.save();

        // 视图上左右两方的线条
        mPaint.setColor(m_RuleDegResource);
        mPaint.setStrokeWidth(2);
        // The top and bottom borders share the ruler color. mPaint keeps this color and width
        // until the next frame recolors it.
        mCanvas.drawLine(0, 0, mViewWidth, 0, mPaint);


        // 视图下面左右两方的线条
        mCanvas.drawLine(0, mViewHeight, mViewWidth, mViewHeight, mPaint);

        mCanvas.save();
    }


}
