/*
 * Lets the user toggle which classes a vote is sent to, grouped by school year in an expandable
 * list. onCreate reads the year-to-classes maps from the application, flattens their keys into
 * allYears, and copies the already chosen class ids, names and group ids from the intent into
 * three parallel lists. Each child click adds or removes one class from all three lists together,
 * except the caller's own class, which cannot be toggled. Leaving by the title button or the
 * device back key returns the three lists as RESULT_OK data and finishes.
 */
package com.syrarel.leitea.vote.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.vote.ui.adapter.MyExpandbleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoteGradeActivity extends BaseActivity implements View.OnClickListener, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {
    private TextView midTitle;
    private ImageButton ibLeft;
    //班级
    private ExpandableListView expandableListView;
    private MyExpandbleAdapter adapter;
    //可以改变的班级
    private ArrayList<HashMap<Integer, ArrayList<Classes>>> mYearClasses; //一级列表
    private ArrayList<Integer> allYears = new ArrayList<Integer>();   //所有的年级
    /**
     * Kept index-aligned with checkedUsersName and mGroupId: every add or remove touches all
     * three.
     */
    public List<Integer> checkedUsers = new ArrayList<Integer>(); //所有选择的班级
    public List<String> checkedUsersName = new ArrayList<String>();
    public List<String> mGroupId = new ArrayList<String>();
    /**
     * The caller's own class, read from the classId extra; clicks on it leave the selection
     * unchanged.
     */
    private int This_ClassID;


    public List<Integer> ClassIDChooed = new ArrayList<>();
    public List<String> ClassNameChoosed = new ArrayList<>();
    public List<String> GroupIDChoosed = new ArrayList<>();
    private String This_ClassName;
    private ArrayList<Long> ClassId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vote_grade);
        mYearClasses = LEIApplication.getApplication().getYearClassesMap();
        getAllYear(mYearClasses);
        Log.i("allYears", allYears.toString());
        This_ClassID = getIntent().getExtras().getInt("classId");
        ClassIDChooed = getIntent().getIntegerArrayListExtra("classIDChoosed");
        ClassNameChoosed = getIntent().getStringArrayListExtra("classNameChoosed");
        GroupIDChoosed = getIntent().getStringArrayListExtra("GroupIDChoosed");
        // All three list extras must be present, since addAll on a null list throws; the caller
        // has to pass them even when empty.
        checkedUsers.addAll(ClassIDChooed);
        checkedUsersName.addAll(ClassNameChoosed);
        mGroupId.addAll(GroupIDChoosed);
        iniView();
        ibLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VoteGradeActivity.this,VoteChooseActivity.class);
                // The casts hold because these fields were created as ArrayList; the caller
                // receives these three keys in its result.
                intent.putIntegerArrayListExtra("ClassID", (ArrayList<Integer>) checkedUsers);
                intent.putStringArrayListExtra("ClassName", (ArrayList<String>) checkedUsersName);
                intent.putStringArrayListExtra("ClassGroupId", (ArrayList<String>) mGroupId);
                setResult(RESULT_OK,intent);
                finish();
            }
        });
    }

    @Override
    protected void findView() {

    }

    // 监听返回键，返回班级信息回到发起投票

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the title-button handler so both ways out return the same selection instead of a
        // cancelled result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putIntegerArrayListExtra("ClassID", (ArrayList<Integer>) checkedUsers);
            intent.putStringArrayListExtra("ClassName", (ArrayList<String>) checkedUsersName);
            intent.putStringArrayListExtra("ClassGroupId", (ArrayList<String>) mGroupId);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
            return super.onKeyDown(keyCode, event);

    }

    // 从 LEIApplication 中的 yearClassMap 得到所有年级
    public void getAllYear(ArrayList<HashMap<Integer, ArrayList<Classes>>> testArr) {
        allYears.clear();
        // Walks every map and appends every key in iteration order, so allYears lines up with
        // group positions only while each map holds exactly one year.
        if (testArr.size() > 0) {
            for (int i = 0; i < testArr.size(); i++) {
                HashMap<Integer, ArrayList<Classes>> testMap = testArr.get(i);
                for (Map.Entry<Integer, ArrayList<Classes>> entry : testMap.entrySet()) {
                    Integer key = entry.getKey();
                    allYears.add(key);
                }
            }
        }
    }

    @Override
    public void initData() {

    }

    //初始化控件
    public void iniView() {
        midTitle = (TextView) findViewById(R.id.tv_midtext);
        midTitle.setText("选择班级");
        ibLeft = (ImageButton) findViewById(R.id.ib_leftview);
        ibLeft.setImageResource(R.drawable.public_title_backview);
        // 班级列表
        expandableListView = (ExpandableListView) findViewById(R.id.vote_classes);
        // Null hides the built-in group indicator.
        expandableListView.setGroupIndicator(null);
        adapter = new MyExpandbleAdapter(mYearClasses, allYears, this, This_ClassID, checkedUsers);
        expandableListView.setAdapter(adapter);
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Looks up the clicked class through the year key at the same group index, e.g.
                // group 1 with allYears [7, 8] reads map 1's entry for year 8.
                Classes classes = (Classes) mYearClasses.get(groupPosition).get(allYears.get(groupPosition)).get(childPosition);
                //点击的班级的classId;
                final Integer classID = classes.getClassID();
                final String groupID = classes.getGroupID();
                final String className = classes.getClassname();
                if (classID != This_ClassID) {
                    if (checkedUsers.contains(classID)) {
                        // classID is an Integer, so this removes by value rather than by index;
                        // for class 12 clicked twice, the first click appends 12 with its name and
                        // group id, the second removes all three.
                        checkedUsers.remove(classID);
                        checkedUsersName.remove(className);
                        mGroupId.remove(groupID);

                    } else {
                        checkedUsers.add(classID);
                        checkedUsersName.add(className);
                        mGroupId.add(groupID);
                    }
                }
                // Runs even for the own class so the list redraws after every click; returning
                // true consumes the click.
                adapter.notifyDataSetChanged();
                return true;
            }
        });
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // iniView registers its own anonymous listener on the list, so child clicks are handled
        // there rather than here.
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }
}
