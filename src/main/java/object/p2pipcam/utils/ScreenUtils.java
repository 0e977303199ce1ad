package object.p2pipcam.utils;

import android.content.Context;

/**
 * Screen size in pixels for the context's current configuration, so width and height swap with
 * orientation.
 */
public class ScreenUtils {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
