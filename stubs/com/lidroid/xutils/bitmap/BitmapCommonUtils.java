/*
 * Stands in for xUtils 2.x com.lidroid.xutils.bitmap.BitmapCommonUtils (xUtils is not served by any
 * registry), written from the app's calls: getScreenSize(context), the size of the display in pixels
 * (LEIApplication and BaseActivity use it as the largest picture size).
 */
package com.lidroid.xutils.bitmap;

import android.content.Context;
import android.util.DisplayMetrics;

import com.lidroid.xutils.bitmap.core.BitmapSize;

public class BitmapCommonUtils {

    public static BitmapSize getScreenSize(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return new BitmapSize(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }
}
