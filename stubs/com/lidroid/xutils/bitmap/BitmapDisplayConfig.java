/*
 * Stands in for xUtils 2.x com.lidroid.xutils.bitmap.BitmapDisplayConfig (xUtils is not served by any
 * registry), written from the app's calls: LEIApplication/BaseActivity.getBigPicDisplayConfig() build one
 * (show original, RGB_565, screen-size limit, fade-in animation) and give it to BitmapUtils.display and,
 * through its getters, to BitmapDecoder (VoteChooseActivity).
 * showOriginal: decode the whole picture, ignoring the size limit; bitmapMaxSize: the limit otherwise
 * (null = the screen size); bitmapConfig: the pixel format (default RGB_565); animation: started on the
 * image view when the picture is shown.
 */
package com.lidroid.xutils.bitmap;

import android.graphics.Bitmap;
import android.view.animation.Animation;

import com.lidroid.xutils.bitmap.core.BitmapSize;

public class BitmapDisplayConfig {

    private boolean showOriginal;
    private BitmapSize bitmapMaxSize;
    private Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;
    private Animation animation;

    public boolean isShowOriginal() {
        return showOriginal;
    }

    public void setShowOriginal(boolean showOriginal) {
        this.showOriginal = showOriginal;
    }

    public BitmapSize getBitmapMaxSize() {
        return bitmapMaxSize;
    }

    public void setBitmapMaxSize(BitmapSize bitmapMaxSize) {
        this.bitmapMaxSize = bitmapMaxSize;
    }

    public Bitmap.Config getBitmapConfig() {
        return bitmapConfig;
    }

    public void setBitmapConfig(Bitmap.Config bitmapConfig) {
        this.bitmapConfig = bitmapConfig;
    }

    public Animation getAnimation() {
        return animation;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }
}
