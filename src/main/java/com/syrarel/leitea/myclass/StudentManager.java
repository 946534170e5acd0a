/*
 * Wraps StudentLoader so callers receive apply lists through the manager's own callback
 * interfaces. Each method builds a new loader, registers an adapter that forwards the loader's
 * list or failure to the caller, and then starts the fetch. Because every call gets its own
 * loader, each instance only ever carries one request type.
 */
package com.syrarel.leitea.myclass;

import android.content.Context;

import java.util.List;

public class StudentManager
{
  private Context mContext;

  public StudentManager(Context mContext)
  {
    this.mContext = mContext;
  }

  public void getStudentApplyList(String userID, String classID,
                                  final StudentManagerCallBack studentManagerCallBack)
  {
    StudentLoader studentLoader = new StudentLoader(mContext);
    studentLoader.setStudentApplyCallBack(new StudentLoader.StudentLoaderCallBack()
    {
      @Override
      public void getStudentApplySuccessed(List<StudentBean> studentsList)
      {
        studentManagerCallBack.getStudentApplySuccessed(studentsList);
      }

      @Override
      public void getStudentApplyFailed()
      {
        studentManagerCallBack.getStudentApplyFailed();
      }
    });
    studentLoader.getStudentsApply(userID, classID);
  }

  /**
   * The loader's getAllApplyListSuccessed and getAllApplyListFailed are passed on as the caller's
   * getAllApplySuccessed and getAllApplyFailed; the parsed list is handed over directly.
   */
  public void getAllApplyList(String userID,
                              final AllApplyManagerCallBack allApplyManagerCallBack){
    StudentLoader studentLoader = new StudentLoader(mContext);
    studentLoader.setAllApplyCallBack(new StudentLoader.AllApplyLoaderCallBack()
    {
      @Override
      public void getAllApplyListSuccessed(List<AllApplyBean> allApplyList)
      {
        allApplyManagerCallBack.getAllApplySuccessed(allApplyList);
      }

      @Override
      public void getAllApplyListFailed()
      {
        allApplyManagerCallBack.getAllApplyFailed();
      }
    });
    studentLoader.getAllApplyList(userID);
  }

  public interface StudentManagerCallBack
  {
    void getStudentApplySuccessed(List<StudentBean> studentsList);
    void getStudentApplyFailed();
  }

  public interface AllApplyManagerCallBack
  {
    void getAllApplySuccessed(List<AllApplyBean> allApplyList);
    void getAllApplyFailed();
  }
}
