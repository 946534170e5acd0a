/*
 * Shows a lesson video as one full-width image button whose background is the cover image with a
 * 1-pixel grey outline and a play icon on top. The cover file is read once for its bounds only,
 * then decoded at a power-of-two sample size picked from its height. If no height can be read, an
 * empty outline the size of the button is used instead. Clicks are not sent to the usual layout
 * listener; they are passed, with this view as source, to the listener stored by
 * setOnClickListener.
 */
package com.syrarel.leitea.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.syrarel.leitea.R;
import com.syrarel.leitea.model.view.LessonVideoItem;
import com.syrarel.leitea.util.ImageUtil;
import com.syrarel.leitea.util.MetrisUtil;
import com.syrarel.leitea.util.StyleUtil;

public class CourseLearnPageVideoItemView extends CourseLearnPageItemView {

	private Context mContext;

	private int mVideoImageViewItemWidth;
	private int mVideoImageViewItemHeight;
	private int mVideoImageViewItemOutlineWidth;

	private View.OnClickListener mOnClickListener;

	public CourseLearnPageVideoItemView(Context context) {
		super(context);

		mContext = context;
	}

	public CourseLearnPageVideoItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
	}

	@Override
	public void onSectionItemLayout() {
		mVideoImageViewItemWidth = MetrisUtil.screenWidthInPixels(mContext);
		// The button is as wide as the screen, in pixels, with a height of 0.65 times that width.
		// For example, a 1080-pixel screen gives a 702-pixel height.
		mVideoImageViewItemHeight = (int) (mVideoImageViewItemWidth * 0.65f);
		mVideoImageViewItemOutlineWidth = 1;

		this.setOrientation(LinearLayout.VERTICAL);

		LessonVideoItem lessonVideoItem = (LessonVideoItem) this.getLessonSectionItem();

		BitmapFactory.Options preOption = new BitmapFactory.Options();
		// This first decode only fills in outWidth and outHeight without allocating pixels. An
		// outHeight of 0 means the cover could not be read, which chooses the outline-only branch.
		preOption.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(lessonVideoItem.getCover(), preOption);

		Bitmap backgroundBitmap;

		if (preOption.outHeight != 0) {

			int heightExpected = MetrisUtil.dip2Pixel(mContext, mVideoImageViewItemHeight);
			int heightActual = preOption.outHeight;

			int scale = 1;

			// Doubles the sample size while half the remaining height still reaches the target.
			// For example, with a target of 700 and a cover 3000 high: 1500 gives 2, 750 gives 4,
			// and 375 stops the loop, so the image is decoded at one quarter size.
			while (heightActual / 2 >= heightExpected) {

				heightActual /= 2;
				scale *= 2;
			}

			BitmapFactory.Options postOption = new BitmapFactory.Options();
			postOption.inSampleSize = scale;

			Bitmap bitmap = BitmapFactory.decodeFile(lessonVideoItem.getCover(), postOption);
			backgroundBitmap = ImageUtil.getOutlineBitmap(bitmap.getWidth(), bitmap.getHeight(), mVideoImageViewItemOutlineWidth, 0xffcecece, bitmap);

			// The decoded cover is freed as soon as ImageUtil.getOutlineBitmap has been called
			// with it.
			bitmap.recycle();
		} else {

			backgroundBitmap = ImageUtil.getOutlineBitmap(mVideoImageViewItemWidth, mVideoImageViewItemHeight, mVideoImageViewItemOutlineWidth, 0xffcecece, null);
		}

		ImageButton videoImageButton = new ImageButton(mContext);

		LinearLayout.LayoutParams videoImageButtonLayoutParam = new LinearLayout.LayoutParams(mVideoImageViewItemWidth, mVideoImageViewItemHeight);
		videoImageButtonLayoutParam.setMargins(StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing(), StyleUtil.getLearnPageMargin(), StyleUtil.getLearnPageSpacing());
		videoImageButtonLayoutParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

		videoImageButton.setLayoutParams(videoImageButtonLayoutParam);
		videoImageButton.setImageResource(R.drawable.course_learn_video_play);
		videoImageButton.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));

		this.addView(videoImageButton);

		videoImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mOnClickListener != null) {

					mOnClickListener.onClick(CourseLearnPageVideoItemView.this);
				}
			}
		});
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {

		mOnClickListener = listener;
	}
}
