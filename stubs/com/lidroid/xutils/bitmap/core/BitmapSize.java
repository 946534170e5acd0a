/*
 * Stands in for xUtils 2.x com.lidroid.xutils.bitmap.core.BitmapSize (xUtils is not served by any registry),
 * written from the app's calls: the largest size a picture is decoded at, from
 * BitmapCommonUtils.getScreenSize and BitmapDisplayConfig.get/setBitmapMaxSize (LEIApplication, BaseActivity,
 * VoteChooseActivity).
 */
package com.lidroid.xutils.bitmap.core;

public class BitmapSize {

    private final int width;
    private final int height;

    public BitmapSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
