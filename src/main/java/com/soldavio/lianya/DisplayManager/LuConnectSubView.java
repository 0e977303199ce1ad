/*
 * Custom view that paints one display tile. It fills a background and then, depending on
 * isPlayback and connectSate, draws a centered icon, centered wrapped tip text, or the preview
 * bitmap stretched over the whole view. setConnectSate and updatePreviewByPath store new data and
 * call invalidate, so the next onDraw repaints with it. The add icon is loaded in init, and the
 * playback arrows are loaded on the first playback draw.
 */
package com.soldavio.lianya.DisplayManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.soldavio.lianya.R;

import java.io.File;

import object.p2pipcam.utils.LuLog;

public class LuConnectSubView extends View {
    private static final String TAG = "LuConnectSubView";
    Context m_context = null;
    private Paint mPaint;
    private Canvas mCanvas;
    Bitmap previewBitmap = null;
    Bitmap addBitmap = null;
    Bitmap forwardBitmap = null;
    Bitmap backwardBitmap = null;

    /**
     * The starting state 4 means that, in live mode, the tile shows the add icon when
     * enableAddChannel is set.
     */
    int connectSate = 4;
    public String tipText;

    public boolean enableAddChannel = true;

    public LuConnectSubView(Context context) {
        super(context);
        init(context);
    }

    public LuConnectSubView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    void init(Context context) {
        m_context = context;
        addBitmap = LuBitmapUtils.getBitmapResources(m_context, R.mipmap.sensor_add);
        // These font bounds are read once; drawCenterMultiText scales its text size and clamps it
        // between fontSize11 and fontSize15.
        fontSize11 = m_context.getResources().getDimension(R.dimen.general_detail_text_font_12);
        fontSize14 = m_context.getResources().getDimension(R.dimen.general_detail_text_font_14);
        fontSize15 = m_context.getResources().getDimension(R.dimen.general_detail_text_font_15);
    }

    /**
     * Field initialisers run before the constructor body calls init, so these zeros do not
     * overwrite the values init assigns.
     */
    float fontSize15 = 0.0f;
    float fontSize14 = 0.0f;
    float fontSize11 = 0.0f;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        this.mCanvas = canvas;
        // The paint is created once and reused; its color is set again on every draw.
        if (null == this.mPaint) {
            this.mPaint = new Paint();
            this.mPaint.setStrokeWidth(5);
        }

        if (this.isPlayback)
        {
            LuLog.d(TAG, "this.connectSate = " + this.connectSate);
            int state = this.connectSate;
            // In playback mode, states 1 and 2 get a clear background behind the arrow icons,
            // states 4 and 5 the display color, and any other state clear.
            if ((( state == 1 ) || ( state == 2 ) ))
            {
                this.mPaint.setColor( ContextCompat.getColor(m_context ,R.color.clearColor)  );
            }
            else if ((( state == 4 ) || ( state == 5 ) ))
            {
                this.mPaint.setColor( ContextCompat.getColor(m_context ,R.color.liveview_display_color)  );
            }
            else
            {
                this.mPaint.setColor( ContextCompat.getColor(m_context ,R.color.clearColor) );
            }
        }
        else
        {

            LuLog.d(TAG, "222this.connectSate = " + this.connectSate);
            // In live mode the background always uses the display color.
            this.mPaint.setColor( ContextCompat.getColor(m_context ,R.color.liveview_display_color)  );
        }

        int width = this.getWidth();
        int height = this.getHeight();
        RectF rectF = new RectF();
        rectF.left = 0;
        rectF.top = 0;
        rectF.right = width;
        rectF.bottom = height;
        this.mCanvas.drawRect(rectF, this.mPaint);

        if (this.isPlayback)
        {
            if (forwardBitmap == null)
            {
                forwardBitmap = LuBitmapUtils.getBitmapResources(this.m_context ,R.mipmap.playback_forward);
            }

            if (backwardBitmap == null)
            {
                backwardBitmap = LuBitmapUtils.getBitmapResources(this.m_context ,R.mipmap.playback_back);
            }

            int state = this.connectSate;
            // In playback mode, 1 draws the forward icon, 2 the backward icon, and 3 to 5 the tip
            // text if one is set; other states draw only the background.
            if (state == 1)
            {
                this.drawBitmap(canvas, forwardBitmap, true);
            }
            else if (state == 2)
            {
                this.drawBitmap(canvas, backwardBitmap, true);
            }
            else if ((( state == 3 ) || ( state == 4 ) || ( state == 5 )))
            {
                if (this.tipText != null)
                {
                    this.drawCenterMultiText(canvas, this.tipText);
                }
            }
        }
        else
        {
            int state = this.connectSate;
            // In live mode, 4 draws the add icon when enabled and 5 or 6 draw the tip text. Any
            // other state draws the preview stretched to the view if one is loaded.
            if (state == 4)
            {
                if (this.enableAddChannel)
                {
                    this.drawBitmap(canvas, this.addBitmap, true);
                }
            }
            else if ((( state == 5 ) || ( state == 6 )))
            {
                if (this.tipText != null)
                {
                    this.drawCenterMultiText(canvas, this.tipText);
                }
            }
            else
            {
                if (this.previewBitmap != null)
                {
                    this.drawBitmap(canvas, this.previewBitmap, false);
                }
            }
        }
        canvas.save();
    }

    void drawBitmap(Canvas canvas, Bitmap bitmap, boolean isCenter) {
        Rect msrcRect = new Rect();
        msrcRect.left = 0;
        msrcRect.right = bitmap.getWidth();
        msrcRect.top = 0;
        msrcRect.bottom = bitmap.getHeight();

        RectF mdestRect = new RectF();
        if (isCenter) {
            // The bitmap is drawn at its own size, not scaled: for example, a view 300 wide with a
            // 100-wide bitmap gives left = 100.
            mdestRect.left = (getWidth() - bitmap.getWidth()) / 2f;
            mdestRect.top = (getHeight() - bitmap.getHeight()) / 2f;
            mdestRect.right = mdestRect.left + bitmap.getWidth();
            mdestRect.bottom = mdestRect.top + bitmap.getHeight();
        } else {
            mdestRect.left = 0;
            mdestRect.top = 0;
            mdestRect.right = getWidth();
            mdestRect.bottom = getHeight();
        }

        // Drawing the bitmap resets the paint color to the display color, replacing the background
        // color chosen earlier in onDraw.
        this.mPaint.setColor( ContextCompat.getColor(m_context ,R.color.liveview_display_color)  );
        canvas.drawBitmap(bitmap, msrcRect, mdestRect, this.mPaint);
    }

    private void drawCenterMultiText(Canvas canvas, String content) {
        // 画一段居中文字
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        // The size is scaled by view width relative to 1080. For example, a width of 540 gives
        // half of fontSize14, which is then clamped into the bounds read in init.
        float fontSize = (this.fontSize14 * this.getWidth()) / 1080.0f;
        if (fontSize > this.fontSize15) {
            fontSize = this.fontSize15;
        }
        else if (fontSize < this.fontSize11) {
            fontSize = this.fontSize11;
        }
        textPaint.setTextSize(fontSize);    //文字大小
        // The text wraps at a fixed width of 300 pixels, centered line by line, with normal line
        // spacing.
        StaticLayout layout = new StaticLayout(
                content,
                textPaint,
                300,
                Layout.Alignment.ALIGN_CENTER,
                1.0F,
                0.0F,
                false);

        //平移到该位置
        canvas.save();
        // Moves the origin so the text block sits in the middle of the view; the restore that
        // follows keeps this shift from affecting later drawing.
        canvas.translate((getWidth() - layout.getWidth()) / 2, (getHeight() - layout.getHeight()) / 2);
        layout.draw(canvas);
        canvas.restore();

    }

    public void updatePreviewByPath(String path)
    {
        // A missing file clears the preview, so live states that show a preview then draw only the
        // background.
        File file = new File(path);
        if (file.exists())
        {
            this.previewBitmap = LuBitmapUtils.getBitmapPath(path);
        }
        else
        {
            this.previewBitmap = null;
        }
        this.invalidate();
    }

    /**
     * Switches which meaning onDraw gives to connectSate: playback icons and tips versus live add
     * icon, tips and preview.
     */
    public boolean isPlayback = false;

    public void setConnectSate(int connectSate)
    {
        this.connectSate = connectSate;
        this.invalidate();
    }

}
