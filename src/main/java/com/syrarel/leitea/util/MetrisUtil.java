/*
 * Converts between dp and pixels using the display density, and reports the screen and status bar
 * sizes in pixels.
 */
package com.syrarel.leitea.util;

import android.content.Context;

public class MetrisUtil {

    public static int dip2Pixel(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 1.5, 7dp is 10.5
        // and becomes 11.
        return (int) (dip * density + 0.5f);
    }

    public static int pixel2Dip(Context context, float pixel) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (pixel / density + 0.5f);
    }

    public static int screenWidthInPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int screenHeightInPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 状态栏高度
     */
    public static int statusHeightInPixels(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform has no status_bar_height dimen resource.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
