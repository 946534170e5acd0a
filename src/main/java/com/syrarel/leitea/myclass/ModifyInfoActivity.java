/*
 * An Android screen that edits one field of a class (班级): its name, code or year, picked by
 * whichever of the intent extras classname, classcode or classyear is non-null, checked in that
 * order. initData fills the edit box with the current value and adds a text watcher that checks
 * each change and shows or hides a warning line. The save button reads that warning's visibility
 * (or, for the year, the text length) before calling the matching MyClassManager update. On
 * success the new text goes back to the caller under "input" with result code 1, 3 or 5, and the
 * screen closes.
 */
package com.syrarel.leitea.myclass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModifyInfoActivity extends BaseActivity{
    private MyClassManager myClassManager;
    private EditText classinfo;
    private TextView lefttext;
    private TextView righttext;
    private TextView title;
    private TextView waring_text;
    /**
     * Filled from the intent in initData; the first non-null of name, code and year sets the
     * title, the validation rule and which update runs on save.
     */
    private String gClassName;
    private String gClassCode;
    private String gClassYear;
    /**
     * Trimmed text captured when save is pressed; the success callbacks later put this same value
     * into the result intent.
     */
    private String input;
    private String gClassId;
    private String mUserId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_info);
        myClassManager = ManagerFactory.managerFactory().myClassManager();
        // Must run before initData, which uses classinfo, title and waring_text that are looked up
        // here.
        findView();
        initData();
    }
    protected void findView(){
        ImageButton leftButton=(ImageButton)findViewById(R.id.ib_leftview);
        ImageButton rightButton=(ImageButton)findViewById(R.id.ib_rightview);
        // The bar's image buttons are hidden and the text buttons "取消" (cancel) and "保存" (save)
        // are shown in their place.
        leftButton.setVisibility(View.GONE);
        rightButton.setVisibility(View.GONE);
        classinfo=(EditText)findViewById(R.id.classinfo);
        lefttext=(TextView)findViewById(R.id.title_lefttext);
        righttext=(TextView)findViewById(R.id.tv_confirm);
        lefttext.setVisibility(View.VISIBLE);
        righttext.setVisibility(View.VISIBLE);
        lefttext.setText("取消");
        righttext.setText("保存");
        title=(TextView)findViewById(R.id.tv_midtext);
        waring_text=(TextView)findViewById(R.id.warning_text);
        lefttext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        righttext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 input= classinfo.getText().toString().trim();
                // The input is trimmed first, so text made only of spaces counts as empty and only
                // a toast is shown.
                if (TextUtils.isEmpty(input) || input.equals("")) {
                    ToastUtil.showToast(ModifyInfoActivity.this, "请输入内容!");
                }else{
                    if (gClassName != null){
                       // An unchanged value closes the screen without a request and without
                       // calling setResult.
                       if ( input.equals(gClassName)){
                           //返回上一层，不保存
                           finish();
                       }else{
                           // The visible warning is the validation result left by the text
                           // watcher, so save does not run the regex again.
                           if (waring_text.getVisibility()==View.VISIBLE){
                               ToastUtil.showToast(ModifyInfoActivity.this,"班级名称格式错误!");
                           }else{
                               updateClassName();
                           }
                       }
                    }else if (gClassCode != null){
                        if (input.equals(gClassCode)){
                            finish();
                        }else{
                            if (waring_text.getVisibility()==View.VISIBLE){
                                ToastUtil.showToast(ModifyInfoActivity.this,"班级编码格式错误!");
                            }else
                            updateClassCode();
                        }
                    }else if (gClassYear != null){
                        if (input.equals(gClassYear)){
                            finish();
                        }else{
                            // Year mode checks the trimmed length, so "201" gets the format toast
                            // and "2016" is sent.
                            if (classinfo.getText().toString().trim().length()!=4){
                                ToastUtil.showToast(ModifyInfoActivity.this,"年份格式错误!");
                            }else
                            updateYear();
                        }
                    }
                }
            }
        });
        //打开键盘
        Timer timer = new Timer();
        // Asks for the soft keyboard for the edit box 200 ms later; the call runs on the Timer's
        // own thread, not the UI thread.
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                InputMethodManager imm = (InputMethodManager) classinfo.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(classinfo, 0);
            }
        }, 200);
    }
    protected void initData(){
        super.initData();
        mUserId=mUser.getUserID();
        gClassName=getIntent().getStringExtra("classname");
        gClassCode=getIntent().getStringExtra("classcode");
        gClassYear=getIntent().getStringExtra("classyear");
        gClassId=getIntent().getStringExtra("classid");

        // The watcher is added before the initial setText below, so the starting value is checked
        // once and the warning matches it from the start.
        classinfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String s1=s.toString();
                if (gClassName != null) {
                    // Name rule: 2 to 30 characters, each a hyphen, a word character (ASCII
                    // letter, digit, underscore) or a CJK ideograph in U+4E00 to U+9FA5. For
                    // example "a" shows the warning, while "班级-1" hides it.
                    Pattern p = Pattern.compile("^[-\\w\\u4e00-\\u9fa5]{2,30}$");
                    Matcher m = p.matcher(s1);
                    if (!m.find()) {
                        waring_text.setVisibility(View.VISIBLE);
                        waring_text.setText("2-30个字符，不允许特殊字符（除下划线_，中划线-外）!");
                    } else {
                        waring_text.setVisibility(View.GONE);
                    }
                } else if (gClassCode != null) {
                    // Code rule: 6 to 20 ASCII letters, digits, underscores or hyphens. For
                    // example "abc12" has only 5 characters and shows the warning.
                    Pattern p = Pattern.compile("^[0-9a-zA-Z_-]{6,20}$");
                    Matcher m = p.matcher(s1);
                    if (!m.find()) {
                        waring_text.setVisibility(View.VISIBLE);
                        waring_text.setText("6-20位字母和数字及下划线_，中划线-!");
                    } else {
                        waring_text.setVisibility(View.GONE);
                    }
                } else if (gClassYear != null) {
                    // Year mode checks only the length here; the numeric input type set in
                    // initData limits which keys can be typed.
                    if (s1.length() < 4) {
                        waring_text.setVisibility(View.VISIBLE);
                        waring_text.setText("请按正确的年份格式输入,如: 2015");
                    } else if (s1.length() > 4) {
                        waring_text.setVisibility(View.GONE);
                        classinfo.setText(s1.substring(0, 4));
                        classinfo.setSelection(4);
                    } else if (s1.length() == 4) {
                        waring_text.setVisibility(View.GONE);
                    }
                }
            }


            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        if (gClassName!=null){
            title.setText("班级名称");
            classinfo.setText(gClassName);
            // Putting the cursor at the end lets the user keep typing after the current value.
            classinfo.setSelection(gClassName.length());//编辑框光标定位在最后

        }
        else if (gClassCode!=null){
            title.setText("班级编码");
            classinfo.setText(gClassCode);
            classinfo.setSelection(gClassCode.length());

        }
        else if (gClassYear!=null){
            title.setText("班级所属年");
            classinfo.setText(gClassYear);
            // The numeric keyboard is set only in year mode, after the current year has been put
            // in the box.
            classinfo.setInputType(InputType.TYPE_CLASS_NUMBER);
            classinfo.setSelection(gClassYear.length());

        }
    }
    private void updateClassName() {
        // The callback type is shared by the name and code updates; here only the two name methods
        // act, and the code methods are left empty.
        myClassManager.updateClassName(mUserId, gClassId, input, new MyClassManager.MyClassUpdateNameCodeCallBack() {
            @Override
            public void onUpdateClassNameSuccessed() {
                Intent intent=new Intent();
                intent.putExtra("input",input);
                // Result codes tell the caller which field changed: 1 for the name, 3 for the
                // code, 5 for the year.
                setResult(1,intent);
                ToastUtil.showToast(ModifyInfoActivity.this, "班级名称修改成功!");
                finish();
            }

            @Override
            public void onUpdateClassNameFailed(String errMsg) {
                // On failure the server's message is shown and the screen stays open, so the text
                // can be corrected and saved again.
                ToastUtil.showToast(ModifyInfoActivity.this, errMsg);
            }

            @Override
            public void onUpdateClassCodeSuccessed() {

            }

            @Override
            public void onUpdateClassCodeFailed(String errMsg) {

            }
        });
    }
    private void updateClassCode(){
        // Uses the same callback type as the name update; here only the two code methods act.
        myClassManager.updateClassCode(mUserId, gClassId, input, new MyClassManager.MyClassUpdateNameCodeCallBack() {
            @Override
            public void onUpdateClassNameSuccessed() {

            }

            @Override
            public void onUpdateClassNameFailed(String errMsg) {

            }

            @Override
            public void onUpdateClassCodeSuccessed() {
                Intent intent=new Intent();
                intent.putExtra("input",input);
                setResult(3, intent);
                ToastUtil.showToast(ModifyInfoActivity.this, "班级编码修改成功!");
                finish();
            }

            @Override
            public void onUpdateClassCodeFailed(String errMsg) {
                ToastUtil.showToast(ModifyInfoActivity.this, errMsg);
            }
        });
    }
    private void updateYear(){
        // The year callback also has date methods, which are empty here.
        myClassManager.updateYear(mUserId, gClassId, input, new MyClassManager.MyClassUpdateDateYearCallBack() {
            @Override
            public void onUpdateClassDateSuccessed() {

            }

            @Override
            public void onUpdateClassDateFailed(String errMsg) {

            }

            @Override
            public void onUpdateClassYearSuccessed() {
                Intent intent=new Intent();
                intent.putExtra("input",input);
                setResult(5, intent);
                ToastUtil.showToast(ModifyInfoActivity.this, "班级所属年修改成功!");
                // Only the year update also sends a broadcast with action "classupdate", so any
                // receiver registered for it is told after the result is set.
                Intent update = new Intent("classupdate");
                sendBroadcast(update);
                finish();
            }

            @Override
            public void onUpdateClassYearFailed(String errMsg) {
                ToastUtil.showToast(ModifyInfoActivity.this, errMsg);
            }
        });
    }
}
