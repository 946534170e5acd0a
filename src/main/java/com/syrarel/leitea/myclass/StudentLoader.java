/*
 * Fetches two kinds of apply lists from the server with GET requests and hands them back as lists
 * of beans parsed from JSON. A fetch method stores its request type in the inherited mRequestType,
 * builds the URL from SERVICE_HOST and the IDs, and starts the request. handleResponse parses the
 * body with Gson into the list for that type. handleSucceed or handleFail then reads the same
 * mRequestType to choose which registered callback to call.
 */
package com.syrarel.leitea.myclass;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrarel.leitea.loader.BaseLoader;
import com.syrarel.leitea.util.StringUtil;

import java.lang.reflect.Type;
import java.util.List;

public class StudentLoader extends BaseLoader
{
  private Context mContext;
  private final static String ALL_APPLY = "%s/class/classApply/%s/%s";
  private final static String ALLCLASS_APPLY = "%s/class/getAllClassApply/%s";
  /**
   * These request tags only need to differ from each other; they steer both parsing and dispatch.
   */
  private final static int APPLY_REQUEST_TYPE = 12;
  private final static int ALL_APPLY_REQUEST_TYPE = 1;
  private StudentLoaderCallBack studentLoaderCallBack;
  private AllApplyLoaderCallBack allApplyCallBack;
  private List<StudentBean> studentsList;
  private List<AllApplyBean> allApplyList;

  public StudentLoader(Context mContext)
  {
    super(mContext);
    this.mContext = mContext;
  }

  public void setStudentApplyCallBack(StudentLoaderCallBack studentLoaderCallBack)
  {
    this.studentLoaderCallBack = studentLoaderCallBack;
  }

  public void setAllApplyCallBack(AllApplyLoaderCallBack allApplyCallBack)
  {
    this.allApplyCallBack = allApplyCallBack;
  }

  public interface StudentLoaderCallBack
  {
    void getStudentApplySuccessed(List<StudentBean> studentsList);

    void getStudentApplyFailed();
  }

  public interface AllApplyLoaderCallBack
  {
    void getAllApplyListSuccessed(List<AllApplyBean> allApplyList);

    void getAllApplyListFailed();
  }

  /**
   * With userID "u1" and classID "c9" the URL becomes SERVICE_HOST followed by
   * "/class/classApply/u1/c9". setStudentApplyCallBack must be called first, since handleSucceed
   * and handleFail call that callback without a null check.
   */
  public void getStudentsApply(String userID, String classID)
  {
    mRequestType = APPLY_REQUEST_TYPE;
    mUrl = String.format(ALL_APPLY, SERVICE_HOST, userID, classID);
    setUrl(mUrl);
    executeGet();
  }

  public void getAllApplyList(String userID)
  {
    mRequestType = ALL_APPLY_REQUEST_TYPE;
    mUrl = String.format(ALLCLASS_APPLY, SERVICE_HOST, userID);
    setUrl(mUrl);
    executeGet();
  }

  @Override
  public boolean handleResponse(String response)
  {
    // A body that StringUtil.valid rejects stops here with false and is never parsed.
    if (!StringUtil.valid(response))
    {
      return false;
    }

    switch (mRequestType)
    {
      case ALL_APPLY_REQUEST_TYPE:
        Type allapplyType = new TypeToken<List<AllApplyBean>>()
        {
        }.getType();
        Gson allapplyGson = new Gson();
        allApplyList = allapplyGson.fromJson(response, allapplyType);
        break;
      case APPLY_REQUEST_TYPE:
        Type studentType = new TypeToken<List<StudentBean>>()
        {
        }.getType();
        Gson gson = new Gson();
        studentsList = gson.fromJson(response, studentType);
        break;
      default:
        break;
    }

    // Once past the validity check, true is returned for any request type, including an unknown
    // one that parsed nothing.
    return true;
  }

  @Override
  public void handleCancel()
  {

  }

  @Override
  public void handleSucceed()
  {
    if (mRequestType == APPLY_REQUEST_TYPE)
    {
      studentLoaderCallBack.getStudentApplySuccessed(studentsList);
    }
    if (mRequestType == ALL_APPLY_REQUEST_TYPE)
    {
      allApplyCallBack.getAllApplyListSuccessed(allApplyList);
    }
  }

  @Override
  public void handleFail()
  {
    if (mRequestType == APPLY_REQUEST_TYPE)
    {
      studentLoaderCallBack.getStudentApplyFailed();
    }
    if (mRequestType == ALL_APPLY_REQUEST_TYPE)
    {
      allApplyCallBack.getAllApplyListFailed();
    }
  }

  @Override
  public void handleDestroy()
  {

  }
}
