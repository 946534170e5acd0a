/*
 * Runs a shake-to-start roll call for one class. On creation it checks for an attendance already
 * stored for the class and, if one exists, forwards to Attendance1Activity at once. Otherwise,
 * while resumed, it listens to the accelerometer. A strong shake with the network up starts a
 * single location fix, and the listener passes the resulting "longitude,latitude" to
 * publicAttendance together with the time and distance settings. On success the server's id and
 * create date complete mAttendance, which is stored and handed to the next screen. mLoading keeps
 * a second publish from starting, and the settings dialog edits mTime and mDist within fixed
 * bounds.
 */
package com.syrarel.leitea.attendance.ui;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.R;
import com.syrarel.leitea.activity.BaseActivity;
import com.syrarel.leitea.attendance.manager.AttendanceManager;
import com.syrarel.leitea.attendance.model.Attendance;
import com.syrarel.leitea.attendance.model.AttendanceHis;
import com.syrarel.leitea.attendance.util.AttendanceUtil;
import com.syrarel.leitea.entity.Classes;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.message.utils.CommonUtils;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.ToastUtil;
import com.syrarel.leitea.widget.MyDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class AttendanceActivity extends BaseActivity implements SensorEventListener {
    public static String ATTENDANCE = "attendance";
    public static String CLASSID = "CLASSID";

    private TextView     title;
    private ImageButton back;
    private ImageView    mShakeImageView;
    private SensorManager mSensorManager;
    private Vibrator     mVibrator                    = null;

    private LocationClient mLocationClient;

    private AttendanceManager mAttendanceManager;

    private MyDialog dialog;
    private TextView mTimeText;
    private TextView mDistText;
    /**
     * Valid time in minutes, sent as "time"; the settings dialog keeps it between 1 and 10, with a
     * default of 2.
     */
    private int      mTime = 2;
    /**
     * Valid distance in metres, sent as "dist"; the dialog moves it in steps of 10 between 10 and
     * 150, with a default of 50.
     */
    private int      mDist = 50;

    /**
     * Filled with the same values as the request map before publishing, then completed with the
     * server's id and create date on success.
     */
    private Attendance mAttendance = new Attendance();

    private Classes mClass;
    private TextView classname;

    /**
     * Set true when a publish starts and reset only in onFailed, so while it is true both shakes
     * and further publish calls are ignored.
     */
    private boolean mLoading = false;

    /**
     * Options are reapplied to the shared client before every start; the listener stops the client
     * when a result arrives.
     */
    private void getLocation() {
        initLocation();
        mLocationClient.start();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance);
        CommonUtils.notificationBarView(this, R.color.black_color);
        LEIApplication.getInstance().addActivity(this);

        // One client is created per screen, and the listener is registered before any start so
        // that no result is missed.
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(new MyLocationListener());

        try {
            // If the allowed-providers string lacks "gps", the app's GPS dialog is shown. A null
            // string skips the prompt, and any exception is only printed.
            String str = Settings.System.getString(getContentResolver(), Settings.System.LOCATION_PROVIDERS_ALLOWED);
            if (str != null && str.indexOf("gps") == -1) {
                LEIApplication.getInstance().showGpsDialog();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        title = (TextView) findViewById(R.id.header_title_textview);
        title.setText("点名");
        mShakeImageView = (ImageView) findViewById(R.id.imageView8);
        back = (ImageButton) findViewById(R.id.header_left_button);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTimeText = (TextView) findViewById(R.id.time);
        mDistText = (TextView) findViewById(R.id.dist);
        // When the "class" extra is absent, both the forward check and the class name are skipped.
        mClass = (Classes) getIntent().getSerializableExtra("class");
        classname = (TextView) findViewById(R.id.classname);
        if (mClass != null) {
            Attendance _attendance = AttendanceUtil.get(mClass.getClassID());

            // 该班级已有进行中的点名，直接进入点名页面
            if (_attendance != null) {
                // Because finish() is called inside onCreate, the activity goes straight to
                // destruction without onResume or onPause. Returning early therefore leaves
                // mSensorManager unset without those callbacks touching it.
                Intent intent = new Intent(this, Attendance1Activity.class);
                intent.putExtra("class", mClass);
                intent.putExtra("attendance", _attendance);
                startActivity(intent);
                finish();
                return;
            }
            classname.setText(mClass.getClassname());
        }
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        mAttendanceManager = new AttendanceManager(this);

        // Shows the defaults on screen, for example "有效时间 2min" and "有效距离 50m".
        updateTimeAndDist();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registration here is paired with unregistration in onPause and again in onStop, so
        // shakes are only detected while the screen is in the foreground.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);

    }

    @Override
    public void onStop() {
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    public void onPause() {
        mSensorManager.unregisterListener(this);
        super.onPause();
    }

    @Override
    protected void findView() {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Once a publish is in flight or has succeeded, every sensor event is dropped.
        if (!mLoading) {
            int sensorType = sensorEvent.sensor.getType();
            float[] values = sensorEvent.values;
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                // 任一方向加速度超过阈值视为摇一摇
                if ((Math.abs(values[0]) > 14 || Math.abs(values[1]) > 14 || Math.abs(values[2]) > 14)) {
                    // A result of -1 from checkNetworkInfo means no connection; only a toast is
                    // shown and no fix is requested.
                    if (LEIApplication.getInstance().checkNetworkInfo() == -1) {
                        ToastUtil.showToast(this, "亲，断网了。请检查网络链接~");
                    }
                    else {
                        // While a fix is pending the client is started, so repeated shake events
                        // during one shake do not restart it. The listener's stop() lets a later
                        // shake try again.
                        if (!mLocationClient.isStarted()) {
                            showProgressDialog();
                            Animation shake = AnimationUtils.loadAnimation(getBaseContext(),
                                    R.anim.shake);
                            shake.reset();
                            shake.setFillAfter(true);
                            mShakeImageView.startAnimation(shake);
                            mVibrator.vibrate(500);
                            getLocation();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式为高精度
        String tempcoor = "bd09ll";
        option.setCoorType(tempcoor);// 设置返回的定位结果坐标系
        int span = 0;
        option.setScanSpan(span);// 0 即仅定位一次
        option.setIsNeedAddress(false);// 不需要地址信息
        option.setOpenGps(true);// 使用gps
        option.setLocationNotify(true);// 当gps有效时按照1S1次频率输出GPS结果
        option.setIgnoreKillProcess(false);// stop的时候杀死定位进程
        option.setEnableSimulateGps(false);// 过滤gps仿真结果
        option.setIsNeedLocationDescribe(false);// 不需要位置描述
        option.setIsNeedLocationPoiList(false);// 不需要poi结果
        mLocationClient.setLocOption(option);
    }

    /**
     * Sends the publish request and mirrors the same values into mAttendance. The user ID is
     * parsed with Integer.valueOf from the trimmed account string, so it must be numeric. mClass
     * must be set here, because its class ID is read for both the map and the model.
     */
    private void publicAttendance(String lct) {

        if (!mLoading) {
            mLoading = true;
            HashMap<String, Object> postMap = new HashMap<String, Object>();
            postMap.put("location", lct);
            postMap.put("time", mTime);
            postMap.put("dist", mDist);
            postMap.put("userID", Integer.valueOf(ManagerFactory.managerFactory().accountManager().getAccount()
                    .getUserID().trim()));
            postMap.put("classID", mClass.getClassID());

            mAttendance.setLocation(lct);
            mAttendance.setTime(mTime);
            mAttendance.setDist(mDist);
            mAttendance.setUserID(Integer.valueOf(ManagerFactory.managerFactory().accountManager().getAccount()
                    .getUserID().trim()));
            mAttendance.setClassID(mClass.getClassID());
            // Only publickSuccessed and onFailed act on this screen; the remaining callbacks are
            // left empty.
            mAttendanceManager.publicAttendance(postMap, new AttendanceManager.AttendanceCallback() {

                @Override
                public void updateAttendanceSuccessed() {

                }

                @Override
                public void requestAttendanceHisSuccessed(ArrayList<AttendanceHis> attendanceHises) {

                }

                @Override
                public void publickSuccessed(HashMap<String, Object> rtn) {
                    hideProgressDialog();
                    // If rtn is null, only the progress dialog is hidden; mLoading stays true, so
                    // later shakes do nothing.
                    if (rtn != null) {
                        // The casts expect "attendanceID" as an Integer and "createDate" as a Long
                        // in the returned map.
                        mAttendance.setId((Integer) rtn.get("attendanceID"));
                        mAttendance.setCreateDate((Long) rtn.get("createDate"));
                        // Storing the attendance lets a later visit to this class be forwarded
                        // directly by the AttendanceUtil.get check in onCreate.
                        AttendanceUtil.set(mAttendance);

                        Intent intent = new Intent(AttendanceActivity.this, Attendance1Activity.class);
                        intent.putExtra("attendance", mAttendance);
                        intent.putExtra("class", mClass);
                        startActivity(intent);
                        AttendanceActivity.this.finish();
                    }
                }

                @Override
                public void onFailed(String msg) {
                    // Clearing the flag lets another shake retry the whole flow, including a new
                    // location fix.
                    mLoading = false;
                    hideProgressDialog();
                    // The server's message is shown when StringUtil.valid accepts it; otherwise a
                    // generic "try again" text is shown.
                    if (StringUtil.valid(msg)) {
                        showMsg(msg,Toast.LENGTH_SHORT);
                    }
                    else {
                        showMsg("点名失败，请重试",Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void getLastAttendanceSuccessed(HashMap<String, Object> rtn) {

                }

                @Override
                public void getAttendanceSuccessed(AttendanceHis attendanceHis) {

                }

                @Override
                public void finishSuccessed() {

                }
            });
        }
    }

    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            // Stopping first makes isStarted false again on every outcome, which re-enables the
            // shake trigger in onSensorChanged.
            mLocationClient.stop();

            switch (location.getLocType()) {
                case BDLocation.TypeGpsLocation:
                case BDLocation.TypeOffLineLocation:
                case BDLocation.TypeNetWorkLocation:
                    // Longitude comes first: a fix at longitude 116.404 and latitude 39.915 gives
                    // "116.404,39.915". With the bd09ll coordinate type set in initLocation, the
                    // values are in that system.
                    String _location = location.getLongitude() + "," + location.getLatitude();
                    publicAttendance(_location);
                    break;
                // The failure branches only hide the progress dialog and toast. mLoading was never
                // set on these paths, so shaking again retries.
                case BDLocation.TypeCriteriaException:
                    hideProgressDialog();
                    showMsg("无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机",Toast.LENGTH_SHORT);
                    break;
                case BDLocation.TypeNetWorkException:
                    hideProgressDialog();
                    showMsg("定位失败，请检查网络是否通畅",Toast.LENGTH_SHORT);
                    break;
                default:
                    hideProgressDialog();
                    showMsg("定位失败，请检查网络是否通畅",Toast.LENGTH_SHORT);
                    break;
            }

        }
    }

    private void updateTimeAndDist() {
        mTimeText.setText(String.format("有效时间 %dmin", mTime));
        mDistText.setText(String.format("有效距离 %dm", mDist));
    }

    private void updateDialogTimeAndDist(TextView time, TextView dist) {
        time.setText(String.format("%d min", mTime));
        dist.setText(String.format("%d m", mDist));
    }

    /**
     * Takes a View so it can serve as a click handler. The plus and minus buttons change mTime and
     * mDist directly, and only the dialog's labels refresh on each press. OK additionally
     * refreshes the main screen's text, so a dialog closed some other way keeps the new values but
     * leaves the main text stale.
     */
    public void attendanceSetting(View view) {
        final MyDialog dialog = new MyDialog(this, R.style.myDialogTheme, R.layout.attendance_setting_layout);
        final TextView dialogTime = (TextView) dialog.findViewById(R.id.attendance_setting_dialog_time);
        final TextView dialogDist = (TextView) dialog.findViewById(R.id.attendance_setting_dialog_dist);
        dialog.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
                updateTimeAndDist();
            }
        });

        updateDialogTimeAndDist(dialogTime, dialogDist);
        ImageView timeJia = (ImageView) dialog.findViewById(R.id.time_jia);
        ImageView timeJian = (ImageView) dialog.findViewById(R.id.time_jian);
        ImageView distJia = (ImageView) dialog.findViewById(R.id.dist_jia);
        ImageView distJian = (ImageView) dialog.findViewById(R.id.dist_jian);
        timeJian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 1 the decrement is refused with a toast, so time cannot drop below 1 minute.
                if (mTime <= 1) {
                    showMsg("时间最少不小于1分钟。",Toast.LENGTH_SHORT);
                }
                else {
                    mTime--;
                    updateDialogTimeAndDist(dialogTime, dialogDist);
                }
            }
        });
        timeJia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At 10 the increment is refused, so 10 minutes is the upper bound.
                if (mTime >= 10) {
                    showMsg("时间最多不超过10分钟。",Toast.LENGTH_SHORT);
                }
                else {
                    mTime++;
                    updateDialogTimeAndDist(dialogTime, dialogDist);
                }
            }
        });
        distJian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps are 10 m, so from the default 50 four presses reach 10, where further
                // presses only toast.
                if (mDist <= 10) {
                    showMsg("距离最少不小于10米。",Toast.LENGTH_SHORT);
                }
                else {
                    mDist -= 10;
                    updateDialogTimeAndDist(dialogTime, dialogDist);
                }
            }
        });
        distJia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From 50, ten presses reach 150, after which increments are refused.
                if (mDist >= 150) {
                    showMsg("距离最多不超过150米。",Toast.LENGTH_SHORT);
                }
                else {
                    mDist += 10;
                    updateDialogTimeAndDist(dialogTime, dialogDist);
                }
            }
        });
        dialog.show();
    }

    /**
     * Opens the history for the same class and closes this screen.
     */
    public void attendanceHis(View v) {
        Intent intent = new Intent(this, AttendanceHisActivity.class);
        intent.putExtra("class", mClass);
        startActivity(intent);
        finish();
    }
}
