/*
 * Shows the lesson item's single image across the screen width minus 10dip on each side. Its
 * height follows the image's aspect ratio, or 0.65 of the width when the bounds cannot be read.
 * The image is decoded with power-of-two downsampling, drawn inside a 1px grey outline by
 * ImageUtil and faded in. A bare outline is used as a placeholder when no bounds are available. A
 * single tap on the image reports selection through the callback. Other touches go to whatever
 * listener was passed to the overridden setOnTouchListener.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syrarel.leitea.model.view.LessonLEIPlainImageItem;
import com.syrarel.leitea.util.ImageUtil;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StyleUtil;

public class CourseLearnPageLEIPlainImageItemView extends CourseLearnPageItemView {

    public interface CourseLearnPageLEIPlainImageItemViewCallback {

        void onCourseLearnPageImageSelected(CourseLearnPageLEIPlainImageItemView itemView);
    }

    private CourseLearnPageLEIPlainImageItemViewCallback mCourseLearnPageImageItemViewCallback;
    private ImageView mIconImageView;
    private int mIconImageViewItemWidth;
    private int mIconImageViewItemHeight;
    private int mIconImageViewItemOutlineWidth;
    private GestureDetector mGestureDetector;
    private OnTouchListener mGestureListener;
    private OnTouchListener mOnTouchListener;

    public CourseLearnPageLEIPlainImageItemView(Context context) {
        super(context);
    }

    public CourseLearnPageLEIPlainImageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onSectionItemLayout() {
        int screenWidth = MetrisUtil.screenWidthInPixels(mContext);
        // For example, on a 1080px screen where 10dip is 30px, the width is 1020 and the default
        // height is 663.
        mIconImageViewItemWidth = screenWidth - MetrisUtil.dip2Pixel(mContext, 10) * 2;
        mIconImageViewItemHeight = (int) (mIconImageViewItemWidth * 0.65f);
        mIconImageViewItemOutlineWidth = 1;
        setOrientation(LinearLayout.VERTICAL);
        LessonLEIPlainImageItem lessonLEIPlainImageItem = (LessonLEIPlainImageItem) getLessonSectionItem();
        BitmapFactory.Options preOption = new BitmapFactory.Options();
        preOption.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(lessonLEIPlainImageItem.getImage(), preOption);
        // Replaces the 0.65 default with the real aspect ratio. A 1200×800 image gives a ratio of
        // 0.667, so a 1020px width yields a height of 680.
        if (preOption.outHeight > 0) {
            float ratio = preOption.outHeight;
            ratio /= preOption.outWidth;
            mIconImageViewItemHeight = (int) (ratio * mIconImageViewItemWidth);
        }
        mIconImageView = new ImageView(mContext);
        LinearLayout.LayoutParams iconImageViewlayoutParam = new LinearLayout.LayoutParams(mIconImageViewItemWidth, mIconImageViewItemHeight);
        iconImageViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
        mIconImageView.setLayoutParams(iconImageViewlayoutParam);
        if (preOption.outHeight != 0) {
            int heightExpected = mIconImageViewItemHeight;
            int heightActual = preOption.outHeight;
            int scale = 1;
            // Halves while the result still reaches the target height. For 800px shown at 680, 400
            // would fall short, so the scale stays at 1.
            while (heightActual / 2 >= heightExpected) {
                heightActual /= 2;
                scale *= 2;
            }
            BitmapFactory.Options postOption = new BitmapFactory.Options();
            postOption.inSampleSize = scale;
            Bitmap decodedBitmap = BitmapFactory.decodeFile(lessonLEIPlainImageItem.getImage(), postOption);
            // Source width scaled to the target height, which keeps the outline box at the image's
            // proportions: 1200 × 680 / 800 = 1020.
            int widthExpected = preOption.outWidth * heightExpected / preOption.outHeight;
            Bitmap outlineBitmap = ImageUtil.getOutlineBitmap(widthExpected, heightExpected, mIconImageViewItemOutlineWidth, 0xffcecece, decodedBitmap);
            // The decoded bitmap is recycled after getOutlineBitmap returns. Only the outlined
            // result is set on the view.
            if (decodedBitmap != null) {
                decodedBitmap.recycle();
            }
            mIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mIconImageView.setImageBitmap(outlineBitmap);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
            mIconImageView.startAnimation(fadeInAnimation);
        } else {
            Bitmap placeholderBitmap = ImageUtil.getOutlineBitmap(mIconImageViewItemWidth, mIconImageViewItemHeight, mIconImageViewItemOutlineWidth, 0xffcecece, null);
            mIconImageView.setImageBitmap(placeholderBitmap);
        }
        addView(mIconImageView);
        // The detector recognises only a completed single tap (see TapGestureDetector), so
        // onTouchEvent returns true on that tap's release.
        mGestureDetector = new GestureDetector(new TapGestureDetector());
        // A recognised tap is consumed and reported as a selection. Every other event is handed to
        // the externally set listener, and returns false when there is none.
        mGestureListener = new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                boolean result;
                if (mGestureDetector.onTouchEvent(event)) {
                    if (mCourseLearnPageImageItemViewCallback != null) {
                        mCourseLearnPageImageItemViewCallback.onCourseLearnPageImageSelected(CourseLearnPageLEIPlainImageItemView.this);
                    }
                    result = true;
                } else {
                    if (mOnTouchListener != null) {
                        result = mOnTouchListener.onTouch(view, event);
                    } else {
                        result = false;
                    }
                }
                return result;
            }
        };
        mIconImageView.setOnTouchListener(mGestureListener);
        // The click path reports selection through the same callback as the tap path.
        mIconImageView.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                if (mCourseLearnPageImageItemViewCallback != null) {
                    mCourseLearnPageImageItemViewCallback.onCourseLearnPageImageSelected(CourseLearnPageLEIPlainImageItemView.this);
                }
            }
        });
    }

    public void setCourseLearnPageLEIPlainImageItemViewCallback(CourseLearnPageLEIPlainImageItemViewCallback callback) {
        mCourseLearnPageImageItemViewCallback = callback;
    }

    /**
     * Keeps the listener so touches on the image that are not taps can be forwarded to it. It also
     * installs the listener on this view itself.
     */
    public void setOnTouchListener(OnTouchListener listener) {
        mOnTouchListener = listener;
        super.setOnTouchListener(listener);
    }

    /**
     * Overrides only onSingleTapUp to return true. The other gestures keep
     * SimpleOnGestureListener's defaults, which return false.
     */
    class TapGestureDetector extends GestureDetector.SimpleOnGestureListener {

        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }
    }
}
