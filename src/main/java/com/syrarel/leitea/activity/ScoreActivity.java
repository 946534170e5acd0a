/*
 * Shows a fixed layout explaining how scores are calculated, under a header titled with that text
 * whose back button closes the screen.
 */
package com.syrarel.leitea.activity;

import android.os.Bundle;
import android.view.View;

import com.syrarel.leitea.R;
import com.syrarel.leitea.view.GenericHeaderView;

public class ScoreActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_score_layout);

        GenericHeaderView mHeaderView = (GenericHeaderView) findViewById(R.id.generic_header_view);
        mHeaderView.setTitle("成绩计算方法");
        mHeaderView.setBackButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScoreActivity.this.finish();
            }
        });
    }

    /**
     * Left empty because onCreate looks up the only view it needs itself.
     */
    @Override
    protected void findView() {

    }
}
