// Stand-in for the QR scanner library's CaptureActivity (com.zxing.activity), which is not served.
// Own code, written from this app's only caller (AddDeviceActivity), decoding with the served
// zxing core. Instead of the camera it reads a picture file:
//   intent extra EXTRA_IMAGE_PATH ("image_path"): path of the picture to decode; without it, the
//   picture held up to the camera, named by the system property "scanner.picture" (the start's
//   setting; a camera's label ships in stubs/data/labels).
// On success it finishes with RESULT_OK and the decoded text in the extra "cameraid" (what
// AddDeviceActivity reads); without a path, or when no code is found, it finishes with
// RESULT_CANCELED and no data.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {
    public static final String EXTRA_IMAGE_PATH = "image_path";
    public static final String EXTRA_RESULT = "cameraid";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String path = getIntent().hasExtra(EXTRA_IMAGE_PATH) ? getIntent().getStringExtra(EXTRA_IMAGE_PATH) : System.getProperty("scanner.picture");
        String text = (path != null) ? decodeFile(path) : null;
        if (text != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT, text);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /** The text of the QR code in the picture, or null when the file has none or is no picture. */
    public static String decodeFile(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
