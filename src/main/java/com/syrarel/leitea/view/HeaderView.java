/*
 * Inflates a small header with a title and an image that finishes the hosting Activity when
 * tapped. The Context passed at construction must therefore be an Activity.
 */
package com.syrarel.leitea.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.util.ViewUtil;

public class HeaderView extends RelativeLayout {

	private Context ctx;

	private ImageView mHeaderImg;
	private TextView mTitleView;

	public HeaderView(Context context) {
		super(context);

		ctx = context;

		init();
	}

	public HeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);

		ctx = context;

		init();
	}

	private void init() {
		ViewUtil.inflate(ctx, this, R.layout.tea_header_layout);

		mHeaderImg = (ImageView) findViewById(R.id.header_img);
		mTitleView = (TextView) findViewById(R.id.header_title_textview);

		mHeaderImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((Activity) ctx).finish();
			}
		});
	}

	public void setTiltle(String title) {
		// A null or empty title hides the text view. A later non-empty title updates the text but
		// does not change its visibility.
		if (title == null || title.equals(""))
			mTitleView.setVisibility(View.INVISIBLE);
		else
			mTitleView.setText(title);
	}
}
