/*
 * Wraps each class-test network request in a manager call that takes a manager-level callback.
 * Every public method builds its own TestLoder on the inherited mContext, installs an anonymous
 * loader callback that only relays the loader's success value or failure to the caller's callback,
 * and then starts the matching loader request. No loader or result is kept between calls, so
 * overlapping requests share no state. The outcome reaches the caller only through the callback
 * passed in, never through a return value.
 */
package com.syrarel.leitea.classtest.manager;

import android.content.Context;

import com.syrarel.leitea.classtest.loader.TestLoder;
import com.syrarel.leitea.classtest.model.Course;
import com.syrarel.leitea.classtest.model.CourseList;
import com.syrarel.leitea.classtest.model.QuestionListBean;
import com.syrarel.leitea.classtest.model.QuestionType;
import com.syrarel.leitea.classtest.model.ReleaseModifyTestBean;
import com.syrarel.leitea.classtest.model.TestDetailBean;
import com.syrarel.leitea.classtest.model.TestListBean;
import com.syrarel.leitea.manager.BaseManager;

import java.util.List;

/**
 * 测验Manager类
 * 
 */
public class TestManager extends BaseManager {

	/**
	 * Receives either the course list or a failure, relayed from the loader's course list
	 * callback.
	 */
	public interface CourseListManagerCallback {
		public void requestCourseListSuccessed(CourseList courseList);

		public void requestCourseListFailed();

	}

	/**
	 * Only passes the context up; each loader created later reads it back through mContext.
	 */
	public TestManager(Context context) {
		super(context);
	}

	/**
	 * 测验获取课程列表处理结果回调.
	 */
	public interface CourseManagerCallback {
		public void requestCourseSuccessed(Course course);

		public void requestCourseFailed();

	}

	/**
	 * 获取课程列表.
	 */
	public void managerGetCourseList(String userId,
			final CourseListManagerCallback courseListManagerCallback) {
		// A new loader per call means each request carries its own callback, so two overlapping
		// requests cannot overwrite each other's listener.
		TestLoder loder = new TestLoder(mContext);
		// The callback parameter is used without a null check, so callers must pass a non-null one
		// or the relay throws NullPointerException when the result arrives.
		loder.setRequestCourseListCallback(new TestLoder.RequestCourseListCallback() {

			@Override
			public void request_Successed(CourseList courseList) {
				courseListManagerCallback.requestCourseListSuccessed(courseList);

			}

			@Override
			public void request_Failed() {
				courseListManagerCallback.requestCourseListFailed();

			}
		});
		// The request is started only after the callback is set, so the loader already has its
		// listener before any result can be reported.
		loder.getCourseList(userId);

	}

	/**
	 * 获取章节列表.
	 */
	public void managerGetCourse(String userId, String tagId,
			final CourseManagerCallback courseManagerCallback) {
		// Same relay pattern as the course list; userId and tagId are handed to the loader
		// unchanged.
		TestLoder loder = new TestLoder(mContext);
		loder.setRequestCourseCallback(new TestLoder.RequestCourseCallback() {

			@Override
			public void request_Successed(Course course) {
				courseManagerCallback.requestCourseSuccessed(course);

			}

			@Override
			public void request_Failed() {
				courseManagerCallback.requestCourseFailed();

			}
		});
		loder.getCourse(userId, tagId);

	}

	/*
	 * 测验获取题型处理结果回调.
	 */
	public interface QuestionTypeManagerCallback {
		public void requestSuccessed(QuestionType questionType);

		public void requestFailed();

	}

	/*
	 * 获取题型.
	 */
	public void managerGetQuestionType(String userid, String cellid,
			final QuestionTypeManagerCallback questionTypeManagerCallback) {
		// Both id strings are forwarded as they are, with no validation in this method.
		TestLoder loder = new TestLoder(mContext);
		loder.setRequestQuestionTypeCallback(new TestLoder.RequestQuestionTypeCallback() {

			@Override
			public void request_Successed(QuestionType questionType) {
				questionTypeManagerCallback.requestSuccessed(questionType);

			}

			@Override
			public void request_Failed() {
				questionTypeManagerCallback.requestFailed();

			}
		});
		loder.getQuestionType(userid, cellid);

	}

	/**
	 * 测验获取题库处理结果回调.
	 */
	public interface QuestionListManagerCallback {
		public void requestSuccessed(QuestionListBean questionListBean);

		public void requestFailed();

	}

	/**
	 * 获取题库.
	 */
	public void managerGetQuestionList(String uId, String pType, String pStrId,
			String pTypeId, String pPageNo, String pPageSize,
			final QuestionListManagerCallback questionListManagerCallback) {
		// All six parameters, including page number and size, arrive as strings and are passed to
		// the loader unparsed; this method does no range or format check.
		TestLoder loder = new TestLoder(mContext);
		loder.setRuquestQuestionListCallback(new TestLoder.RequestQuestionListCallback() {

			@Override
			public void request_Successed(QuestionListBean questionListBean) {
				questionListManagerCallback.requestSuccessed(questionListBean);

			}

			@Override
			public void request_Failed() {
				questionListManagerCallback.requestFailed();

			}
		});
		loder.getQuestionList(uId, pType, pStrId, pTypeId, pPageNo, pPageSize);
	}

	/*
	 * 老师发布测验回调
	 */
	public interface ReleaseTestManagerCallback {
		/**
		 * Receives the int test id that the loader reports for the released test.
		 */
		public void requestSuccessed(int testId);

		public void requestFailed();

	}

	/*
	 * 老师发布测验
	 */
	public void managerReleaseTest(ReleaseModifyTestBean releaseTest,
			final ReleaseTestManagerCallback releaseTestManagerCallback) {
		// The whole bean goes to the loader as the caller built it; no field is filled or checked
		// here.
		TestLoder loder = new TestLoder(mContext);
		loder.setRequestReleaseTestCallback(new TestLoder.RequestReleaseTestCallback() {

			@Override
			public void request_Successed(int testId) {
				releaseTestManagerCallback.requestSuccessed(testId);

			}

			@Override
			public void request_Failed() {
				releaseTestManagerCallback.requestFailed();

			}
		});
		loder.reLeaseTest(releaseTest);
	}

	/*
	 * 老师修改测验回调
	 */
	public interface UpdateTestManagerCallback {
		/**
		 * Update and delete report only success or failure, with no payload.
		 */
		public void requestSuccessed();

		public void requestFailed();

	}

	/*
	 * 老师删除测验回调
	 */
	public interface DeleteTestManagerCallback {
		public void requestSuccessed();

		public void requestFailed();

	}

	/*
	 * 老师删除测验
	 */
	public void managerDeleteTest(String userId, String classId, String quizId,
			final DeleteTestManagerCallback deleteTestManagerCallback) {
		// The test to delete is identified by the userId, classId and quizId strings, forwarded
		// unchanged.
		TestLoder loder = new TestLoder(mContext);
		loder.setRequestDeleteTestCallback(new TestLoder.RequestDeleteTestCallback() {

			@Override
			public void request_Successed() {
				deleteTestManagerCallback.requestSuccessed();

			}

			@Override
			public void request_Failed() {
				deleteTestManagerCallback.requestFailed();

			}
		});
		loder.deleteTest(userId, classId, quizId);
	}

	/*
	 * 老师修改测验
	 */
	public void managerUpdateTest(ReleaseModifyTestBean updateTestBean,
			final UpdateTestManagerCallback updateTestManagerCallback) {
		// Update reuses the same bean type as release, and the bean is forwarded without change.
		TestLoder loder = new TestLoder(mContext);
		loder.setRequestUpdateTestCallback(new TestLoder.RequestUpdateTestCallback() {

			@Override
			public void request_Successed() {
				updateTestManagerCallback.requestSuccessed();

			}

			@Override
			public void request_Failed() {
				updateTestManagerCallback.requestFailed();

			}
		});
		loder.updateTest(updateTestBean);
	}

	/*
	 * 测验列表获取回调
	 */
	public interface TestListManagerCallback {
		public void requestSuccessed(TestListBean testListBean);

		public void requestFailed();
	}

	/*
	 * 获取测验列表
	 */
	public void managerGetTestList(String userid, String classid,
			String pageNumber, String pageSize,
			final TestListManagerCallback testListManagerCallback) {
		// Paging values for the test list are forwarded as strings, as with the question list.
		TestLoder loder = new TestLoder(mContext);
		loder.setRequestTestListCallback(new TestLoder.RequestTestListCallback() {

			@Override
			public void request_Successed(TestListBean testListBean) {
				testListManagerCallback.requestSuccessed(testListBean);
			}

			@Override
			public void request_Failed() {
				testListManagerCallback.requestFailed();

			}
		});
		loder.getTestList(userid, classid, pageNumber, pageSize);
	}

	/*
	 * 老师一键提醒回调
	 */
	public interface RemingStuManagerCallback {
		public void requestSuccessed();

		public void requestFailed();

	}

	/*
	 * 老师一键提醒
	 */
	public void managerRemindStu(String userId, String classId, String quizId,
			List<String> stuIds,
			final RemingStuManagerCallback remingStuManagerCallback) {
		// The stuIds list is handed to the loader as is; an empty list is not rejected here.
		TestLoder loder = new TestLoder(mContext);
		loder.setRequestRemindStuCallback(new TestLoder.RequestRemindStuCallback() {

			@Override
			public void request_Successed() {
				remingStuManagerCallback.requestSuccessed();

			}

			@Override
			public void request_Failed() {
				remingStuManagerCallback.requestFailed();

			}
		});
		loder.remindStu(userId, classId, quizId, stuIds);
	}

	/*
	 * 获取测验详情回调
	 */
	public interface TestDetailManagerCallback {
		/**
		 * Unlike the other manager callbacks, the success method here keeps the loader's name
		 * request_Started_Successed.
		 */
		public void request_Started_Successed(TestDetailBean testDetailBean);

		public void request_Failed();
	}

	/*
	 * 获取测验详情
	 */
	public void managerGetTestDetail(String userId, String classId,
			String quizId,
			final TestDetailManagerCallback testDetailManagerCallback) {
		TestLoder loder = new TestLoder(mContext);
		loder.setRequestTestDetailCallback(new TestLoder.RequestTestDetailCallback() {

			@Override
			public void request_Started_Successed(TestDetailBean testDetailBean) {
				testDetailManagerCallback
						.request_Started_Successed(testDetailBean);
			}

			@Override
			public void request_Failed() {
				testDetailManagerCallback.request_Failed();
			}
		});
		loder.getTestDetail(userId, classId, quizId);
	}

	/**
	 * Nothing to release: loaders are local to each call and the manager keeps no listener fields.
	 */
	@Override
	public void onDestroy() {

	}

}
