/*
 * Shows a lesson image at nearly screen width, sized to the source's aspect ratio and drawn with a
 * one-pixel outline, and reports taps to a registered callback. onSectionItemLayout reads only the
 * file's bounds first. From them it derives the view height and a power-of-two sample size,
 * decodes the reduced bitmap, and hands it to ImageUtil for the outline. When the bounds come back
 * with zero height, it shows an outline-only placeholder at the default size. Touches on the image
 * pass through a gesture detector first and fall back to any listener set on this view.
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

import com.syrarel.leitea.model.view.LessonImageItem;
import com.syrarel.leitea.util.ImageUtil;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StyleUtil;

public class CourseLearnPageImageItemView extends CourseLearnPageItemView {
	/**
	 * Receives the selection notice; while null, taps are ignored.
	 */
	private CourseLearnPageImageItemViewCallback mCourseLearnPageImageItemViewCallback;
	
	private ImageView mIconImageView;
	
	private int mIconImageViewItemWidth;
	private int mIconImageViewItemHeight;
	private int mIconImageViewItemOutlineWidth;
	
	private GestureDetector mGestureDetector;

	private OnTouchListener mGestureListener;
	/**
	 * Listener given through setOnTouchListener; the image's touch handler forwards to it the
	 * events the detector does not handle.
	 */
	private OnTouchListener mOnTouchListener;

	public void setCourseLearnPageImageItemViewCallback(
			CourseLearnPageImageItemViewCallback courseLearnPageImageItemViewCallback) {
		mCourseLearnPageImageItemViewCallback = courseLearnPageImageItemViewCallback;
	}

	/**
	 * Returning true from onSingleTapUp makes the detector report a handled event on the finishing
	 * touch of a single tap.
	 */
	class TapGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
	}

	public CourseLearnPageImageItemView(Context context) {
		super(context);
	}

	public CourseLearnPageImageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSectionItemLayout() {
		int screenWidth = MetrisUtil.screenWidthInPixels(mContext);
		// Example: on a 1080-pixel screen where 10 dip is 30 pixels, the width is 1080 - 60 =
		// 1020, and the default height is 1020 * 0.65 = 663.
		mIconImageViewItemWidth = screenWidth - MetrisUtil.dip2Pixel(mContext, 10) * 2;
		mIconImageViewItemHeight = (int) (mIconImageViewItemWidth * 0.65f);
		mIconImageViewItemOutlineWidth = 1;
		
		setOrientation(LinearLayout.VERTICAL);

		LessonImageItem lessonImageItem = (LessonImageItem) getLessonSectionItem();
		
		// 读取图片信息
		BitmapFactory.Options preOption = new BitmapFactory.Options();
		// Fills outWidth and outHeight without allocating pixels, so the sizes can be planned
		// before the real decode.
		preOption.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(lessonImageItem.getImage(), preOption);
		
		if(preOption.outHeight > 0) {
			// Height follows the source's aspect ratio: a 4000 x 3000 file gives 3000 / 4000 *
			// 1020 = 765.
			mIconImageViewItemHeight = (int) ((float)preOption.outHeight / (float)preOption.outWidth * mIconImageViewItemWidth);
		}
		
		// 创建图片view
		mIconImageView = new ImageView(mContext);

		LinearLayout.LayoutParams iconImageViewlayoutParam = new LinearLayout.LayoutParams(mIconImageViewItemWidth, mIconImageViewItemHeight);
		iconImageViewlayoutParam.setMargins(StyleUtil.getLearnPageMargin(), 0, StyleUtil.getLearnPageMargin(), 0);
		mIconImageView.setLayoutParams(iconImageViewlayoutParam);
		
		if(preOption.outHeight != 0) {
			// 加载并设置图片
			int option_outHeight = mIconImageViewItemHeight;
			int option_outWidth = preOption.outHeight;
			int inSampleSize = 1;
			// Doubles the sample size while half of the remaining source height still reaches the
			// target height. With 3000 and 765, the value goes from 3000 to 1500 (size 2), then
			// 750 stops the loop, so the decode is at half size.
			while (option_outWidth / 2 >= option_outHeight) {
				option_outWidth /= 2;
				inSampleSize *= 2;
			}

			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inSampleSize = inSampleSize;

			Bitmap bitmapTemp = BitmapFactory.decodeFile(lessonImageItem.getImage(), option);

			// The outlined bitmap's width is the target height times the source's aspect ratio,
			// 765 * 4000 / 3000 = 1020 in the example. The sampled bitmap is recycled right after,
			// since the view is given the outlined copy.
			Bitmap bitmap = ImageUtil.getOutlineBitmap(option_outHeight * preOption.outWidth / preOption.outHeight, mIconImageViewItemHeight, mIconImageViewItemOutlineWidth, 0xFFCECECE, bitmapTemp);
			bitmapTemp.recycle();
			
			mIconImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mIconImageView.setImageBitmap(bitmap);
			Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
			mIconImageView.startAnimation(animation);
		}
		else {
			// 加载占位图片
			Bitmap bitmap = ImageUtil.getOutlineBitmap(mIconImageViewItemWidth, mIconImageViewItemHeight, mIconImageViewItemOutlineWidth, 0xFFCECECE, null);
			mIconImageView.setImageBitmap(bitmap);
		}
		
		addView(mIconImageView);

		mGestureDetector = new GestureDetector(new TapGestureDetector());
		mGestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// True when the detector reports a handled event, such as the single tap; the
				// callback then fires and the event is consumed.
				if (mGestureDetector.onTouchEvent(event)) {
					if (mCourseLearnPageImageItemViewCallback != null) {
						mCourseLearnPageImageItemViewCallback
								.onCourseLearnPageImageSelected(CourseLearnPageImageItemView.this);
					}
					return true;
				}
				// Events the detector leaves unhandled go to the listener set on this view, if
				// any.
				if (mOnTouchListener != null) {
					return mOnTouchListener.onTouch(v, event);
				}

				return false;
			}
		};

		mIconImageView.setOnTouchListener(mGestureListener);
		
		// A click on the image reports the same selection as the tap path.
		mIconImageView.setOnClickListener(new OnClickListener(){
										
					@Override
					public void onClick(View arg0) {
						if (mCourseLearnPageImageItemViewCallback != null) {
							mCourseLearnPageImageItemViewCallback
									.onCourseLearnPageImageSelected(CourseLearnPageImageItemView.this);
						}
						
					}
		});
	}

	/**
	 * Keeps the listener so the image's touch handler can forward events to it, and also installs
	 * it on this layout itself.
	 */
	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		mOnTouchListener = l;
		super.setOnTouchListener(l);
	}

	public interface CourseLearnPageImageItemViewCallback {
		public void onCourseLearnPageImageSelected(
				CourseLearnPageImageItemView view);
	}
}
