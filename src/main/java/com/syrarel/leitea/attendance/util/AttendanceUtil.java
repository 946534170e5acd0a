/*
 * Keeps at most one pending attendance per class in the "attendance" SharedPreferences, stored as
 * JSON under the class ID, and treats it as live only while validAttendance holds. set writes an
 * entry and remove deletes one, and both announce the change with an ACTION_NEWACTTENDANCE
 * broadcast. The two readers parse the same fields, restore the class ID from the key and purge an
 * entry once it has expired. They differ only in whether that purge is broadcast.
 */
package com.syrarel.leitea.attendance.util;

import android.content.Intent;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.attendance.model.Attendance;
import com.syrarel.leitea.util.JsonUtil;
import com.syrarel.leitea.util.StringUtil;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceUtil {
    /**
     * Works like get but deletes an expired entry directly, without the broadcast that remove
     * would send.
     */
    public static Attendance getAttendanceNotsendBroadcast(int classID) {
        // The key is the class ID as a string; the empty default means nothing is stored, and the
        // method returns null.
        String attendanceJsonStr = LEIApplication.getInstance().getSharePref("attendance").getString("" + classID, "");

        if (StringUtil.valid(attendanceJsonStr)) {
            try {


                JSONObject jsonObject = new JSONObject(attendanceJsonStr);

                Attendance attendance = new Attendance();
                attendance.setCreateDate(JsonUtil.getLong(jsonObject, "createDate"));
                attendance.setTime(JsonUtil.getInt(jsonObject, "time"));
                attendance.setId(JsonUtil.getInt(jsonObject, "id"));

                attendance.setDist(JsonUtil.getInt(jsonObject, "dist"));
                attendance.setLocation(JsonUtil.getString(jsonObject, "location"));
                attendance.setClassID(classID);
                if (validAttendance(attendance)) {
                    return attendance;
                } else {
                    LEIApplication.getInstance().getSharePref("attendance").edit().remove("" + attendance.getClassID()).commit();
                    return null;
                }

            } catch (JSONException e) {
                // Unparseable JSON yields null and leaves the entry stored, so later reads fail
                // the same way.
                e.printStackTrace();
            }
        }
        return null;

    }

    public static Attendance get(int classID) {
        String attendanceJsonStr = LEIApplication.getInstance().getSharePref("attendance").getString("" + classID, "");

        if (StringUtil.valid(attendanceJsonStr)) {
            try {


                JSONObject jsonObject = new JSONObject(attendanceJsonStr);

                Attendance attendance = new Attendance();
                attendance.setCreateDate(JsonUtil.getLong(jsonObject, "createDate"));
                attendance.setTime(JsonUtil.getInt(jsonObject, "time"));
                attendance.setId(JsonUtil.getInt(jsonObject, "id"));

                attendance.setDist(JsonUtil.getInt(jsonObject, "dist"));
                attendance.setLocation(JsonUtil.getString(jsonObject, "location"));
                attendance.setClassID(classID);
                if (validAttendance(attendance)) {
                    return attendance;
                } else {
                    // Goes through remove so that listeners of the broadcast learn that the
                    // expired entry is gone.
                    remove(attendance);

                    return null;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;

    }


    /**
     * The class ID is not written into the JSON because it is the key; the readers take it back
     * from there.
     */
    public static void set(Attendance attendance) {

        JSONObject jsonObject = new JSONObject();


        try {
            jsonObject.put("time", attendance.getTime());
            jsonObject.put("createDate", attendance.getCreateDate());
            jsonObject.put("id", attendance.getId());
            jsonObject.put("time", attendance.getTime());
            jsonObject.put("dist", attendance.getDist());
            jsonObject.put("location", attendance.getLocation());
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // commit writes synchronously, so the entry is stored before the broadcast goes out.
        LEIApplication.getInstance().getSharePref("attendance").edit().putString("" + attendance.getClassID(), jsonObject.toString()).commit();

        LEIApplication.getInstance().sendBroadcast(new Intent("ACTION_NEWACTTENDANCE"));

    }

    /**
     * Deletes by class ID alone, so any Attendance with the same class ID clears the stored entry.
     */
    public static void remove(Attendance attendance) {
        LEIApplication.getInstance().getSharePref("attendance").edit().remove("" + attendance.getClassID()).commit();
        LEIApplication.getInstance().sendBroadcast(new Intent("ACTION_NEWACTTENDANCE"));
    }

    // An attendance stays valid for its duration in minutes after creation
    public static boolean validAttendance(Attendance attendance) {
        // The time value is in minutes: with time 5 the window is 300000 ms, so an entry created 4
        // minutes ago is valid and one created exactly 5 minutes ago is not. A null attendance is
        // invalid.
        return attendance != null && Calendar.getInstance().getTimeInMillis() - attendance.getCreateDate() < attendance.getTime() * 60 * 1000;
    }
}
