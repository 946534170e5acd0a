/*
 * Lets the teacher pick which classes, grouped by year, a test goes to, and returns the picks to
 * the caller as an activity result. The year groups come from an application-wide list of
 * year-to-classes maps, whose keys getAllYear flattens into allYears so that group positions can
 * be mapped back to years. The selection starts from lists passed in the Intent. It is kept in
 * three parallel lists of class id, name and group id that must stay index-aligned. Tapping a
 * class toggles it, except the class the screen was opened for; leaving by the title back button,
 * the choose-class area or the hardware back key returns the same three lists.
 */
package com.syrarel.leitea.classtest.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.classtest.ui.adapter.MyExpandbleAdapter;
import com.syrarel.leitea.entity.Classes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestGradeActivity extends BaseActivity implements View.OnClickListener  , ExpandableListView.OnChildClickListener  , ExpandableListView.OnGroupClickListener   {

    private ExpandableListView expandableListView;
    /**
     * Each map is one expandable group; the child lookup below assumes each map holds a single
     * year key.
     */
    private ArrayList<HashMap<Integer, ArrayList<Classes>>> mYearClasses;   //实例化的map

    private MyExpandbleAdapter adapter;
    private ArrayList<Integer> allYears = new ArrayList<Integer>();

    private ImageButton ibLeft;
    private TextView midTitle;
    private LinearLayout test_choose_class;

    private ArrayList<Long> ClassId;					  //classID列表

    /**
     * checkedUsers, checkedUsersName and mGroupId are parallel: position i in each describes the
     * same class, and every add or remove touches all three at the same index.
     */
    public List<Integer> checkedUsers = new ArrayList<Integer>();     //提交ClassID的List
    public List<String> checkedUsersName = new ArrayList<String>();   //提交的ClassName的List
    public List<String> mGroupId = new ArrayList<String>(); 			  //提交的GroupID的List

    /**
     * The selection received from the caller; onCreate copies it into the working lists.
     */
    public List<Integer> ClassIDChooed = new ArrayList<Integer>();
    public List<String> ClassNameChoosed = new ArrayList<String>();
    public List<String> GroupIDChoosed = new ArrayList<String>();
    /**
     * Id of the class the screen was opened for, from the "classId" extra; taps on that class are
     * ignored.
     */
    private int This_ClassID;

    private String This_ClassName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_grade);

        // allYears must be built before iniView, because the adapter is created from it.
        mYearClasses=LEIApplication.getApplication().getYearClassesMap();
        getAllYear(mYearClasses);
        Log.i("allYears", allYears.toString());


        This_ClassID=getIntent().getExtras().getInt("classId");

        ClassIDChooed = getIntent().getIntegerArrayListExtra("classIDChoosed");
        ClassNameChoosed = getIntent().getStringArrayListExtra("classNameChoosed");
        GroupIDChoosed = getIntent().getStringArrayListExtra("GroupIDChoosed");

        // The caller's selection is loaded before iniView, so the adapter receives it from the
        // start.
        checkedUsers.addAll(ClassIDChooed);
        checkedUsersName.addAll(ClassNameChoosed);
        mGroupId.addAll(GroupIDChoosed);

        // Listeners are attached after iniView, which is where ibLeft and test_choose_class are
        // looked up.
        iniView();

        ibLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Intent only carries the result under the keys ClassID, ClassName and
                // ClassGroupId; it is passed to setResult with RESULT_OK, not started.
                Intent intent = new Intent(TestGradeActivity.this, TestSettingActivity.class);
                intent.putIntegerArrayListExtra("ClassID", (ArrayList<Integer>) checkedUsers);
                intent.putStringArrayListExtra("ClassName", (ArrayList<String>) checkedUsersName);
                intent.putStringArrayListExtra("ClassGroupId", (ArrayList<String>) mGroupId);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        test_choose_class.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(TestGradeActivity.this,TestSettingActivity.class);
                intent.putIntegerArrayListExtra("ClassID", (ArrayList<Integer>) checkedUsers);
                intent.putStringArrayListExtra("ClassName", (ArrayList<String>) checkedUsersName);
                intent.putStringArrayListExtra("ClassGroupId", (ArrayList<String>) mGroupId);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void findView() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here so that leaving by the hardware key still returns the selection as
        // RESULT_OK instead of a cancelled result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putIntegerArrayListExtra("ClassID", (ArrayList<Integer>) checkedUsers);
            intent.putStringArrayListExtra("ClassName", (ArrayList<String>) checkedUsersName);
            intent.putStringArrayListExtra("ClassGroupId", (ArrayList<String>) mGroupId);
            setResult(RESULT_OK,intent);
            finish();

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }
    /**
     * Collects every key of every map in list order; clearing first keeps repeated calls from
     * duplicating years. Keys within one HashMap come out in hash order.
     */
    public void getAllYear(ArrayList<HashMap<Integer, ArrayList<Classes>>> testArr) {
        allYears.clear();
        if(testArr.size()>0)
        {
            for(int i=0;i<testArr.size();i++)
            {
                HashMap<Integer, ArrayList<Classes>> testMap=testArr.get(i);
                for(Map.Entry<Integer, ArrayList<Classes>> entry:testMap.entrySet() )
                {
                    Integer key=entry.getKey();
                    //获取所有的map的key值
                    allYears.add(key);
                }
            }
        }
    }

    @Override
    public void initData() {

    }

    public void iniView() {
        midTitle = (TextView) findViewById(R.id.tv_midtext);
        midTitle.setText("选择班级");
        test_choose_class=(LinearLayout)findViewById(R.id.test_choice_class_detail);

        ibLeft = (ImageButton) findViewById(R.id.ib_leftview);
        ibLeft.setImageResource(R.drawable.public_title_backview);

        expandableListView=(ExpandableListView)findViewById(R.id.test_classes);

        // Removes the default expand arrow.
        expandableListView.setGroupIndicator(null);
        adapter=new MyExpandbleAdapter(mYearClasses,allYears,this,This_ClassID,checkedUsers);

        //设置适配器
        expandableListView.setAdapter(adapter);
        //打开第一个父项
        if(allYears.size()>0)
        {
            // Expands the first year only when one exists, since expandGroup(0) needs an existing
            // group.
            expandableListView.expandGroup(0);
        }

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Finds the tapped class through the map at the group position and the year at the
                // same position in allYears.
                Classes classes=mYearClasses.get(groupPosition).get(allYears.get(groupPosition)).get(childPosition);
                Integer classID=classes.getClassID();
                String groupID=classes.getGroupID();
                String className = classes.getClassname();
                // Comparing an Integer with an int unboxes it, so this is a numeric comparison.
                if(classID != This_ClassID){
                    // contains and indexOf match by value; remove(int) then deletes by position,
                    // so the same index is dropped from all three lists.
                    if(checkedUsers.contains(classID)){
                        int index = checkedUsers.indexOf(classID);
                        checkedUsers.remove(index);
                        checkedUsersName.remove(index);
                        mGroupId.remove(index);
                    }else{
                        checkedUsers.add(classID);
                        checkedUsersName.add(className);
                        mGroupId.add(groupID);
                    }
                }

                //刷新所有的适配器项
                adapter.notifyDataSetChanged();
                // Returning true marks the tap as handled after the list has been redrawn.
                return true;
            }
        });
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return false;
    }
}
