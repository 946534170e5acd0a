/*
 * Shows a list of vote styles and hands the user's pick back to the calling activity as the
 * integer extra "voteStyle". onCreate reads "count" and "voteStyleCount" from the launching intent
 * and passes them to the list adapter. It then wires the list, the title-bar back button and the
 * hardware back key; each of them sets a result and finishes. A row tap returns RESULT_OK with the
 * row's 1-based number, the title-bar button returns RESULT_OK with 10, and the back key returns
 * RESULT_CANCELED with 1.
 */
package com.syrarel.leitea.vote.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.vote.ui.adapter.VoteStyle_Item_Adapter;

public class VoteStyleActivity extends AppCompatActivity {

	/**
	 * Index of the last tapped row; it is written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private int Position=0;
	private final int VOTE_STYLE=0;
	private ListView voteStyle;
	private ImageButton ibLeft;
	private TextView midTitle;
	private VoteStyle_Item_Adapter adapter;
	private int voteStyleCount;
	private int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vote_style);
		// getExtras() is used without a check, so the launching intent must carry extras holding
		// both keys.
		count=getIntent().
				getExtras().
				getInt("count");
		voteStyleCount = getIntent().
				getExtras().getInt("voteStyleCount");
		// initView must run before the listeners below, because they use voteStyle and ibLeft,
		// which it looks up.
		initView();
		intContrl();
		voteStyle.setAdapter(adapter);
		if(savedInstanceState!=null){
			Position=savedInstanceState.
					getInt("position");
		}
		voteStyle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle bundle=new Bundle();
				Position=position;
				// The result is 1-based: tapping the first row (position 0) returns voteStyle 1,
				// and the third row returns 3.
				bundle.putInt("voteStyle", Position+1);
				Intent intent=new Intent();
				intent.putExtras(bundle);
				// Marks the tapped row with the chosen icon just before the activity finishes.
				ImageView style=(ImageView)view.findViewById(R.id.vote_style_choose);
				style.setImageResource(R.drawable.cho);
				setResult(RESULT_OK,intent);
				finish();
			}
		});
		ibLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle=new Bundle();
				bundle.putInt("voteStyle", 10);
				Intent intent=new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK,intent);
				finish();
			}
		});
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean onDown=true;
    	// The back key is consumed here and the method returns true; any other key goes to the
    	// default handling, whose result is returned.
    	if (keyCode==KeyEvent.KEYCODE_BACK) {
			Bundle bundle=new Bundle();
			bundle.putInt("voteStyle", 1);
			Intent intent=new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_CANCELED,intent);
			finish();
		}else {
			onDown=super.onKeyDown(keyCode, event);
		}
    	return onDown;
    }
    protected void onSaveInstanceState(android.os.Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putInt("position", Position);
    };
    protected void onRestoreInstanceState(android.os.Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    };
    private void intContrl() {
        adapter=new VoteStyle_Item_Adapter(this, count, voteStyleCount);
    }
	private void initView() {
		voteStyle=(ListView)findViewById(R.id.vote_ltview_style);
		midTitle=(TextView)findViewById(R.id.tv_midtext);
		midTitle.setText("投票模式");
		ibLeft=(ImageButton)findViewById(R.id.ib_leftview);
		ibLeft.setImageResource(R.drawable.public_title_backview);
	}
}
