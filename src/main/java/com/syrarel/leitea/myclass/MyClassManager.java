/*
 * Turns each class action (the all and one apply actions, name, code, info, date, year, archive
 * state, deletion and course selection) into a one-shot request on a newly built MyClassLoader.
 * Every public method follows the same order: build the loader with the stored context, register
 * an anonymous loader callback, then start the matching loader call. Each anonymous callback
 * forwards only the success and failure events of its own action to the caller's interface. The
 * loader's other events get empty bodies, so they are dropped. No state is kept between calls
 * apart from the context.
 */
package com.syrarel.leitea.myclass;

import android.content.Context;

public class MyClassManager
{
  /**
   * Context handed to every MyClassLoader this manager builds; it is the only state shared between
   * calls, so separate calls never share a loader or a callback.
   */
  private Context mContext;

  public MyClassManager(Context mContext)
  {
    this.mContext = mContext;
  }

  /**
   * Starts the all-apply action and reports its outcome through the caller's onAllApplySuccessed
   * or onAllApplyFailed; the caller's one-apply methods are never invoked from here. The callback
   * argument is not checked, so a null one throws a NullPointerException once a forwarding method
   * runs.
   */
  public void onAllApply(String userID, String classID, String actionType,
                         String course, final MyClassApplyCallBack myClassApplyCallBack){
    MyClassLoader myClassLoader = new MyClassLoader(mContext);
    // The callback is registered before onAllApply is called below, so the loader already holds a
    // listener when it reports.
    myClassLoader.setApplyCallback(new MyClassLoader.ClassLoaderApply()
    {
      @Override
      public void onAllApplySuccessed()
      {
        myClassApplyCallBack.onAllApplySuccessed();
      }

      @Override
      public void onAllApplyFailed(String errorMsg)
      {
        myClassApplyCallBack.onAllApplyFailed(errorMsg);
      }

      // One-apply events do not belong to this action, so they are ignored here.
      @Override
      public void onOneApplySuccessed()
      {

      }

      @Override
      public void onOneApplyFailed(String errorMsg)
      {

      }
    });
    myClassLoader.onAllApply(userID, classID, actionType, course);
  }

  /**
   * Same pattern as onAllApply with noteID added to the arguments; here only the one-apply events
   * reach the caller, and the all-apply ones are ignored.
   */
  public void onOneApply(String userID, String classID, String noteID, String actionType,
                         String course, final MyClassApplyCallBack myClassApplyCallBack){
    MyClassLoader myClassLoader = new MyClassLoader(mContext);

    myClassLoader.setApplyCallback(new MyClassLoader.ClassLoaderApply()
    {
      @Override
      public void onAllApplySuccessed()
      {

      }

      @Override
      public void onAllApplyFailed(String errorMsg)
      {

      }

      @Override
      public void onOneApplySuccessed()
      {
        myClassApplyCallBack.onOneApplySuccessed();
      }

      @Override
      public void onOneApplyFailed(String errorMsg)
      {
        myClassApplyCallBack.onOneApplyFailed(errorMsg);
      }
    });
    myClassLoader.onOneApply(userID, classID, noteID, actionType, course);
  }

  /**
   * Sends only className; success and failure arrive through the caller's
   * onUpdateClassNameSuccessed or onUpdateClassNameFailed, on an interface the caller shares with
   * updateClassCode.
   */
  public void updateClassName(String userID, String classID, String className,
                         final MyClassUpdateNameCodeCallBack myClassUpdateNameCodeCallBack){
    MyClassLoader myClassLoader = new MyClassLoader(mContext);
    myClassLoader.setMyClassLoaderNameCodeCallback(new MyClassLoader.MyClassLoaderNameCodeCallback()
    {
      @Override
      public void onUpdateClassNameSuccessed()
      {
      myClassUpdateNameCodeCallBack.onUpdateClassNameSuccessed();
      }

      // The loader's method is named onUpdateClassNameFail and the caller's is
      // onUpdateClassNameFailed; the error message passes through unchanged.
      @Override
      public void onUpdateClassNameFail(String errorMsg)
      {
        myClassUpdateNameCodeCallBack.onUpdateClassNameFailed(errorMsg);
      }

      // Code events belong to updateClassCode and are dropped here, even though both methods use
      // the same callback types.
      @Override
      public void onUpdateClassCodeSuccessed()
      {

      }

      @Override
      public void onUpdateClassCodeFail(String errorMsg)
      {

      }
    });
    myClassLoader.updateClassName(userID, classID, className);
  }

  /**
   * Mirror of updateClassName for the class code: it fills the code half of the shared name/code
   * callback and leaves the name half empty. One MyClassUpdateNameCodeCallBack implementation can
   * therefore serve both methods and still tell their results apart.
   */
  public void updateClassCode(String userID, String classID, String classCode, final MyClassUpdateNameCodeCallBack myClassUpdateNameCodeCallBack)
  {
    MyClassLoader myClassLoader = new MyClassLoader(mContext);
    myClassLoader.setMyClassLoaderNameCodeCallback(new MyClassLoader.MyClassLoaderNameCodeCallback()
    {
      @Override
      public void onUpdateClassNameSuccessed()
      {
       
      }

      @Override
      public void onUpdateClassNameFail(String errorMsg)
      {
        
      }

      @Override
      public void onUpdateClassCodeSuccessed()
      {
        myClassUpdateNameCodeCallBack.onUpdateClassCodeSuccessed();
      }

      @Override
      public void onUpdateClassCodeFail(String errorMsg)
      {
        myClassUpdateNameCodeCallBack.onUpdateClassCodeFailed(errorMsg);
      }
    });
    myClassLoader.updateClassCode(userID, classID, classCode);
  }

  /**
   * Sends description and school together in one request; the loader's info events are forwarded
   * to onUpdateClassInfoSuccessed or onUpdateClassInfoFailed.
   */
  public void updateClassInfo(String userID, String classID, String description,
                              String school, final MyClassUpdateInfoCallBack myClassUpdateInfoCallBack)
  {
    MyClassLoader myClassLoader = new MyClassLoader(mContext);
    myClassLoader.setMyClassLoaderCallback(new MyClassLoader.MyClassLoaderCallback()
    {
      @Override
      public void onUpdateInfoSuccessed()
      {
        myClassUpdateInfoCallBack.onUpdateClassInfoSuccessed();
      }

      @Override
      public void onUpdateInfoFailed(String errorMsg)
      {
        myClassUpdateInfoCallBack.onUpdateClassInfoFailed(errorMsg);
      }

      // MyClassLoaderCallback also carries the delete events used by deleteClass; they are ignored
      // for an info update.
      @Override
      public void onDeleteClassSuccessed()
      {

      }

      @Override
      public void onDeleteClassFailed(String errorMsg)
      {

      }
    });
    myClassLoader.updateClassInfo(userID, classID, description, school);
  }

  /**
   * Uses the same MyClassLoaderCallback type as updateClassInfo but wires only its delete pair to
   * the caller's MyClassManagerCallBack.
   */
  public void deleteClass(String userID, String classID, final MyClassManagerCallBack classManagerCallBack)
  {
    MyClassLoader myClassLoader = new MyClassLoader(mContext);
    myClassLoader.setMyClassLoaderCallback(new MyClassLoader.MyClassLoaderCallback()
    {
      @Override
      public void onUpdateInfoSuccessed()
      {

      }

      @Override
      public void onUpdateInfoFailed(String errorMsg)
      {

      }

      @Override
      public void onDeleteClassSuccessed()
      {
        classManagerCallBack.onDeleteClassSuccessed();
      }

      @Override
      public void onDeleteClassFailed(String errorMsg)
      {
        classManagerCallBack.onDeleteClassFailed(errorMsg);
      }
    });
    myClassLoader.deleteClass(userID, classID);
  }

  /**
   * The loader reports this action as a create-time update; those events are passed on as the
   * caller's date events, while the year pair is left empty.
   */
  public void updateDate(String userID, String classID, String date,
                         final MyClassUpdateDateYearCallBack myClassUpdateDateYearCallBack)
  {
    MyClassLoader myClassLoader = new MyClassLoader(mContext);
    myClassLoader.setMyClassLoaderDateYearCallback(new MyClassLoader.MyClassLoaderDateYearCallback()
    {
      @Override
      public void onUpdateClassCreateTimeSuccessed()
      {
        myClassUpdateDateYearCallBack.onUpdateClassDateSuccessed();
      }

      @Override
      public void onUpdateClassCreateTimeFail(String errorMsg)
      {
        myClassUpdateDateYearCallBack.onUpdateClassDateFailed(errorMsg);
      }

      @Override
      public void onUpdateClassYearSuccessed()
      {

      }

      @Override
      public void onUpdateClassYearFail(String errorMsg)
      {

      }
    });
    myClassLoader.updateDate(userID, classID, date);
  }

  /**
   * Counterpart of updateDate on the same callback types: only the loader's year events are
   * forwarded.
   */
  public void updateYear(String userID, String classID, String year,
                         final MyClassUpdateDateYearCallBack myClassUpdateDateYearCallBack)
  {
    MyClassLoader myClassLoader = new MyClassLoader(mContext);
    myClassLoader.setMyClassLoaderDateYearCallback(new MyClassLoader.MyClassLoaderDateYearCallback()
    {
      @Override
      public void onUpdateClassCreateTimeSuccessed()
      {

      }

      @Override
      public void onUpdateClassCreateTimeFail(String errorMsg)
      {

      }

      @Override
      public void onUpdateClassYearSuccessed()
      {
        myClassUpdateDateYearCallBack.onUpdateClassYearSuccessed();
      }

      @Override
      public void onUpdateClassYearFail(String errorMsg)
      {
        myClassUpdateDateYearCallBack.onUpdateClassYearFailed(errorMsg);
      }
    });
    myClassLoader.updateYear(userID, classID, year);
  }

  /**
   * The shared archive callback has both an archive and an un-archive pair, and only the archive
   * pair is filled here.
   */
  public void archiveClass(String userID, String classID,
                           final MyClassUpdateArchiveCallBack myClassUpdateArchiveCallBack)
  {
    MyClassLoader myClassLoader = new MyClassLoader(mContext);
    myClassLoader.setMyClassLoaderArchiveCallback(new MyClassLoader.MyClassLoaderArchiveCallback()
    {
      @Override
      public void onUpdateClassArchiveSuccessed()
      {
        myClassUpdateArchiveCallBack.onUpdateClassArchiveSuccessed();
      }

      @Override
      public void onUpdateClassArchiveFail(String errorMsg)
      {
        myClassUpdateArchiveCallBack.onUpdateClassArchiveFailed(errorMsg);
      }

      @Override
      public void onUpdateClassUNArchiveSuccessed()
      {

      }

      @Override
      public void onUpdateClassUNArchiveFail(String errorMsg)
      {

      }
    });
    myClassLoader.archiveClass(userID, classID);
  }

  /**
   * Reverses archiveClass through the same callback types, forwarding only the un-archive events.
   */
  public void unArchiveClass(String userID, String classID,
                             final MyClassUpdateArchiveCallBack myClassUpdateArchiveCallBack)
  {
    MyClassLoader myClassLoader = new MyClassLoader(mContext);
    myClassLoader.setMyClassLoaderArchiveCallback(new MyClassLoader.MyClassLoaderArchiveCallback()
    {
      @Override
      public void onUpdateClassArchiveSuccessed()
      {

      }

      @Override
      public void onUpdateClassArchiveFail(String errorMsg)
      {

      }

      @Override
      public void onUpdateClassUNArchiveSuccessed()
      {
        myClassUpdateArchiveCallBack.onUpdateClassUNArchiveSuccessed();
      }

      @Override
      public void onUpdateClassUNArchiveFail(String errorMsg)
      {
        myClassUpdateArchiveCallBack.onUpdateClassUNArchiveFailed(errorMsg);
      }
    });
    myClassLoader.unArchiveClass(userID, classID);
  }

  /**
   * The loader's setter and request names differ from this method's
   * (setMyClassCheckedCourseCallback and onUpdateCheckedCourse). Its callback has exactly two
   * events, so unlike the other actions nothing is dropped.
   */
  public void updateCheckedCourse(String userID, String classID, String selectCourseID,
                                  final MyClassCoursesCallBack myClassCoursesCallBack)
  {
    MyClassLoader myClassLoader = new MyClassLoader(mContext);
    myClassLoader.setMyClassCheckedCourseCallback(new MyClassLoader.MyClassLoaderCoursesCallBack()
    {
      @Override
      public void onUpdateCheckedCourseSuccessed()
      {
        myClassCoursesCallBack.onUpdateCheckedCourseSuccessed();
      }

      @Override
      public void onUpdateCheckedCourseFailed(String errorMsg)
      {
        myClassCoursesCallBack.onUpdateCheckedCourseFailed(errorMsg);
      }
    });
    myClassLoader.onUpdateCheckedCourse(userID, classID, selectCourseID);
  }

  /**
   * Caller-side interfaces follow; four of the seven pair two actions in one type, so a single
   * listener can handle both and tells them apart by each action's own success and failure pair.
   */
  public interface MyClassCoursesCallBack
  {
    void onUpdateCheckedCourseSuccessed();
    void onUpdateCheckedCourseFailed(String errorMsg);
  }

  public interface MyClassUpdateArchiveCallBack
  {
    void onUpdateClassArchiveSuccessed();
    void onUpdateClassArchiveFailed(String errorMsg);
    void onUpdateClassUNArchiveSuccessed();
    void onUpdateClassUNArchiveFailed(String errorMsg);
  }

  public interface MyClassUpdateDateYearCallBack
  {
    void onUpdateClassDateSuccessed();
    void onUpdateClassDateFailed(String errorMsg);
    void onUpdateClassYearSuccessed();
    void onUpdateClassYearFailed(String errorMsg);
  }

  public interface MyClassManagerCallBack
  {
    void onDeleteClassSuccessed();
    void onDeleteClassFailed(String errorMsg);
  }

  public interface MyClassUpdateInfoCallBack
  {
    void onUpdateClassInfoSuccessed();
    void onUpdateClassInfoFailed(String errorMsg);
  }

  public interface MyClassUpdateNameCodeCallBack
  {
    void onUpdateClassNameSuccessed();
    void onUpdateClassNameFailed(String errorMsg);
    void onUpdateClassCodeSuccessed();
    void onUpdateClassCodeFailed(String errorMsg);
  }

  /**
   * Failure methods receive the loader's error message as given; the manager never builds one
   * itself.
   */
  public interface MyClassApplyCallBack
  {
    void onAllApplySuccessed();
    void onAllApplyFailed(String errorMsg);
    void onOneApplySuccessed();
    void onOneApplyFailed(String errorMsg);
  }
}
