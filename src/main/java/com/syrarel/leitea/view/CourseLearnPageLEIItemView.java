/*
 * Base for item views that show a preview image inside a fixed box of 200×160 dip, converted to
 * pixels in both constructors. processVideoImage decodes an image file with power-of-two
 * downsampling and records the size it should occupy within that box. It also records how much
 * vertical space is left over. Subclasses call it first and then read the getters, since the
 * Params values stay 0 until it has run. Layout is left to subclasses through the empty
 * onSectionItemLayout.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.syrarel.leitea.util.MetrisUtil;

public class CourseLearnPageLEIItemView extends CourseLearnPageItemView {

    private static final int VIDEO_IMAGE_VIEW_WIDTH_DIP = 200;
    private static final int VIDEO_IMAGE_VIEW_HEIGHT_DIP = 160;
    private int mVideoImageViewWidth;
    private int mVideoImageViewHeight;
    private int mVideoImageViewParamsWidth;
    private int mVideoImageViewParamsHeight;
    private int mVideoImageViewParamsAdjust;

    public CourseLearnPageLEIItemView(Context context) {
        super(context);
        mVideoImageViewWidth = MetrisUtil.dip2Pixel(mContext, VIDEO_IMAGE_VIEW_WIDTH_DIP);
        mVideoImageViewHeight = MetrisUtil.dip2Pixel(mContext, VIDEO_IMAGE_VIEW_HEIGHT_DIP);
    }

    public CourseLearnPageLEIItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mVideoImageViewWidth = MetrisUtil.dip2Pixel(mContext, VIDEO_IMAGE_VIEW_WIDTH_DIP);
        mVideoImageViewHeight = MetrisUtil.dip2Pixel(mContext, VIDEO_IMAGE_VIEW_HEIGHT_DIP);
    }

    protected void onSectionItemLayout() {

    }

    /**
     * Reads only the bounds first and compares aspect ratios. A wider image fills the box width
     * and leaves a vertical gap. A taller or equal one fills the height with no gap. Example with
     * a 400×320 px box (ratio 1.25) and a 1600×900 image (ratio 1.78): width 400, height 225,
     * adjust 95. The sample loop then goes 900→450 with scale 2, then 450→225 with scale 4, and
     * stops, so the image decodes at 400×225.
     */
    protected Bitmap processVideoImage(String imageFile) {
        BitmapFactory.Options preOption = new BitmapFactory.Options();
        preOption.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile, preOption);
        if (preOption.outHeight > 0) {
            int imageWidth = preOption.outWidth;
            int imageHeight = preOption.outHeight;
            float imageRatio = (float) imageWidth / imageHeight;
            float viewRatio = (float) mVideoImageViewWidth / mVideoImageViewHeight;
            if (imageRatio > viewRatio) {
                mVideoImageViewParamsWidth = mVideoImageViewWidth;
                mVideoImageViewParamsHeight = (int) (mVideoImageViewWidth / imageRatio);
                mVideoImageViewParamsAdjust = mVideoImageViewHeight - mVideoImageViewParamsHeight;
            } else {
                mVideoImageViewParamsWidth = (int) (mVideoImageViewHeight * imageRatio);
                mVideoImageViewParamsHeight = mVideoImageViewHeight;
                mVideoImageViewParamsAdjust = 0;
            }
            int heightExpected = mVideoImageViewParamsHeight;
            int heightActual = preOption.outHeight;
            int scale = 1;
            // Picks the largest power-of-two sample size whose decoded height still reaches the
            // target height, so the image is never decoded smaller than it will be shown.
            while (heightActual / 2 >= heightExpected) {
                heightActual /= 2;
                scale *= 2;
            }
            BitmapFactory.Options postOption = new BitmapFactory.Options();
            postOption.inSampleSize = scale;
            return BitmapFactory.decodeFile(imageFile, postOption);
        } else {
            mVideoImageViewParamsWidth = mVideoImageViewWidth;
            mVideoImageViewParamsHeight = mVideoImageViewHeight;
            mVideoImageViewParamsAdjust = 0;
            return null;
        }
    }

    protected int getVideoImageViewWidth() {
        return mVideoImageViewWidth;
    }

    protected int getVideoImageViewHeight() {
        return mVideoImageViewHeight;
    }

    protected int getVideoImageViewParamsWidth() {
        return mVideoImageViewParamsWidth;
    }

    protected int getVideoImageViewParamsHeight() {
        return mVideoImageViewParamsHeight;
    }

    protected int getVideoImageViewParamsAdjust() {
        return mVideoImageViewParamsAdjust;
    }
}
