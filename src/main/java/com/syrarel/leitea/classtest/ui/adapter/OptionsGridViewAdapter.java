/*
 * Shows a question's answer options in a grid, one cell per option, labelled A, B, C and so on by
 * position. Each cell's media is either a video, for links ending in ".mp4", or an image loaded
 * from the link. The label's background and text color come from one of two modes. When the
 * current selection list is empty, the cell shows review colors from the submitted and correct
 * answer lists given to showAnswer. Otherwise selected letters are shown in a highlight style.
 * Both showAnswer and changeSelected store their lists and call notifyDataSetChanged, so every
 * visible cell is rebound.
 */
package com.syrarel.leitea.classtest.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.classtest.ui.video.VideoRelative;
import com.syrarel.leitea.classtest.ui.view.ClassTestGridView;

import java.util.ArrayList;
import java.util.List;

public class OptionsGridViewAdapter extends BaseAdapter {
    private Context context;
    private List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity> list;

    private boolean submitAnswer;
    private boolean correctAnswer;

    /**
     * A value of 1 selects the round single-choice drawables. Any other value selects the square
     * drawables.
     */
    private int selectableCount;
    /**
     * Holds the letters the user has currently picked. It starts empty, so the grid opens in
     * review mode until changeSelected supplies a non-empty list.
     */
    private List<String> more = new ArrayList<>();
    private List<String> submitAnswerList;
    private List<String> correctAnswerList;
    private ClassTestGridView gridView;

    public OptionsGridViewAdapter(
            int selectableCount,
            Context context,
            List<TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity> optionsEntityList
            , ClassTestGridView gridView) {
        this.gridView = gridView;
        this.list = optionsEntityList;
        this.selectableCount = selectableCount;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TestDetailBean.DetailEntity.QuestionFromEntity.SubIdsEntity.QuestionsEntity.SubQuestionsEntity.OptionsEntity
                optionsEntity = list.get(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.classtest_options_grid_item, null);
            viewHolder = new ViewHolder();
            viewHolder.videoRelative = (VideoRelative) convertView.findViewById(R.id.test_video);
            viewHolder.checkText = (TextView) convertView.findViewById(R.id.checkText);
            viewHolder.test_image = (ImageView) convertView.findViewById(R.id.test_image);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Forwards a finger-up on the label to the grid's item click listener, as if the whole
        // cell had been tapped, passing null for the parent and view and 0 for the id. Returning
        // false leaves the touch unconsumed. The listener is set again on every bind, so a
        // recycled label reports its current position.
        viewHolder.checkText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (gridView.getOnItemClickListener() != null) {
                        gridView.getOnItemClickListener().onItemClick(null, null, position, 0);
                    }
                }
                return false;
            }
        });

        // Adds 65 to the position to get the letter, so position 0 gives "A" and position 2 gives
        // "C". The same letter is what the answer lists are matched against.
        viewHolder.checkText.setText("" + ((char) (position + 65)));

        viewHolder.videoRelative.setVisibility(View.GONE);
        viewHolder.test_image.setVisibility(View.GONE);

        // submitAnswer and correctAnswer are scratch flags recomputed for this cell on each bind.
        // They are false while showAnswer has not supplied the lists.
        if (submitAnswerList != null && submitAnswerList.contains("" + ((char) (position + 65)))) {
            submitAnswer = true;
        } else {
            submitAnswer = false;
        }

        if (correctAnswerList != null && correctAnswerList.contains("" + ((char) (position + 65)))) {
            correctAnswer = true;
        } else {
            correctAnswer = false;
        }

        // The option's link must be non-null here. Both media views were hidden above, so only the
        // one chosen here becomes visible.
        if (optionsEntity.getLink().endsWith(".mp4")) {
            viewHolder.videoRelative.setVisibility(View.VISIBLE);
            viewHolder.videoRelative.setData(optionsEntity.getLink(), true, context);
        } else {
            viewHolder.test_image.setVisibility(View.VISIBLE);
            LEIApplication.getBitmapUtils().display(viewHolder.test_image, optionsEntity.getLink());
        }
        // In review mode the neutral style is applied first, then the submitted style, then the
        // correct style. The last matching one wins, so a submitted and correct option shows as
        // correct. For example, with submitted ["B"] and correct ["C"], B gets the bad style, C
        // gets the good style and A stays neutral.
        if (more.size() == 0) {// 学生没有选择选项
            if (selectableCount == 1) {
                viewHolder.checkText.setBackgroundResource(R.drawable.class_test_list_state_outofdate);
                viewHolder.checkText.setTextColor(Color.parseColor("#666666"));
                if (submitAnswer) {
                    viewHolder.checkText.setBackgroundResource(R.drawable.class_test_list_state_bad);
                    viewHolder.checkText.setTextColor(Color.parseColor("#ff3939"));
                }
                if (correctAnswer) {
                    viewHolder.checkText.setBackgroundResource(R.drawable.class_test_list_state_good);
                    viewHolder.checkText.setTextColor(Color.parseColor("#9ddc6a"));
                }
            } else {
                viewHolder.checkText.setBackgroundResource(R.drawable.class_test_list_state_white_square);
                viewHolder.checkText.setTextColor(Color.parseColor("#666666"));
                if (submitAnswer) {
                    viewHolder.checkText.setBackgroundResource(R.drawable.class_test_list_state_bad);
                    viewHolder.checkText.setTextColor(Color.parseColor("#ff3939"));
                }

                if (correctAnswer) {
                    viewHolder.checkText.setBackgroundResource(R.drawable.class_test_list_state_green_square);
                    viewHolder.checkText.setTextColor(Color.parseColor("#9ddc6a"));
                }
            }
        } else {
            // The test depends only on this cell's letter, so each pass sets the same style.
            // Selected letters use the blue drawable (round or square); all others use the neutral
            // one. The answer lists are ignored in this mode.
            for (int i = 0; i < more.size(); i++) {
                if (more.contains("" + ((char) (position + 65)))) { // 学生选择了，已经答过的选项
                    if (selectableCount == 1) { // 单选
                        viewHolder.checkText.setBackgroundResource(R.drawable.class_test_list_state_blue);
                    } else { // 多选
                        viewHolder.checkText.setBackgroundResource(R.drawable.class_test_list_state_blue_square);
                    }
                    viewHolder.checkText.setTextColor(Color.parseColor("#38c6f7"));
                } else {
                    if (selectableCount == 1) { // 单选
                        viewHolder.checkText.setBackgroundResource(R.drawable.class_test_list_state_outofdate);
                    } else {
                        viewHolder.checkText.setBackgroundResource(R.drawable.class_test_list_state_white_square);
                    }
                    viewHolder.checkText.setTextColor(Color.parseColor("#666666"));
                }
            }
        }

        return convertView;
    }

    /**
     * Stores both lists and rebinds the grid so review colors appear. Selection still takes
     * precedence while the selection list is non-empty.
     */
    public void showAnswer(List<String> submitAnswerList, List<String> correctAnswerList) {
        this.submitAnswerList = submitAnswerList;
        this.correctAnswerList = correctAnswerList;
        notifyDataSetChanged();
    }

    /**
     * Replaces the selection list and rebinds. Passing an empty list switches cells back to review
     * mode.
     */
    public void changeSelected(List<String> more) {
        this.more = more;
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView checkText;
        VideoRelative videoRelative;
        ImageView test_image;
    }
}
