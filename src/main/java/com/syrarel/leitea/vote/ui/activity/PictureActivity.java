/*
 * Shows a single image full screen for preview. onCreate inflates the layout, findView binds the
 * title bar and image view, and initData loads the URL from the picUrl extra with Glide and
 * attaches a PhotoViewAttacher so the image can be zoomed. The back button finishes the activity,
 * and onDestroy releases the attacher.
 */
package com.syrarel.leitea.vote.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PictureActivity extends BaseActivity {
    private ImageButton back_view;
    private TextView title;
    private ImageView photoView;
    private PhotoViewAttacher photoViewAttacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        findView();
        // initData uses title and photoView, so it must run after findView.
        initData();
    }

    @Override
    protected void findView() {
        back_view = (ImageButton) findViewById(R.id.ib_leftview);
        back_view.setImageResource(R.drawable.public_title_backview);
        title = (TextView) findViewById(R.id.tv_midtext);
        photoView = (ImageView) findViewById(R.id.img);
        back_view.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        title.setText( "图片预览");
        String picUrl = getIntent().getStringExtra("picUrl");
        Glide.with(this)
                .load(picUrl)
                .crossFade()
                .into(photoView);

         // Created in initData, which onCreate always runs, so onDestroy can rely on it being
         // non-null.
         photoViewAttacher = new PhotoViewAttacher(photoView);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ib_leftview:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        photoViewAttacher.cleanup();
    }
}
