/*
 * Uploads locally kept study records to the course service as one JSON post body, and downloads
 * either all records or only the latest record timestamp. Each request method stores its kind in
 * mSyncLoaderSyncType, fills in URL and token, and starts an inherited GET or POST; the overridden
 * response, success and failure hooks then branch on that stored kind. When a SyncLoaderCallback
 * is set it takes precedence, and the RequestLoaderCallback branches are reached only if it is
 * null. Downloaded records are merged into the RecordManager.getRecordCourse() tree, creating any
 * missing course, lesson, section, page or question node. Because the kind is a single field, one
 * instance should run one request at a time.
 */
package com.syrarel.leitea.loader;

import android.content.Context;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.entity.StoreCourseBookmark;
import com.syrarel.leitea.entity.StoreCourseNote;
import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.manager.RecordManager;
import com.syrarel.leitea.record.model.Question;
import com.syrarel.leitea.record.model.Course;
import com.syrarel.leitea.record.model.Lesson;
import com.syrarel.leitea.record.model.Page;
import com.syrarel.leitea.record.model.Section;
import com.syrarel.leitea.util.JsonUtil;
import com.syrarel.leitea.util.LogUtil;
import com.syrarel.leitea.util.StringUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncLoader extends BaseLoader {

	/**
	 * Written into the upload body under "version".
	 */
	private final int version = 1; // 版本1
	private SyncLoaderCallback mSyncLoaderCallback;
	private RequestLoaderCallback mRequestLoaderCallback;

	/**
	 * The request kinds 4 and 5 differ from the upload kinds 1 to 3 because all of them share
	 * mSyncLoaderSyncType.
	 */
	private final int REQUEST_STUDYRECORD_TYPE = 4; // 下载全部学录；
	private final int REQUEST_STUDYRECORD_TIMESTAMP_TYPE = 5; // 下载学习记录时间戳；

	private static final int PACKAGE_LOADER_TYPE_RECORDS_UPLOAD = 1; // 上传完成的学生记录；
	private static final int PACKAGE_LOADER_TYPE_NOTES_UPLOAD = 2; // 上传课程笔记；
	private static final int PACKAGE_LOADER_TYPE_BOOKMARKS_UPLOAD = 3; // 上传课程书签；
	/**
	 * In each format the first %s is SERVICE_HOST and the second is the account manager's user ID;
	 * the records GET format takes a third value, which requestStudyRecord passes as "-1".
	 */
	private static final String SYNC_LOADER_RECORDS_GETTIMESTAMP_FORMAT = "%s/course/records/timestamp/%s?role=8"; // 查看最新的时间戳。
	private static final String SYNC_LOADER_RECORDS_GET_FORMAT = "%s/course/records/%s/%s?role=8"; // 下载全部学录。
	private static final String SYNC_LOADER_RECORDS_UPLOAD_FORMAT = "%s/course/records?role=8"; // 上传学习记录。

	/**
	 * Set by each request method before it executes and read later by the hooks, so a second
	 * request on the same instance changes how the first one's response is handled.
	 */
	private int mSyncLoaderSyncType;
	/**
	 * Goes into the upload body and the timestamp preference key, whereas the GET URLs take the
	 * user ID from the account manager, so callers must keep the two consistent.
	 */
	private String mUserId;
	/**
	 * When non-null, limits uploads to this course's ID, which must parse as an integer;
	 * handleContentLength writes to it, so it must be set before any response that reports a
	 * content length.
	 */
	private StoreCourse mStoreCourse;
	/**
	 * Filled by a timestamp response in handleResponse and passed to
	 * onRequestRecordTimestampSuccess in handleSucceed.
	 */
	private String mTimestamp; // 时间戳；

	public SyncLoader(Context context) {
		super(context);
	}

	public void setSyncLoaderCallback(SyncLoaderCallback syncLoaderCallback) {
		mSyncLoaderCallback = syncLoaderCallback;
	}

	public void setRequestLoaderCallback(
			RequestLoaderCallback requestLoaderCallback) {
		mRequestLoaderCallback = requestLoaderCallback;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}

	@Override
	public void setStoreCourse(StoreCourse storeCourse) {
		mStoreCourse = storeCourse;
	}

	@Override
	public StoreCourse getStoreCourse() {
		return mStoreCourse;
	}

	/**
	 * Sends a GET for the newest record timestamp; the value is read from the "timestamp" field of
	 * the response.
	 */
	public void requestStudyRecordTimestamp() {
		mSyncLoaderSyncType = REQUEST_STUDYRECORD_TIMESTAMP_TYPE;

		String url = String
				.format(SYNC_LOADER_RECORDS_GETTIMESTAMP_FORMAT,
						SERVICE_HOST,
						ManagerFactory.managerFactory().accountManager()
								.getUser().getUserID());

		String token = ManagerFactory.managerFactory().accountManager()
				.getUser().getToken();
		setToken(token);
		setUrl(url);
		executeGet();
	}

	/**
	 * Sends a GET for all records; the response is parsed by parseStudyRecord into the shared
	 * record tree.
	 */
	public void requestStudyRecord() {
		mSyncLoaderSyncType = REQUEST_STUDYRECORD_TYPE;

		String url = String
				.format(SYNC_LOADER_RECORDS_GET_FORMAT,
						SERVICE_HOST,
						ManagerFactory.managerFactory().accountManager()
								.getUser().getUserID(), "-1");

		String token = ManagerFactory.managerFactory().accountManager()
				.getUser().getToken();
		setToken(token);
		setUrl(url);
		executeGet();
	}

	// 上传Records学习记录；
	public void syncLearningRecord() throws Exception {
		// Builds one JSON object holding the version, mUserId and a "courses" array with notes,
		// bookmarks and lessons → sections → pages for each uploaded course, then posts it as the
		// "postbody" parameter. Any JSONException or lookup failure is thrown to the caller before
		// anything is sent.
		mSyncLoaderSyncType = PACKAGE_LOADER_TYPE_RECORDS_UPLOAD; // 设置同步类型 同步

		String url = String.format(SYNC_LOADER_RECORDS_UPLOAD_FORMAT,
				SERVICE_HOST);
		String token = ManagerFactory.managerFactory().accountManager()
				.getUser().getToken();
		setUrl(url);
		setToken(token);

		// The notes, bookmarks, lesson list and section study times come from this study-record
		// map, while section score, completion status and the page list come from
		// RecordManager.getRecordCourse(), so each course, lesson and section sent must exist in
		// both.
		HashMap<Integer, Course> records = RecordManager.getStudyRecordCourse();
		Iterator<Integer> iterator = records.keySet().iterator();
		JSONArray ja = new JSONArray();

		JSONObject recordsObj = new JSONObject();
		recordsObj.put("version", version);
		recordsObj.put("userID", mUserId);

		while (iterator.hasNext()) {
			int pcourseID = iterator.next();

			// With a store course set, every other course ID is skipped, so only that one course
			// is uploaded.
			if (mStoreCourse != null
					&& mStoreCourse != null
					&& pcourseID != Integer.valueOf(mStoreCourse.getId())
							.intValue())
				continue;

			JSONObject course = new JSONObject();

			course.put("courseID", pcourseID);

			// Courses the course manager does not contain are skipped entirely; the ones kept are
			// sent with courseType -1.
			if (ManagerFactory.managerFactory().courseManager()
					.containCourse(pcourseID + "")) {
				course.put("courseType", -1);
			} else {
				continue;
			}

			// A null notes map yields an empty "notes" array; dates are sent as epoch milliseconds
			// through getTime.
			JSONArray notesJA = new JSONArray();
			HashMap<String, StoreCourseNote> notes = records.get(pcourseID)
					.getNotes();
			if (notes != null) {
				Iterator<String> iterator2 = notes.keySet().iterator();
				while (iterator2.hasNext()) {
					String key = iterator2.next();
					StoreCourseNote note = notes.get(key);
					JSONObject noteObj = new JSONObject();
					noteObj.put("lessonID", note.getLesson());
					noteObj.put("sectionID", note.getSection());
					noteObj.put("pageID", note.getPage());
					noteObj.put("text", note.getText());
					noteObj.put("date", note.getDate().getTime());
					notesJA.put(noteObj);
				}
			}
			course.put("notes", notesJA);

			// Bookmarks are serialized with the same fields and rules as notes.
			JSONArray bookmarksJA = new JSONArray();
			HashMap<String, StoreCourseBookmark> bookmarks = records.get(
					pcourseID).getBookMarks();
			if (bookmarks != null) {
				Iterator<String> iterator2 = bookmarks.keySet().iterator();
				while (iterator2.hasNext()) {
					String key = iterator2.next();
					StoreCourseBookmark bookmark = bookmarks.get(key);
					JSONObject bookmarkObj = new JSONObject();
					bookmarkObj.put("lessonID", bookmark.getLesson());
					bookmarkObj.put("sectionID", bookmark.getSection());
					bookmarkObj.put("pageID", bookmark.getPage());
					bookmarkObj.put("text", bookmark.getText());
					bookmarkObj.put("date", bookmark.getDate().getTime());
					bookmarksJA.put(bookmarkObj);
				}
			}
			course.put("bookmarks", bookmarksJA);

			JSONArray lessonsJA = new JSONArray();
			HashMap<Integer, Lesson> lessons = records.get(pcourseID)
					.getLessons();
			// Unlike notes and bookmarks, the lessons map is not null-checked, so a course without
			// one fails the whole upload.
			Iterator<Integer> lessonIterator = lessons.keySet().iterator();
			while (lessonIterator.hasNext()) {
				int plessonID = lessonIterator.next();
				JSONObject lessonObj = new JSONObject();
				lessonObj.put("lessonID", plessonID);

				JSONArray sections = new JSONArray();
				HashMap<Integer, Section> sections2 = lessons.get(plessonID)
						.getSections();
				Iterator<Integer> sectionIterator = sections2.keySet()
						.iterator();
				while (sectionIterator.hasNext()) {
					int psectionID = sectionIterator.next();
					JSONObject sectionObj = new JSONObject();
					Section tempSection = RecordManager.getRecordCourse()
							.get(pcourseID).getLessons().get(plessonID)
							.getSections().get(psectionID);
					sectionObj.put("sectionID", psectionID);
					sectionObj.put("studyTime",
							sections2.get(psectionID).getStudyTime());
					sectionObj.put("score", tempSection.getSectionScore());
					sectionObj.put("completionstatus",
							tempSection.getCompletionstatus());

					JSONArray pages = new JSONArray();
					// Pages are taken from the record-course section, so every page field,
					// including studyTime and the remark sent as "record", comes from that tree.
					HashMap<Integer, Page> pages2 = tempSection.getPages();
					Iterator<Integer> pageIterator = pages2.keySet().iterator();
					while (pageIterator.hasNext()) {
						int ppageID = pageIterator.next();
						Page tempPage = (Page) tempSection.getPages().get(
								ppageID);
						JSONObject pageObj = new JSONObject();
						pageObj.put("pageID", ppageID);
						pageObj.put("studyTime",
								pages2.get(ppageID).getPageStudyTime());
						pageObj.put("score", tempPage.getScore());
						pageObj.put("complete", tempPage.getComplete());
						pageObj.put("record", pages2.get(ppageID).getRemark());

						pages.put(pageObj);
					}

					sectionObj.put("pages", pages);
					sections.put(sectionObj);
				}

				lessonObj.put("sections", sections);
				lessonsJA.put(lessonObj);
			}

			course.put("lessons", lessonsJA);
			ja.put(course);
		}

		recordsObj.put("courses", ja);

		// pMap is inherited and reused between calls; clearing it keeps parameters from an earlier
		// post out of this one.
		if (pMap == null) {
			pMap = new HashMap<>();
		} else {
			pMap.clear();
		}
		pMap.put("postbody", recordsObj.toString());
		pMap.put("userID", mUserId);
		pMap.put("role", "8");
		executePost(null);
	}

	@Override
	public boolean handleResponse(String repsonse) {

		boolean success = true;
		if (mSyncLoaderCallback != null) {
			if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_RECORDS_UPLOAD) {
				if (!StringUtil.valid(repsonse)) {
					LogUtil.err("同步失败~~~~~~~~~~");
					new Exception("fail msg").printStackTrace();
					success = false;
				} else {
					JSONObject result;
					try {
						result = new JSONObject(repsonse);
						String status = JsonUtil.getString(result, "status");
						if (status.equals("success")) {
							String timestamp = JsonUtil.getString(result,
									"timestamp");
							String key = mUserId + "_" + "recordtimestamp";
							// commit writes synchronously, so the timestamp is stored before
							// handleSucceed runs its callback.
							LEIApplication.getInstance().getSharePref("record")
									.edit().putString(key, timestamp).commit();
						} else {
							LogUtil.err("同步失败~~~~~~~~~~");
							new Exception("fail msg").printStackTrace();
							success = false;
						}
					} catch (Exception e) {
						e.printStackTrace();
						success = false;
					}
				}
			} else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_NOTES_UPLOAD) {

			} else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_BOOKMARKS_UPLOAD) {

			}
		} else if (mRequestLoaderCallback != null) {
			// parseStudyRecord catches its own exceptions, so this branch reports success even for
			// a body that cannot be parsed.
			if (mSyncLoaderSyncType == REQUEST_STUDYRECORD_TYPE) {
				LogUtil.err(repsonse);
				parseStudyRecord(repsonse);
			} else if (mSyncLoaderSyncType == REQUEST_STUDYRECORD_TIMESTAMP_TYPE) {
				try {
					// An empty response fails the request and leaves mTimestamp unchanged.
					if (!StringUtil.valid(repsonse)) {
						success = false;
					} else {
						JSONObject jsonObject = new JSONObject(repsonse);
						mTimestamp = JsonUtil.getString(jsonObject,
								"timestamp");
					}
				} catch (Exception e) {
					e.printStackTrace();
					success = false;
				}
			}
		}

		return success;
	}

	@Override
	public void handleSucceed() {
		if (mSyncLoaderCallback != null) {
			if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_RECORDS_UPLOAD) {
				mSyncLoaderCallback.onPackageLearningRecordsSyncFinish();
			} else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_NOTES_UPLOAD) {
				mSyncLoaderCallback.onPackageLearningNotesSyncFinish();
			} else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_BOOKMARKS_UPLOAD) {
				mSyncLoaderCallback.onPackageLearningBookmarksSyncFinish();
			}
		} else if (mRequestLoaderCallback != null) {
			if (mSyncLoaderSyncType == REQUEST_STUDYRECORD_TIMESTAMP_TYPE) {
				mRequestLoaderCallback.onRequestRecordTimestampSuccess(mTimestamp);
			} else if (mSyncLoaderSyncType == REQUEST_STUDYRECORD_TYPE) {
				mRequestLoaderCallback.onRequestRecordSuccess();
			}
		}

	}

	@Override
	public void handleCancel() {

	}

	@Override
	public void handleFail() {
		if (mSyncLoaderCallback != null) {
			if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_RECORDS_UPLOAD) {
				mSyncLoaderCallback.onPackageLearningRecordsSyncFail(null);
			} else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_NOTES_UPLOAD) {
				mSyncLoaderCallback.onPackageLearningNotesSyncFail(null);
			} else if (mSyncLoaderSyncType == PACKAGE_LOADER_TYPE_BOOKMARKS_UPLOAD) {
				mSyncLoaderCallback.onPackageLearningBookmarksSyncFail(null);
			}
		} else if (mRequestLoaderCallback != null) {
			if (mSyncLoaderSyncType == REQUEST_STUDYRECORD_TIMESTAMP_TYPE) {
				mRequestLoaderCallback.onRequestRecordTimestampFail();
			} else if (mSyncLoaderSyncType == REQUEST_STUDYRECORD_TYPE) {
				mRequestLoaderCallback.onRequestRecordFail();
			}
		}

	}

	@Override
	public void handleContentLength(long contentLength) {
		// Stores the reported response length as the store course's size.
		mStoreCourse.setSize(contentLength);
	}

	@Override
	public void handleDestroy() {

	}

	/**
	 * Notified of upload results; the notes and bookmarks methods fire only for sync types 2 and
	 * 3, which no method in this class sets.
	 */
	public interface SyncLoaderCallback {
		// 完成的学录
		void onPackageLearningRecordsSyncFinish();

		void onPackageLearningRecordsSyncFail(String msg);

		// 课程书签
		void onPackageLearningBookmarksSyncFinish();

		void onPackageLearningBookmarksSyncFail(String msg);

		// 课程笔记
		void onPackageLearningNotesSyncFinish();

		void onPackageLearningNotesSyncFail(String msg);
	}

	/**
	 * Notified of download results; the timestamp success method receives the value parsed from
	 * the response.
	 */
	public interface RequestLoaderCallback {
		void onRequestRecordTimestampSuccess(String timestamp);

		void onRequestRecordTimestampFail();

		void onRequestRecordSuccess();

		void onRequestRecordFail();
	}

	/**
	 * Expects a top-level JSON array of course objects and merges each one into
	 * RecordManager.getRecordCourse(), reusing existing nodes and overwriting their fields with
	 * server values. Missing "notes", "bookmarks", "lessons", "sections", "pages" or "questions"
	 * arrays are skipped. An exception stops the parse part way through, leaving the courses
	 * already merged in place.
	 */
	private void parseStudyRecord(String json) {

		try {

			JSONArray ja = new JSONArray(json);

			for (int i = 0; i < ja.length(); i++) {
				JSONObject course = ja.getJSONObject(i);
				int courseID = JsonUtil.getInt(course, "courseID");
				Course pCoure;
				if (RecordManager.getRecordCourse().containsKey(courseID)) {
					pCoure = RecordManager.getRecordCourse().get(courseID);
				} else {
					// A course unknown locally is inserted before its contents are parsed, so it
					// stays in the tree even if a later field fails.
					pCoure = new Course();
					RecordManager.getRecordCourse().put(courseID, pCoure);
				}
				pCoure.setCourseID(courseID);

				JSONArray notes;
				if (course.has("notes")) {
					notes = course.getJSONArray("notes");
				} else {
					notes = null;
				}

				if (notes != null) {
					for (int j = 0; j < notes.length(); j++) {

						JSONObject noteJsonObject = notes.getJSONObject(j);
						// Each note becomes a fresh StoreCourseNote stored through putNote; the
						// date is read as epoch milliseconds.
						StoreCourseNote storeNote = new StoreCourseNote();
						storeNote.setLesson(JsonUtil
								.getInt(noteJsonObject, "lessonID"));
						storeNote.setSection(JsonUtil.getInt(noteJsonObject,
								"sectionID"));
						storeNote.setPage(JsonUtil.getInt(noteJsonObject,
								"pageID"));
						storeNote.setDate(new Date(JsonUtil.getLong(
								noteJsonObject, "date")));
						storeNote.setText(JsonUtil.getString(noteJsonObject,
								"text"));

						String key = String.format("%d;%d;%d",
								storeNote.getLesson(), storeNote.getLesson(),
								storeNote.getPage());
						pCoure.putNote(key, storeNote);
					}
				}

				JSONArray bookMarks;
				if (course.has("bookmarks")) {
					bookMarks = course.getJSONArray("bookmarks");
				} else {
					bookMarks = null;
				}
				if (bookMarks != null) {

					for (int j = 0; j < bookMarks.length(); j++) {

						JSONObject bookMarkJsonObject = bookMarks
								.getJSONObject(j);
						// Bookmarks are read with the same fields as notes and stored through
						// putMark.
						StoreCourseBookmark storeBookMark = new StoreCourseBookmark();
						storeBookMark.setLesson(JsonUtil.getInt(
								bookMarkJsonObject, "lessonID"));
						storeBookMark.setSection(JsonUtil.getInt(
								bookMarkJsonObject, "sectionID"));
						storeBookMark.setPage(JsonUtil.getInt(
								bookMarkJsonObject, "pageID"));
						storeBookMark.setDate(new Date(JsonUtil.getLong(
								bookMarkJsonObject, "date")));
						storeBookMark.setText(JsonUtil.getString(
								bookMarkJsonObject, "text"));

						String key = String.format("%d;%d;%d",
								storeBookMark.getLesson(),
								storeBookMark.getLesson(),
								storeBookMark.getPage());
						pCoure.putMark(key, storeBookMark);
					}
				}

				JSONArray lessons;
				if (course.has("lessons")) {
					lessons = course.getJSONArray("lessons");
				} else {
					lessons = null;
				}

				if (lessons != null) {
					for (int j = 0; j < lessons.length(); j++) {

						JSONObject lessonObj = lessons.getJSONObject(j);
						int lessonID = JsonUtil.getInt(lessonObj, "lessonID");
						Lesson pLesson;
						if (pCoure.getLessons().containsKey(lessonID)) {
							pLesson = pCoure.getLessons().get(lessonID);
						} else {
							pLesson = new Lesson();
							pCoure.getLessons().put(lessonID, pLesson);
						}
						pLesson.setLessonID(lessonID);

						JSONArray sections;
						if (lessonObj.has("sections")) {
							sections = lessonObj.getJSONArray("sections");
						} else {
							sections = null;
						}

						if (sections != null) {
							for (int k = 0; k < sections.length(); k++) {
								JSONObject sectionObj = sections
										.getJSONObject(k);
								int sectionID = JsonUtil.getInt(sectionObj,
										"sectionID");
								// The section's score, study time and completion status are
								// replaced outright rather than combined with the local values.
								int studyTime = JsonUtil.getInt(
										sectionObj, "studyTime");
								int sectionScore = JsonUtil.getInt(
										sectionObj, "score");
								int completionstatus = JsonUtil.getInt(
										sectionObj, "completionstatus");

								Section section;
								if (pLesson.getSections().containsKey(sectionID)) {
									section = pLesson.getSections().get(
											sectionID);
								} else {
									section = new Section();
									pLesson.getSections()
											.put(sectionID, section);
								}

								section.setSectionID(sectionID);

								section.setSectionScore(sectionScore);
								section.setStudyTime(studyTime);
								section.setCompletionstatus(completionstatus);

								JSONArray pages;
								if (sectionObj.has("pages")) {
									pages = sectionObj.getJSONArray("pages");
								} else {
									pages = null;
								}

								if (pages != null) {
									for (int l = 0; l < pages.length(); l++) {

										JSONObject pageObj = pages
												.getJSONObject(l);
										int pageID = JsonUtil.getInt(pageObj,
												"pageID");
										int studyTime2 = JsonUtil
												.getInt(pageObj, "studyTime");
										int complete = JsonUtil.getInt(
												pageObj, "complete");
										int score = JsonUtil.getInt(
												pageObj, "score");
										String record = JsonUtil.getString(
												pageObj, "record");

										Page page;
										if (section.getPages().containsKey(
												pageID)) {
											page = section.getPages().get(
													pageID);
										} else {
											page = new Page();
											section.getPages().put(pageID, page);
										}

										// The page's remark, completion, study time and score are
										// likewise replaced by the server values.
										page.setRemark(record);

										page.setPageID(pageID);
										page.setComplete(complete);
										page.setPageStudyTime(studyTime2);
										page.setScore(score);

										// Question results exist only in downloaded data; the
										// upload never sends them. They are merged by questionID,
										// and each one's score and answer are overwritten.
										if (pageObj.has("questions")) {
											JSONArray questions = pageObj
													.getJSONArray("questions");
											for (int m = 0; m < questions
													.length(); m++) {
												JSONObject questionObj = questions
														.getJSONObject(m);
												int questionID = JsonUtil
														.getInt(questionObj,
																"questionID");
												int questioniScore = JsonUtil
														.getInt(questionObj,
																"score");
												String answer = JsonUtil
														.getString(questionObj,
																"answer");

												Question question;
												if (page.getQuestions()
														.containsKey(questionID)) {
													question = page
															.getQuestions()
															.get(questionID);
												} else {
													question = new Question();
													page.getQuestions().put(
															questionID,
															question);
												}

												question.setQuestionID(questionID);

												question.setQuestioniScore(questioniScore);

												question.setAnswer(answer);

											}
										}

									}

								}

							}
						}
					}
				}
			}
		} catch (Exception e) {
			// The error is only printed; the caller is not told that the parse failed.
			e.printStackTrace();
		}

	}
}
