/*
 * Sends attendance requests to a service and turns the JSON replies into models for one registered
 * callback. Each public request method records its kind in request_type, sets the URL and runs a
 * GET or POST through the base loader; handleResponse parses the reply for that kind into shared
 * fields, and handleSucceed hands those fields to the matching callback method. request_type is
 * read when the reply is handled, so it must still hold the kind of the request whose reply that
 * is. Failures reach onFailed with err_msg, which this class sets only from the finish and update
 * replies.
 */
package com.syrarel.leitea.attendance.loader;

import android.content.Context;

import com.syrarel.leitea.attendance.model.Attendance;
import com.syrarel.leitea.attendance.model.AttendanceHis;
import com.syrarel.leitea.attendance.model.AttendanceUser;
import com.syrarel.leitea.loader.BaseLoader;
import com.syrarel.leitea.util.JsonUtil;
import com.syrarel.leitea.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendanceLoader extends BaseLoader {

  /**
   * Request kinds stored in request_type; handleResponse and handleSucceed both switch on them.
   */
  private final int PUBLIC_ATTENDANCE = 1;
  private final int FINISH_ATTENDANCE = 2;
  private final int GET_ATTENDANCE = 3;
  private final int UPDATE_ATTENDANCE = 4;
  private final int REQUEST_ATTENDANCE_HIS = 5;
  private final int REQUEST_LAST_ATTENDANCE = 6;

  /**
   * Kind of the last request started, read when its reply is handled.
   */
  private int request_type;

  private AttendanceCallback mAttendanceCallback;

  private AttendanceHis mAttendanceHis;
  private ArrayList<AttendanceHis> mAttendanceHises;
  private ArrayList<AttendanceUser> mAttendanceUsers;
  /**
   * Result map for publish and last-attendance replies; publish reuses and overwrites an existing
   * map, while last-attendance replaces it with a new one.
   */
  private HashMap<String, Object> mResult;
  private int mStatus;
  private Attendance mAttendance;

  /**
   * Each success method matches one request kind; onFailed serves every kind.
   */
  public interface AttendanceCallback {
    void onPublickSuccessed(HashMap<String, Object> result);

    void onFinishSuccessed();

    void onGetAttendanceSuccessed(AttendanceHis updates);

    void onUpdateAttendanceSuccessed();

    void onRequestAttendanceHisSuccessed(ArrayList<AttendanceHis> updates);

    void onRequestLastAttendanceSuccessed(HashMap<String, Object> result);

    void onFailed(String err_msg);
  }

  public AttendanceLoader(Context context) {
    super(context);
  }

  /**
   * Posts the caller's map as one JSON object, one field per entry.
   */
  public void publishAttendanceRecord(HashMap<String, Object> attendanceMap) {
    request_type = PUBLIC_ATTENDANCE;
    setUrl(String.format("%s/newAttendance/publishAttendanceRecord", SERVICE_HOST));
    JSONObject jsonObject = new JSONObject(attendanceMap);
    executePost(jsonObject.toString());
  }

  /**
   * The body keys, including attanceID, are sent as written; if building the body throws, no
   * request is sent.
   */
  public void finishAttendance(int userID, int classID, int attanceID) {
    request_type = FINISH_ATTENDANCE;
    setUrl(String.format("%s/newAttendance/finishAttendance", SERVICE_HOST));
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("userID", userID);
      jsonObject.put("classID", classID);
      jsonObject.put("attanceID", attanceID);
      executePost(jsonObject.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  public void requestAttendance(int attendanceID) {
    request_type = GET_ATTENDANCE;
    setUrl(String.format("%s/newAttendance/getAttendanceDetail/%d", SERVICE_HOST, attendanceID));
    executeGet();
  }

  /**
   * Sends each user's ID and status; a null list yields an empty users array. Unlike
   * finishAttendance, the post goes out even if building the body threw.
   */
  public void updateAttendance(int attendanceID, ArrayList<AttendanceUser> attendanceUsers) {
    request_type = UPDATE_ATTENDANCE;
    setUrl(String.format("%s/newAttendance/signByTea", SERVICE_HOST));
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("attendanceID", attendanceID);
      JSONArray jsonArray = new JSONArray();
      if (attendanceUsers != null) {
        for (AttendanceUser au : attendanceUsers) {
          JSONObject js = new JSONObject();
          js.put("userID", au.getUserID());
          js.put("status", au.getStatus());
          jsonArray.put(js);
        }
      }
      jsonObject.put("users", jsonArray);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    executePost(jsonObject.toString());
  }

  /**
   * Path segments are user, class and page, in that order.
   */
  public void requestHis(int userID, int classID, int page) {
    request_type = REQUEST_ATTENDANCE_HIS;
    setUrl(String.format("%s/newAttendance/getHistoryAttendanceRecord/%d/%d/%d", SERVICE_HOST,
        userID, classID, page));
    executeGet();
  }

  public void requestLastAttendance(int userID, int classID) {
    request_type = REQUEST_LAST_ATTENDANCE;
    setUrl(String.format("%s/newAttendance/getRecentAttendanceRecord/%d/%d", SERVICE_HOST, userID,
        classID));
    executeGet();
  }

  /**
   * Returns false when StringUtil.valid rejects the body, when parsing throws JSONException, or
   * when a finish or update reply has status fail; otherwise true, including for a request_type no
   * case matches.
   */
  @Override public boolean handleResponse(String repsonse) {
    if (!StringUtil.valid(repsonse)) {
      return false;
    }

    switch (request_type) {
      case PUBLIC_ATTENDANCE: {
        try {
          JSONObject jsonObject = new JSONObject(repsonse);
          if (mResult == null) {
            mResult = new HashMap<>();
          }
          mResult.put("createDate", JsonUtil.getLong(jsonObject, "createDate"));
          mResult.put("attendanceID", JsonUtil.getInt(jsonObject, "attendanceID"));
        } catch (JSONException e) {
          e.printStackTrace();
          return false;
        }
        break;
      }

      case FINISH_ATTENDANCE: {
        try {
          JSONObject jsonObject = new JSONObject(repsonse);
          String status = JsonUtil.getString(jsonObject, "status");
          // A reply with status fail carries its reason in msg, kept in err_msg for onFailed.
          if (status.equals("fail")) {
            err_msg = JsonUtil.getString(jsonObject, "msg");
            return false;
          }
        } catch (JSONException e) {
          e.printStackTrace();
          return false;
        }
        break;
      }

      case GET_ATTENDANCE: {
        try {
          JSONObject jsonObject = new JSONObject(repsonse);
          mAttendanceHis = new AttendanceHis();
          mAttendanceHis.setAttendanceID(JsonUtil.getInt(jsonObject, "attendanceID"));
          mAttendanceHis.setCreateDate(JsonUtil.getLong(jsonObject, "createDate"));

          // A missing users key leaves an empty user list rather than null.
          JSONArray users = null;
          if (JsonUtil.exists(jsonObject, "users")) {
            users = jsonObject.getJSONArray("users");
          }
          ArrayList<AttendanceUser> attendanceUsers = new ArrayList<>();
          if (users != null) {
            for (int j = 0; j < users.length(); j++) {
              JSONObject jsonObject1 = users.getJSONObject(j);
              AttendanceUser attendanceUser = AttendanceUser.jsonToUser(jsonObject1);
              attendanceUsers.add(attendanceUser);
            }
          }
          mAttendanceHis.setAttendanceUsers(attendanceUsers);
        } catch (JSONException e) {
          e.printStackTrace();
          return false;
        }
        break;
      }

      case UPDATE_ATTENDANCE: {
        try {
          JSONObject jsonObject = new JSONObject(repsonse);
          String status = JsonUtil.getString(jsonObject, "status");
          if (status.equals("fail")) {
            err_msg = JsonUtil.getString(jsonObject, "msg");
            return false;
          }
        } catch (JSONException e) {
          e.printStackTrace();
          return false;
        }
        break;
      }

      case REQUEST_ATTENDANCE_HIS: {
        // One list is reused and cleared, so the list handed to the callback for an earlier page
        // is emptied when the next reply is parsed.
        if (mAttendanceHises == null) {
          mAttendanceHises = new ArrayList<>();
        } else {
          mAttendanceHises.clear();
        }
        try {
          // The history reply is a top-level JSON array with one object per record.
          JSONArray jsonArray = new JSONArray(repsonse);
          for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            AttendanceHis attendanceHis = new AttendanceHis();
            attendanceHis.setAttendanceID(JsonUtil.getInt(jsonObject, "attendanceID"));
            attendanceHis.setCreateDate(JsonUtil.getLong(jsonObject, "createDate"));
            mAttendanceHises.add(attendanceHis);

            JSONArray users = null;
            if (JsonUtil.exists(jsonObject, "users")) {
              users = jsonObject.getJSONArray("users");
            }
            // Each record gets its own new list, so records do not share users; the field ends up
            // holding the last record's list.
            mAttendanceUsers = new ArrayList<>();
            if (users != null) {
              for (int j = 0; j < users.length(); j++) {
                JSONObject jsonObject1 = users.getJSONObject(j);
                AttendanceUser attendanceUser = AttendanceUser.jsonToUser(jsonObject1);
                mAttendanceUsers.add(attendanceUser);
              }
            }
            attendanceHis.setAttendanceUsers(mAttendanceUsers);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          return false;
        }
        break;
      }

      case REQUEST_LAST_ATTENDANCE: {
        try {
          JSONObject jsonObject = new JSONObject(repsonse);
          int attendanceID = JsonUtil.getInt(jsonObject, "attendanceID");
          long createDate = JsonUtil.getLong(jsonObject, "createDate");
          int userSize = JsonUtil.getInt(jsonObject, "userSize");
          // Builds a fresh map on every reply, unlike the publish case, which reuses mResult.
          mResult = new HashMap<>();
          mResult.put("attendanceID", attendanceID);
          mResult.put("createDate", createDate);
          mResult.put("userSize", userSize);
        } catch (JSONException e) {
          e.printStackTrace();
          return false;
        }
        break;
      }
    }
    return true;
  }

  /**
   * Passes the fields filled by handleResponse for the current request_type; with no callback set,
   * the result is dropped.
   */
  @Override public void handleSucceed() {
    if (mAttendanceCallback != null) {
      switch (request_type) {
        case PUBLIC_ATTENDANCE: {
          mAttendanceCallback.onPublickSuccessed(mResult);
          break;
        }

        case FINISH_ATTENDANCE: {
          mAttendanceCallback.onFinishSuccessed();
          break;
        }

        case GET_ATTENDANCE: {
          mAttendanceCallback.onGetAttendanceSuccessed(mAttendanceHis);
          break;
        }

        case UPDATE_ATTENDANCE: {
          mAttendanceCallback.onUpdateAttendanceSuccessed();
          break;
        }

        case REQUEST_ATTENDANCE_HIS: {
          mAttendanceCallback.onRequestAttendanceHisSuccessed(mAttendanceHises);
          break;
        }

        case REQUEST_LAST_ATTENDANCE: {
          mAttendanceCallback.onRequestLastAttendanceSuccessed(mResult);
          break;
        }

        default:
          break;
      }
    }
  }

  @Override public void handleCancel() {

  }

  /**
   * err_msg is never cleared in this class, so it may still hold the message of an earlier failed
   * reply.
   */
  @Override public void handleFail() {
    if (mAttendanceCallback != null) {
      mAttendanceCallback.onFailed(err_msg);
    }
  }

  @Override public void handleDestroy() {

  }

  /**
   * Holds a single callback; a later call replaces the earlier one.
   */
  public void setAttendanceCallback(AttendanceCallback attendanceCallback) {
    mAttendanceCallback = attendanceCallback;
  }
}
