/*
 * Lists the media files attached to a question, one row per file name. setData stores the names
 * and sets QuestionsListAdapter, whose getView uses MediaFile to pick the row widget by file type.
 * Images load through Glide and open a full-screen popup when tapped. Audio gets a PlayAudio bound
 * to its play button, progress bar and time label, and video goes to a VideoRelative. Glide and
 * the popup both use the activity LEIApplication reported as last when this view was constructed.
 */
package com.syrarel.leitea.classtest.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.model.QuestionListBean;
import com.syrarel.leitea.classtest.ui.audio.PlayAudio;
import com.syrarel.leitea.classtest.ui.utils.MediaFile;
import com.syrarel.leitea.classtest.ui.video.VideoRelative;

import java.util.ArrayList;
import java.util.List;

/**
 * 题目素材列表
 */
public class ClassTestQuestionsList extends ListView {

    private Context context;
    private List<QuestionListBean.QuestionsEntity.SubQuestionsEntity.OptionsEntity> optionsEntityList;
    /**
     * Names of the media files; each is joined to a fixed base address when loaded.
     */
    private List<String> links = new ArrayList<String>();
    private PopupWindow popupWindow;
    /**
     * Read once during construction, not when setData or a click runs; the popup anchors on this
     * activity's classtest_rela view.
     */
    private Activity mActivity = LEIApplication.getInstance().getLastActivity();

    public ClassTestQuestionsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClassTestQuestionsList(Context context) {
        super(context);
    }

    /**
     * The passed list becomes the adapter's data and is read on every getCount and getView.
     */
    public void setData(Context context, List<String> links) {
        this.context = context;
        this.links = links;
        creatViews();
    }

    private void creatViews() {
        this.setAdapter(new QuestionsListAdapter());
    }

    /**
     * 显示图片弹窗
     */
    public void showPopupWindow(String content) {
        // Loads the tapped image through the application's bitmap utility, showing a loading
        // drawable until it arrives.
        View view = LayoutInflater.from(context).inflate(R.layout.activity_vote_image, null);
        ImageView info = (ImageView) view.findViewById(R.id.vote_image_info);
        LEIApplication.getBitmapUtils().configDefaultLoadingImage(R.drawable.remind_imag_load)
                .display(info, "http://media.example/" + content);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // 实例化PopupWindow
        popupWindow = new PopupWindow(view, windowManager.getDefaultDisplay().getWidth(), windowManager.getDefaultDisplay().getHeight());
        // 设置PopupWindow的动画效果
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        // 显示popupWindow
        popupWindow.showAtLocation((View) mActivity.findViewById(R.id.classtest_rela), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // A tap anywhere on the popup content closes it. Each call creates a new popup and
        // overwrites the field.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * 素材listview
     */
    class QuestionsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return links.size();
        }

        @Override
        public Object getItem(int position) {
            return links.get(position);
        }

        @Override
        public long getItemId(int position) {
            return links.size();
        }

        @Override
        public View getView(final int position, View converView, ViewGroup parent) {
            // Final so the image click listener can capture it.
            final String fileName = links.get(position);
            ViewHolder holder;
            // Each row is inflated and its child views looked up once, then reused through the
            // holder stored as the tag.
            if (converView == null) {
                converView = LayoutInflater.from(context).inflate(R.layout.classtest_test_question_item, null);
                holder = new ViewHolder();
                holder.rela = (RelativeLayout) converView.findViewById(R.id.test_audio);
                holder.test_image = (ImageView) converView.findViewById(R.id.test_image);
                holder.test_image_rela = (RelativeLayout) converView.findViewById(R.id.test_image_rela);
                holder.test_music_progress = (SeekBar) converView.findViewById(R.id.test_music_progress);
                holder.test_audio_time = (TextView) converView.findViewById(R.id.test_audio_time);
                holder.test_audio_play = (ImageView) converView.findViewById(R.id.test_audio_play);
                holder.test_content_rela = (RelativeLayout) converView.findViewById(R.id.test_content_rela);
                holder.test_video = (VideoRelative) converView.findViewById(R.id.test_video);
                converView.setTag(holder);
            } else {
                holder = (ViewHolder) converView.getTag();
            }
            // All three media widgets are hidden first because a recycled row may still show the
            // widget for its previous file. A name that matches no known type shows none of them.
            holder.test_image_rela.setVisibility(View.GONE);
            holder.rela.setVisibility(View.GONE);
            holder.test_video.setVisibility(View.GONE);
            // Checked in the order image, audio, video, so a name is shown as the first type it
            // matches.
            if (MediaFile.isImageFileType(fileName)) {
                holder.test_image_rela.setVisibility(View.VISIBLE);
                Glide.with(mActivity).load("http://media.example/" + fileName)
                        .dontAnimate()
                        .centerCrop()
                        .placeholder(R.drawable.remind_imag_load)
                        .into(holder.test_image);
                holder.test_image_rela.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPopupWindow(fileName);
                    }
                });
            } else if (MediaFile.isAudioFileType(fileName)) {
                holder.rela.setVisibility(View.VISIBLE);
                // A new PlayAudio is created every time this row is bound.
                new PlayAudio(holder.test_audio_play, fileName, holder.test_music_progress, holder.test_audio_time);
            } else if (MediaFile.isVideoFileType(fileName)) {
                holder.test_video.setVisibility(View.VISIBLE);
                holder.test_video.setData(fileName, context);
            }
            return converView;
        }

        /**
         * Caches the row's child views so recycled rows skip findViewById.
         */
        class ViewHolder {
            /**
             * 声音
             **/
            RelativeLayout rela;
            /**
             * 图片内容
             **/
            ImageView test_image;
            RelativeLayout test_image_rela;
            /**
             * 进度
             **/
            SeekBar test_music_progress;
            /**
             * 时长
             **/
            TextView test_audio_time;
            /**
             * 暂停播放按钮
             **/
            ImageView test_audio_play;
            VideoRelative test_video;
            /**
             * 文本内容
             **/
            RelativeLayout test_content_rela;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is the largest a MeasureSpec can hold, since its mode takes the top two bits.
        // With AT_MOST, the list measures all rows, so it can sit inside a scrolling parent
        // without scrolling itself.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
