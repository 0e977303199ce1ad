/*
 * Shows a device id taken from the launching intent as a QR code and as text, lets the user copy
 * the id to the clipboard, and shares a JPEG snapshot of the screen content. onCreate reads the id
 * and derives a cache file path from it before building the views. willEnterEditMode captures
 * content_layout into that file only when it does not exist yet, then shares it. createQRCode is
 * static and depends on no activity state.
 */
package com.soldavio.lianya.Setting;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;

import object.p2pipcam.customComponent.LuActionBar;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

public class LuShareQRCodeActivity extends LuBasicActivity {


    /**
     * Built in onCreate as cache directory plus device id plus ".jpg", so the same id always maps
     * to the same file and a snapshot, once written, is reused by later shares.
     */
    public String mQRCodePath = null;


    /**
     * Fully opaque ARGB colors for set and unset QR modules.
     */
    private final static  int BLACK = 0xff000000;
    private final static  int WHITE = 0xFFFFFFFF;

    private String devid = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_qrcode);

        applayCustomActionBar(getString(R.string.global_share));
        ((LuActionBar)mActionBar).setNormalRightBtnSrc(R.mipmap.tool_share);

        LuUtil.translucentStatusBar(LuShareQRCodeActivity.this, true);

        // If the extra is missing, devid is null, the path ends in "null.jpg", and createQRCode
        // throws a NullPointerException that setupSubviews catches.
        devid = getIntent().getStringExtra("cameraid");
        mQRCodePath = LuUtil.getCachePath() + devid + ".jpg";

        setupSubviews();
    }

    @Override
    public void setupSubviews(){
        super.setupSubviews();

        Bitmap qrcode = null;
        try {
            // Any failure while encoding is caught here, leaving qrcode null so the image view
            // shows nothing while the id text and copy button still work.
            qrcode = createQRCode(devid, 800);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageView ivQRCode = findViewById(R.id.iv_qrcode);
        ivQRCode.setImageBitmap(qrcode);

        TextView distribute = findViewById(R.id.tv_devid);
        distribute.setText(devid);


        findViewById(R.id.tv_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager  clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Creates a new text clip to put on the clipboard
                ClipData clip = ClipData.newPlainText("Label", devid);
                // Set the clipboard's primary clip.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                }
                // The confirmation is shown even when no clipboard service was returned.
                showMessage(m_context, R.string.global_copy_ok);
            }
        });


    }


    /**
     * 生成二维码
     */
    public static Bitmap createQRCode(String content, int qrcode_wh) throws WriterException {

        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();

        // 内容所使用编码
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

        // Quiet zone of one module around the code.
        hints.put(EncodeHintType.MARGIN, 1);

        String key;
        //字符转换
        try {
            // Re-decodes the UTF-8 bytes as ISO-8859-1 so each byte becomes one char in the range
            // 0 to 255; for example "é" becomes two chars.
            key = new String(content.getBytes("UTF-8"), "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        BitMatrix matrix = new MultiFormatWriter().encode(key, BarcodeFormat.QR_CODE, qrcode_wh, qrcode_wh, hints);
        // Dimensions are read back from the matrix instead of assuming they equal qrcode_wh.
        int width = matrix.getWidth();
        int height = matrix.getHeight();

        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (matrix.get(x, y)) {
                    // Row-major index; with width 800, module (x=3, y=2) lands at 2*800+3 = 1603.
                    pixels[y * width + x] = BLACK;
                } else {
                    pixels[y * width + x] = WHITE;
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }

    @Override
    public void willEnterEditMode(boolean isEditing){

        LuLog.d(TAG, "qrcodr tmp path: " + mQRCodePath);

        File file = new File(mQRCodePath);
        // Capture happens only when no cached file exists, with the action bar hidden during the
        // capture and restored afterwards.
        if(!file.exists()){
            hideActionBar(true);

            View content = findViewById(R.id.content_layout);

            viewShot(content, mQRCodePath);

            hideActionBar(false);
        }
        // Checked again because the capture can fail, through a null view or an IO error that
        // deletes the file, and then nothing is shared.
        if (!file.exists()) {
            return;
        }

        ArrayList<String> paths = new ArrayList<>();
        paths.add(mQRCodePath);
        LuUtil.shareImages(m_context, paths, "share");

    }

    /**
     * 截取指定view
     *
     * @param view 指定view
     */
    public void viewShot(View view,  String path) {
        if (view == null) {
            LuLog.d(TAG, "view is null");
            return;
        }
        LuLog.d(TAG, "viewShot");

        // The bitmap takes the view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        int i = ContextCompat.getColor(m_context, R.color.black);
        // Pre-filling with black makes transparent parts of the view come out black, since JPEG
        // keeps no alpha.
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                bitmap.setPixel(x, y, i);
            }
        }
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        try {

            compressAndGenImage(bitmap, path);

            LuLog.d(TAG, "--->截图保存地址：" + path);
        } catch (IOException e) {
            e.printStackTrace();
            // Removes a partly written file so the existence check in willEnterEditMode retries
            // the capture next time.
            new File(path).delete();
        }
    }

    /**
     * 压缩并生成图片
     *
     * @param bitmap    bitmap对象
     * @param imagePath 生成图片路径
     * @throws IOException IO异常
     */
    public void compressAndGenImage(Bitmap bitmap, String imagePath) throws IOException {
        int quality = 70;
        // The whole JPEG is encoded into memory first so its size can be logged, then written to
        // the file in one call.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        FileOutputStream os = new FileOutputStream(imagePath);
        os.write(baos.toByteArray());
        LuLog.d(TAG, "compressAndGenImage--->文件大小：" + baos.size() + "，压缩比例：" + quality);
        os.flush();
        os.close();
    }

}
