/*
 * Caches exam questions, their option items, tag lists, favourite flags and answer history in a
 * per-user SQLite database. When a network is available, it fetches fresh data through one lazily
 * created QuestionLoader. Each remote query's success handler writes the result to the database
 * and then reports it to the caller. A failure handler or an offline check instead reads the same
 * tables. Results reach callers through a QuestionManagerCallback kept in a field, so each new
 * request redirects any response still pending. Scope, type, tag and question lists live in fields
 * that later calls clear or refill, and the lists handed out are those same objects.
 */
package com.syrarel.leitea.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syrarel.leitea.LEIApplication;
import com.syrarel.leitea.loader.QuestionLoader;
import com.syrarel.leitea.sync.entity.Question;
import com.syrarel.leitea.sync.entity.QuestionItem;
import com.syrarel.leitea.sync.entity.QuestionTag;
import com.syrarel.leitea.util.DateUtil;
import com.syrarel.leitea.util.TimeUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuestionManager {

	/**
	 * The constructor fills in the current user id, so user 42 gets question_42.db and each
	 * account keeps its own cache and history.
	 */
	private final String NAME = "question_%s.db";

	private SqliteHelper dbHelper;

	/**
	 * Handed out by queryQuestions, queryQuestionsFromStore and getQuestions; the first two clear
	 * it on entry, so a list a caller kept from an earlier call can change under it.
	 */
	private List<Question> mQuestions;
	
	/**
	 * Created on first use by whichever method needs it; each request rewrites its callback (and
	 * usually its level), so only the callback set last receives responses.
	 */
	private QuestionLoader mQuestionLoader;
	
	/**
	 * Overwritten by every query method; a response from an earlier request is delivered to
	 * whichever callback was stored most recently.
	 */
	private QuestionManagerCallback mCallback;
	
	/**
	 * Doubles as the cache flag: queryQuestionScope skips all loading while this list is
	 * non-empty.
	 */
	private List<QuestionTag> mQuestionScope;
	
	/**
	 * Loaded together with the scopes and always reported alongside them in one callback.
	 */
	private List<QuestionTag> mQuestionType;
	
	/**
	 * Null until queryQuestionTags first runs, which creates it; queryTags with an argument
	 * appends to it and so relies on that order.
	 */
	private List<QuestionTag> mQuestionTags;

	private Context mContext;
	
	/**
	 * Passed to QuestionLoader.setLevel before a tag request: scopes are requested at this level,
	 * then question types at level 2, and per-type tags at level 3.
	 */
	protected final int SCOPE_LEVEL = 1;

	protected final int QUESTION_TAG_LEVEL = 2;

	protected final int QUESTION_TYPE_LEVEL = 3;
	
	/**
	 * Readers fetch by position: 0 id, 1 questionID, 2 title, 3 childTitle, 4 scope, 5 tagType, 6
	 * type, 7 hardLevel, 8 content, 9 rightAnswer, 10 answerXq, 11 answerJiex, 12 classID, 13
	 * isStore, 14 parentID. parentID holds the parent's questionID, and 0 marks a top-level
	 * question.
	 */
	private final String CREATE_QUESTION_SQL = "create table if not exists question"
			+ "(id integer PRIMARY KEY AUTOINCREMENT, questionID integer not null,title text, childTitle text, scope integer, "
			+ "tagType integer, type integer, hardLevel integer, content text, rightAnswer text, answerXq text, answerJiex text, "
			+ "classID integer, isStore integer, parentID integer)";

	private final String CREATE_QUESTION_STORE_SQL = "create table if not exists question_store"
			+ "(id integer primary key autoincrement, questionID integer, questionType integer)";

	/**
	 * Rows are read by position (1 itemIndex, 2 itemText) and tied to questions by questionID, not
	 * by the question's row id.
	 */
	private final String CREATE_QUESTION_ITEM_SQL = "create table if not exists question_item"
			+ "(questionID integer,itemIndex integer, itemText text)";

	/**
	 * The join also drops favourites whose tagType has no cached question_type row.
	 */
	private final String SELECT_STORE_QUESTION_SQL = "select q.* from question_type qt join question q on qt.id = q.tagtype"
			+ " where q.isstore = 1 and q.tagtype = ?";

	/**
	 * One row per answered leaf question; answerDate is a string produced by DateUtil.
	 */
	private final String CREATE_MY_ANSWER_QUESTION_SQL = "create table if not exists my_answer_question"
			+ "(id integer primary key autoincrement,questionID integer, myAnswer text, answerDate timestamp)";

	/**
	 * One row per practice session; answerReport sums answer_time and multiplies it by 1000 before
	 * formatting.
	 */
	private final String CREATE_RECORD_SQL = "create table if not exists answer_record(id integer primary key autoincrement, answer_time integer)";
	
	/**
	 * No "if not exists" here; it runs only from onCreate, on a freshly created database file.
	 */
	private final String CREATE_QUESTION_SCOPE_SQL = "create table question_scope(id integer, title text)";
	
	private final String CREATE_QUESTION_TYPE_SQL = "create table question_type(id integer, title text)";
	
	private final String CREATE_QUESTION_TAG_SQL = "create table if not exists question_tag(id integer, title text, questionType integer)";
	
	/**
	 * Takes one bound question type and returns its tags by ascending id.
	 */
	private final String QUERY_QUESTION_TAG_SQL = "select * from question_tag where questionType = ? order by id";
	
	/**
	 * Yields typeID, typeTitle and count as columns 0, 1 and 2 for queryQuestionStore, counting
	 * favourites per question type through the question's tagType.
	 */
	private final String QUERY_STORE_QUESTION_GROUP_BY_QUESTION_TYPE = "select qt.id, qt.title,count(1) from question_type qt join question q on qt.id =" +
			" q.tagtype where q.isstore = 1 group by qt.id";
	
	private final String QUERY_STORE_QUESTION_BY_QUESTION_TYPE = "select q.* from question_store qs join question q on qs.questionID = q.questionID " +
			"join question_type qt on qt.id = q.tagType where qt.id = ?";

	/**
	 * The helper opens the database only when a method first asks for it, but the user id is read
	 * once here, so this manager keeps using that user's file.
	 */
	public QuestionManager(Context ctx) {
		mContext = ctx;
		String userID = "" + ManagerFactory.managerFactory().accountManager().getUserId();
		String dbName = String.format(NAME, userID);
		dbHelper = new SqliteHelper(mContext, dbName, null, LEIApplication.DBVERSION);
	}

	/**
	 * The other methods use dbHelper without a null check, so none of them may be called after
	 * this.
	 */
	public void closeDB() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	/**
	 * Example: two questions, one with three children and one without, produce four
	 * my_answer_question rows and one answer_record row.
	 */
	public void addMyAnswerQuestions(List<Question> questions, long answerTime) {
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		// Captured once, so every row written by one call carries the same timestamp.
		Date date = Calendar.getInstance().getTime();
		for (int i = 0; i < questions.size(); i++) {
			Question q = questions.get(i);
			// A parent with children stores only its children's answers; the parent itself gets no
			// row.
			if (q.getChildQuestions() != null
					&& q.getChildQuestions().size() > 0) {
				for (int j = 0; j < q.getChildQuestions().size(); j++) {
					Question cq = q.getChildQuestions().get(j);
					ContentValues values = new ContentValues();
					values.put("questionID", cq.getQuestionID());
					values.put("myAnswer", cq.getMyAnswer());
					values.put("answerDate", DateUtil.toLongDateString(date));
					sd.insert("my_answer_question", null, values);
				}
			} else {
				ContentValues values = new ContentValues();
				values.put("questionID", q.getQuestionID());
				values.put("myAnswer", q.getMyAnswer());
				values.put("answerDate", DateUtil.toLongDateString(date));
				sd.insert("my_answer_question", null, values);
			}
		}
		// Written once per call after the answer rows, even when the question list is empty.
		ContentValues values = new ContentValues();
		values.put("answer_time", answerTime);
		sd.insert("answer_record", null, values);
	}
	
	/**
	 * Calls a QuestionLoader method by name, creating the loader if needed; any exception,
	 * including a method not found, is printed and null is returned.
	 */
	private Object queryFromServer(String methodName, Object... args){
		if(mQuestionLoader == null){
			mQuestionLoader = new QuestionLoader(mContext);
		}
		Class[] parameterTypes = null;
		Object result = null;
		try {
			if(args != null){
				parameterTypes = new Class[args.length];
				for(int i = 0; i < args.length; i++){
					// Parameter types come from each argument's runtime class, so a boxed int
					// looks up an Integer parameter, and getMethod matches only exact declared
					// types.
					parameterTypes[i] = args[i].getClass();
				}
			}
			Method method = mQuestionLoader.getClass().getMethod(methodName, parameterTypes);
			result = method.invoke(mQuestionLoader, args);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Loads scopes and then question types in two chained remote requests. If either request fails
	 * or the device is offline, it reads both lists from the local tables instead. Either way, it
	 * reports both lists together.
	 */
	public void queryQuestionScope(QuestionManagerCallback callback){
		mCallback = callback;
		// Cache hit: reports the stored lists immediately, even if the type list is empty.
		if(mQuestionScope != null && mQuestionScope.size() > 0){
			mCallback.onQuestionTagsRequestSuccessed(mQuestionScope, mQuestionType);
		} else {
			// Fresh lists are needed before loading because queryTags appends to them rather than
			// replacing them.
			mQuestionScope = new ArrayList<QuestionTag>();
			mQuestionType = new ArrayList<QuestionTag>();
			// A result of -1 from checkNetworkInfo is treated as offline.
			if (LEIApplication.getInstance().checkNetworkInfo() != -1) {
				if (mQuestionLoader == null) mQuestionLoader = new QuestionLoader(mContext);
				// Level and callback must both be set before the request is sent, since the loader
				// reads them when it answers.
				mQuestionLoader.setLevel(SCOPE_LEVEL);
				mQuestionLoader.setCallback(new QuestionLoader.Callback() {
					
					@Override
					public void onQuestionTimestampRequestSuccessed(String timestamp) {}
					
					@Override
					public void onQuestionTimestampRequestFailed() {}
					
					@Override
					public void onQuestionTagsRequestSuccessed(List<QuestionTag> tags) {
						// Scopes are cached first; the same loader is then switched to the type
						// level with a new callback, so the type request is issued only after
						// scopes arrive.
						mQuestionScope = tags;
						addQuestionScope(mQuestionScope);
						mQuestionLoader.setLevel(QUESTION_TAG_LEVEL);
						mQuestionLoader.setCallback(new QuestionLoader.Callback() {
							
							@Override
							public void onQuestionTimestampRequestSuccessed(String timestamp) {}
							
							@Override
							public void onQuestionTimestampRequestFailed() {}
							
							@Override
							public void onQuestionTagsRequestSuccessed(List<QuestionTag> tags) {
								mQuestionType = tags;
								addQuestionType(mQuestionType);
								// The caller hears nothing until both lists have been loaded and
								// saved.
								mCallback.onQuestionTagsRequestSuccessed(mQuestionScope, mQuestionType);
							}
							
							@Override
							public void onQuestionTagsRequestFailed() {
								// Drops the remotely loaded scopes because queryTags appends
								// database rows here and would otherwise duplicate them.
								mQuestionScope = new ArrayList<QuestionTag>();
								queryTags();
							}
							
							@Override
							public void onQuestionsRequestSuccessed(List<Question> questions) {}
							
							@Override
							public void onQuestionsRequestFailed() {}
							
							@Override
							public void onQuestionReportSuccessed(Map<String, Integer> reportMap) {}
							
							@Override
							public void onQuestionReportFailed() {}
						});
						mQuestionLoader.requestQuestionTags();
					}
					
					@Override
					public void onQuestionsRequestSuccessed(List<Question> questions) {}
					
					@Override
					public void onQuestionsRequestFailed() {}

					/*
					 * 获取测评范围和题目类型失败
					 * 则从本地数据库获取
					 */
					@Override
					public void onQuestionTagsRequestFailed() {
						// Both lists are still the empty ones created above, so the database fully
						// refills them.
						queryTags();
					}
					
					@Override
					public void onQuestionReportSuccessed(Map<String, Integer> reportMap) {}
					
					@Override
					public void onQuestionReportFailed() {}
				});
				mQuestionLoader.requestQuestionTags();
			} else {
				queryTags();
			}
		}
	}
	
	/*
	 * 从本地数据库获取测评范围和题目类型（或指定类型的题目分类），并回调方法返回
	 */
	private void queryTags(int ...questionType){
		// With no argument, reloads scopes and types into their fields; with arguments, only the
		// first value is used, as a question type whose tags fill mQuestionTags.
		if(questionType == null || questionType.length == 0){
			SQLiteDatabase sd = dbHelper.getReadableDatabase();
			// Scope and type tables store id at column 0 and title at column 1.
			Cursor cursor = sd.rawQuery("select * from question_scope", null);
			while(cursor.moveToNext()){
				QuestionTag scope = new QuestionTag();
				scope.setId(cursor.getInt(0));
				scope.setTitle(cursor.getString(1));
				mQuestionScope.add(scope);
			}
			cursor = sd.rawQuery("select * from question_type", null);
			while(cursor.moveToNext()){
				QuestionTag type = new QuestionTag();
				type.setId(cursor.getInt(0));
				type.setTitle(cursor.getString(1));
				mQuestionType.add(type);
			}
			cursor.close();
			// Reports even when the tables are empty, giving the caller two empty lists.
			mCallback.onQuestionTagsRequestSuccessed(mQuestionScope, mQuestionType);
		} else {
			SQLiteDatabase sd = dbHelper.getReadableDatabase();
			Cursor cursor = sd.rawQuery(QUERY_QUESTION_TAG_SQL, new String[]{""+questionType[0]});
			while(cursor.moveToNext()){
				QuestionTag type = new QuestionTag();
				type.setId(cursor.getInt(0));
				type.setTitle(cursor.getString(1));
				mQuestionTags.add(type);
			}
			cursor.close();
			mCallback.onQuestionTypesSuccessed(mQuestionTags);
		}
	}
	
	/**
	 * Returns the live field, which is null before queryQuestionScope first runs.
	 */
	public List<QuestionTag> getQuestionScope(){
		return mQuestionScope;
	}
	
	public List<QuestionTag> getQuestionType(){
		return mQuestionType;
	}
	
	/**
	 * Replaces the whole table; an empty list leaves it empty.
	 */
	public void addQuestionScope(List<QuestionTag> scopes){
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		sd.delete("question_scope", null, null);
		for(int i = 0; i < scopes.size(); i++){
			ContentValues values = new ContentValues();
			values.put("title", scopes.get(i).getTitle());
			values.put("id", scopes.get(i).getId());
			sd.insert("question_scope", null, values);
		}
	}
	
	/**
	 * Same full replacement as addQuestionScope, for the question_type table.
	 */
	public void addQuestionType(List<QuestionTag> type){
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		sd.delete("question_type", null, null);
		for(int i = 0; i < type.size(); i++){
			ContentValues values = new ContentValues();
			values.put("title", type.get(i).getTitle());
			values.put("id", type.get(i).getId());
			sd.insert("question_type", null, values);
		}
	}
	
	/**
	 * Fetches the tags of one question type remotely, caching them, or reads the cached rows when
	 * offline or on failure.
	 */
	public void queryQuestionTags (final int questionType, QuestionManagerCallback callback){
		mCallback = callback;
		// Cleared for the database fallback, which appends; on remote success the field is
		// replaced by the loader's list instead.
		if(mQuestionTags == null){
			mQuestionTags = new ArrayList<QuestionTag>();
		} else {
			mQuestionTags.clear();
		}
		if(LEIApplication.getInstance().checkNetworkInfo() != -1){
			if(mQuestionLoader == null){
				mQuestionLoader = new QuestionLoader(mContext);
			}
			mQuestionLoader.setLevel(QUESTION_TYPE_LEVEL);
			mQuestionLoader.setCallback(new QuestionLoader.Callback() {
				
				@Override
				public void onQuestionTimestampRequestSuccessed(String timestamp) {}
				
				@Override
				public void onQuestionTimestampRequestFailed() {}
				
				@Override
				public void onQuestionTagsRequestSuccessed(List<QuestionTag> tags) {
					mQuestionTags = tags;
					// Only this type's cached tags are replaced, so other types stay cached.
					addQuestionTags(mQuestionTags, questionType);
					mCallback.onQuestionTypesSuccessed(mQuestionTags);
				}
				
				@Override
				public void onQuestionTagsRequestFailed() {
					queryTags(questionType);
				}
				
				@Override
				public void onQuestionsRequestSuccessed(List<Question> questions) {}
				
				@Override
				public void onQuestionsRequestFailed() {}

				@Override
				public void onQuestionReportSuccessed(Map<String, Integer> reportMap) {}

				@Override
				public void onQuestionReportFailed() {}
			});
			mQuestionLoader.requestQuestionTags(questionType);
		} else {
			queryTags(questionType);
		}
	}
	
	/**
	 * The delete is limited to questionType, so cached tags of other types survive.
	 */
	public void addQuestionTags(List<QuestionTag> questionTags, int questionType){
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		sd.delete("question_tag", "questionType=?", new String[]{""+questionType});
		for(int i = 0; i < questionTags.size(); i++){
			QuestionTag tag = questionTags.get(i);
			ContentValues values = new ContentValues();
			values.put("title", tag.getTitle());
			values.put("id", tag.getId());
			values.put("questionType", questionType);
			sd.insert("question_tag", null, values);
		}
	}
	
	/**
	 * Requests questions remotely with all filters and caches them. Offline or on failure, it
	 * draws up to count random cached questions that match only scope and tagType; questionType
	 * and hardLevel then have no effect.
	 */
	@SuppressWarnings("unchecked")
	public void queryQuestions(final int scope, final int tagType, final String questionType, final String hardLevel, final int count, QuestionManagerCallback callback){
		mCallback = callback;
		if (mQuestions == null) {
			mQuestions = new ArrayList<Question>();
		} else {
			mQuestions.clear();
		}
		if (LEIApplication.getInstance().checkNetworkInfo() != -1) {
			if(mQuestionLoader == null){
				mQuestionLoader = new QuestionLoader(mContext);
			}
			mQuestionLoader.setCallback(new QuestionLoader.Callback() {
				
				@Override
				public void onQuestionTimestampRequestSuccessed(
						String timestamp) {}
				
				@Override
				public void onQuestionTimestampRequestFailed() {}
				
				@Override
				public void onQuestionTagsRequestSuccessed(List<QuestionTag> tags) {}
				
				@Override
				public void onQuestionTagsRequestFailed() {}
				
				@Override
				public void onQuestionsRequestSuccessed(List<Question> questions) {
					mQuestions = questions;
					// Saved as top-level rows (parentID 0); addQuestions recurses for any
					// children.
					addQuestions(mQuestions, 0);
					mCallback.onQuestionsRequestSucceed((ArrayList<Question>) mQuestions);
				}
				
				@Override
				public void onQuestionsRequestFailed() {
					query(scope, tagType, count);
				}

				@Override
				public void onQuestionReportSuccessed(Map<String, Integer> reportMap) {}

				@Override
				public void onQuestionReportFailed() {}
			});
			mQuestionLoader.requestQuestions(scope, tagType, questionType, hardLevel, count);
		} else {
			query(scope, tagType, count);
		}
	}

	/**
	 * Reads top-level questions, their items and their children into mQuestions, then reports them
	 * through mCallback within this same call.
	 */
	private void query(int scope, int tagType, int count){
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		// The count is appended into the SQL text; with count 5, at most five random top-level
		// rows are returned, each later joined by all its children.
		String sql = "select * from question where scope = ? and tagType = ? and parentid = 0 order by random() limit "
				+ count;
		Cursor cursor = sd.rawQuery(sql, new String[] {"" + scope, "" + tagType});
		while (cursor.moveToNext()) {
			Question q = new Question();
			q.setId(cursor.getInt(0));
			q.setQuestionID(cursor.getInt(1));
			q.setTitle(cursor.getString(2));
			q.setScope(cursor.getInt(4));
			q.setTagType(cursor.getInt(5));
			q.setType(cursor.getInt(6));
			q.setHardLevel(cursor.getInt(7));
			q.setContent(cursor.getString(8));
			q.setRightAnswer(cursor.getString(9));
			q.setAnswerXq(cursor.getString(10));
			q.setAnswerJiex(cursor.getString(11));
			// Column 13 is isStore; a stored 1 marks a favourite.
			q.setStore(cursor.getInt(13) == 1);
			q.setItems(new ArrayList<QuestionItem>());
			mQuestions.add(q);

			// "distinct" collapses item rows that are identical in every column.
			Cursor itemCursor = sd.rawQuery(
					"select distinct * from question_item where questionID = ? "
							+ "order by itemIndex", new String[] { ""
							+ q.getQuestionID() });
			while (itemCursor.moveToNext()) {
				QuestionItem qi = new QuestionItem();
				qi.setIndex(itemCursor.getInt(1));
				qi.setItemText(itemCursor.getString(2));
				q.getItems().add(qi);
			}
			itemCursor.close();
		}
		cursor.close();
		// A second pass after the parent cursor is closed: children are matched by parentid equal
		// to the parent's questionID.
		for (int i = 0; i < mQuestions.size(); i++) {
			Question q = mQuestions.get(i);
			cursor = sd.rawQuery(
					"select * from question where parentid = ?",
					new String[] { "" + q.getQuestionID() });
			while (cursor.moveToNext()) {
				Question cq = new Question();
				cq.setId(cursor.getInt(0));
				cq.setQuestionID(cursor.getInt(1));
				cq.setTitle(cursor.getString(2));
				cq.setScope(cursor.getInt(4));
				cq.setTagType(cursor.getInt(5));
				cq.setType(cursor.getInt(6));
				cq.setHardLevel(cursor.getInt(7));
				cq.setContent(cursor.getString(8));
				cq.setRightAnswer(cursor.getString(9));
				cq.setAnswerXq(cursor.getString(10));
				cq.setAnswerJiex(cursor.getString(11));
				cq.setItems(new ArrayList<QuestionItem>());
				if(q.getChildQuestions() == null){
					q.setChildQuestions(new ArrayList<Question>());
				}
				Cursor itemCursor = sd
						.rawQuery(
								"select distinct * from question_item where questionID = ? "
										+ "order by itemIndex",
								new String[] { "" + cq.getQuestionID() });
				while (itemCursor.moveToNext()) {
					QuestionItem qi = new QuestionItem();
					qi.setIndex(itemCursor.getInt(1));
					qi.setItemText(itemCursor.getString(2));
					cq.getItems().add(qi);
				}
				itemCursor.close();
				q.getChildQuestions().add(cq);
			}
			cursor.close();
		}
		mCallback.onQuestionsRequestSucceed((ArrayList<Question>)mQuestions);
	}

	/**
	 * Upserts each question by questionID, upserts its items by questionID and itemIndex, then
	 * recurses into children. A null or empty list does nothing.
	 */
	public void addQuestions(List<Question> questions, int parentID) {
		if (questions == null || questions.size() == 0) {
			return;
		}
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		for (int i = 0; i < questions.size(); i++) {
			Question q = questions.get(i);
			ContentValues values = new ContentValues();
			values.put("questionID", q.getQuestionID());
			values.put("title", q.getTitle());
			values.put("scope", q.getScope());
			values.put("tagType", q.getTagType());
			values.put("type", q.getType());
			values.put("hardLevel", q.getHardLevel());
			values.put("content", q.getContent());
			values.put("rightAnswer", q.getRightAnswer());
			values.put("answerXq", q.getAnswerXq());
			values.put("answerJiex", q.getAnswerJiex());
			values.put("parentID", parentID);
			// An existing row is updated in place; its isStore flag is read first so a cached
			// favourite survives a refresh from the server.
			Cursor cursor = sd.rawQuery(
					"select isStore from question where questionID=?",
					new String[] { "" + q.getQuestionID() });
			if (cursor.moveToNext()) {
				int isStore = cursor.getInt(0);
				// Copies the cached flag onto the object too, so the list returned to the caller
				// shows it.
				q.setStore(isStore == 1);
				values.put("isStore", isStore);
				sd.update("question", values, "questionID=?",
						new String[] { "" + q.getQuestionID() });
			} else {
				// New rows are written without an isStore value, so they are not favourites.
				sd.insert("question", null, values);
			}
			if (q.getItems() != null && q.getItems().size() > 0) {
				for (int j = 0; j < q.getItems().size(); j++) {
					QuestionItem qi = q.getItems().get(j);
					ContentValues itemValues = new ContentValues();
					itemValues.put("questionID", q.getQuestionID());
					itemValues.put("itemIndex", qi.getIndex());
					itemValues.put("itemText", qi.getItemText());
					// Items are matched by questionID plus itemIndex; a changed itemText
					// overwrites the old row instead of adding one.
					Cursor itemCursor = sd.rawQuery(
							"select * from question_item where questionID=? and itemIndex = ?",
							new String[] { "" + q.getQuestionID(),
									"" + qi.getIndex() });
					if (itemCursor.moveToNext()) {
						sd.update("question_item", itemValues,
								"questionID=? and itemIndex = ?", new String[] {
										"" + q.getQuestionID(),
										"" + qi.getIndex() });
					} else {
						sd.insert("question_item", null, itemValues);
					}
					itemCursor.close();
				}
			}
			if (q.getChildQuestions() != null
					&& q.getChildQuestions().size() > 0) {
				// Children are stored with parentID set to this question's questionID; for
				// example, parent 100 with children 101 and 102 yields rows 101 and 102 with
				// parentID 100.
				addQuestions(q.getChildQuestions(), q.getQuestionID());
			}
			cursor.close();
		}
	}

	/**
	 * Returns one map per question type holding favourites, with keys typeID, typeTitle and count.
	 */
	public List<Map<String,Object>> queryQuestionStore(){
		List<Map<String,Object>> result = new ArrayList<Map<String,Object>>();
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
				QUERY_STORE_QUESTION_GROUP_BY_QUESTION_TYPE, null);
		while (cursor.moveToNext()) {
			Map<String,Object> map = new HashMap<String, Object>();
			map.put("typeID", cursor.getInt(0));
			map.put("typeTitle", cursor.getString(1));
			map.put("count", cursor.getInt(2));
			result.add(map);
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Loads all favourites of one question type, with items and children, into the shared
	 * mQuestions list and returns that list.
	 */
	public List<Question> queryQuestionsFromStore(int questionTypeID){
		if (mQuestions == null) {
			mQuestions = new ArrayList<Question>();
		} else {
			mQuestions.clear();
		}
		SQLiteDatabase sd = dbHelper.getReadableDatabase();
		Cursor cursor = sd.rawQuery(SELECT_STORE_QUESTION_SQL, new String[] {
				"" + questionTypeID });
		while (cursor.moveToNext()) {
			Question q = new Question();
			q.setId(cursor.getInt(0));
			q.setQuestionID(cursor.getInt(1));
			q.setTitle(cursor.getString(2));
			q.setScope(cursor.getInt(4));
			q.setTagType(cursor.getInt(5));
			q.setType(cursor.getInt(6));
			q.setHardLevel(cursor.getInt(7));
			q.setContent(cursor.getString(8));
			q.setRightAnswer(cursor.getString(9));
			q.setAnswerXq(cursor.getString(10));
			q.setAnswerJiex(cursor.getString(11));
			// Set directly because the query only matches rows with isstore = 1.
			q.setStore(true);
			q.setItems(new ArrayList<QuestionItem>());
			mQuestions.add(q);

			Cursor itemCursor = sd.rawQuery(
					"select distinct * from question_item where questionID = ? "
							+ "order by itemIndex", new String[] { ""
							+ q.getQuestionID() });
			while (itemCursor.moveToNext()) {
				QuestionItem qi = new QuestionItem();
				qi.setIndex(itemCursor.getInt(1));
				qi.setItemText(itemCursor.getString(2));
				q.getItems().add(qi);
			}
			itemCursor.close();
		}
		// Children are matched by parentid against the parent's questionID, as in query.
		for (int i = 0; i < mQuestions.size(); i++) {
			Question q = mQuestions.get(i);
			cursor = sd.rawQuery("select * from question where parentid = ?",
					new String[] { "" + q.getQuestionID() });
			while (cursor.moveToNext()) {
				Question cq = new Question();
				cq.setId(cursor.getInt(0));
				cq.setQuestionID(cursor.getInt(1));
				cq.setTitle(cursor.getString(2));
				cq.setScope(cursor.getInt(4));
				cq.setTagType(cursor.getInt(5));
				cq.setType(cursor.getInt(6));
				cq.setHardLevel(cursor.getInt(7));
				cq.setContent(cursor.getString(8));
				cq.setRightAnswer(cursor.getString(9));
				cq.setAnswerXq(cursor.getString(10));
				cq.setAnswerJiex(cursor.getString(11));
				cq.setItems(new ArrayList<QuestionItem>());
				if (q.getChildQuestions() == null) {
					q.setChildQuestions(new ArrayList<Question>());
				}
				Cursor itemCursor = sd
						.rawQuery(
								"select distinct * from question_item where questionID = ?"
										+ " order by itemIndex",
								new String[] { "" + cq.getQuestionID() });
				while (itemCursor.moveToNext()) {
					QuestionItem qi = new QuestionItem();
					qi.setIndex(itemCursor.getInt(1));
					qi.setItemText(itemCursor.getString(2));
					cq.getItems().add(qi);
				}
				itemCursor.close();
				q.getChildQuestions().add(cq);
			}
		}
		cursor.close();
		return mQuestions;
	}

	public void storeQuestion(int questionID, boolean store) {
		SQLiteDatabase sd = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		if (store) {
			values.put("isStore", 1);
		} else {
			values.put("isStore", 0);
		}
		// Updates every row with this questionID; an id not yet cached changes nothing.
		sd.update("question", values, "questionID = ?", new String[] { ""
				+ questionID });
	}

	/**
	 * Builds answer statistics from the local tables and then asks the loader for ranking figures.
	 * The callback fires only once the loader answers, on success or on failure.
	 */
	public void answerReport(final AnswerReportCallback callback) {
		final Map<String, Object> reportMap = new HashMap<String, Object>();
		SQLiteDatabase sd = dbHelper.getReadableDatabase();
		int right = 0;
		Cursor cursor = sd.rawQuery(
				"select count(*) from my_answer_question", null);
		if (cursor.moveToNext()) {
			reportMap.put("practicedQuestionCount", cursor.getInt(0));
		} else {
			reportMap.put("practicedQuestionCount", 0);
		}
		if(mQuestionLoader == null){
			mQuestionLoader = new QuestionLoader(mContext);
		}
		// A correct answer is one whose stored string equals the question's rightAnswer exactly.
		cursor = sd
				.rawQuery(
						"select count(*) from my_answer_question a join question q "
								+ "on q.questionid = a.questionid where a.myanswer = q.rightanswer",
						null);
		if (cursor.moveToNext()) {
			right = cursor.getInt(0);
			// Float division truncated to a whole percent: 7 right of 9 gives 77.78, stored as 77;
			// with nothing practised, 0/0 is NaN and the cast yields 0.
			reportMap
					.put("rightAccuracy", (int) ((float) right
							/ (Integer) (reportMap.get("practicedQuestionCount"))
							* 100));
		} else {
			reportMap.put("rightAccuracy", 0);
		}

		cursor = sd.rawQuery(
				"select count(1), sum(answer_time) from answer_record", null);
		if (cursor.moveToNext()) {
			reportMap.put("practiceCount", cursor.getInt(0));
			reportMap.put("practiceTime", TimeUtil.longTimeToString(cursor
					.getLong(1) * 1000));
		}
		List<QuestionItem> mData = new ArrayList<QuestionItem>();
		// Counts answers per question type, taking the type from the answered question's parent
		// row, so only answers to child questions whose parent is cached are counted.
		cursor = sd
				.rawQuery(
						"select qt.title,count(*) from my_answer_question a, question q "
								+ "on a.questionid = q.questionid join question q1 on q1.questionid = q.parentid join question_type qt on qt.id "
								+ "= q1.tagtype group by qt.id",
						null);
		while (cursor.moveToNext()) {
			mData.add(new QuestionItem(cursor.getString(0), cursor.getInt(1)));
		}
		reportMap.put("answeredQuestionCount", mData);
		cursor.close();
		// The map is final so these handlers can add ranking fields to it before passing it on.
		mQuestionLoader.setCallback(new QuestionLoader.Callback() {
			
			@Override
			public void onQuestionsRequestSuccessed(List<Question> questions) {}
			
			@Override
			public void onQuestionsRequestFailed() {}
			
			@Override
			public void onQuestionTimestampRequestSuccessed(String timestamp) {}
			
			@Override
			public void onQuestionTimestampRequestFailed() {}
			
			@Override
			public void onQuestionTagsRequestSuccessed(List<QuestionTag> tags) {}
			
			@Override
			public void onQuestionTagsRequestFailed() {}

			@Override
			public void onQuestionReportSuccessed(Map<String, Integer> rankingReport) {
				reportMap.put("paiM", rankingReport.get("paiM"));
				reportMap.put("paiMingAll", rankingReport.get("paiMingAll"));
				reportMap.put("accuracyPaiM", rankingReport.get("accuracyPaiM"));
				reportMap.put("accuracyPaiMingAll", rankingReport.get("accuracyPaiMingAll"));
				callback.answerReport(reportMap);
			}

			@Override
			public void onQuestionReportFailed() {
				// On failure, the local statistics are still delivered, with every ranking field
				// set to 0.
				reportMap.put("paiM", 0);
				reportMap.put("paiMingAll", 0);
				reportMap.put("accuracyPaiM", 0);
				reportMap.put("accuracyPaiMingAll", 0);
				callback.answerReport(reportMap);
			}
		});
		mQuestionLoader.requestReport();
	}

	/**
	 * Flattens answers to leaf questions, using children in place of a parent that has any, and
	 * hands them to the loader.
	 */
	public void syncAnswers(List<Question> questions) {
		if(mQuestionLoader == null){
			mQuestionLoader = new QuestionLoader(mContext);
		}
		List<Map<String, Object>> syncData = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < questions.size(); i++) {
			Question q = questions.get(i);
			if (q.getChildQuestions() == null
					|| q.getChildQuestions().size() <= 0) {
				Map<String, Object> m = new HashMap<String, Object>();
				m.put("myAnswer", q.getMyAnswer());
				m.put("rightAnswer", q.getRightAnswer());
				m.put("questionID", q.getQuestionID());
				// Each leaf question must have a submit date; it is sent as epoch milliseconds.
				m.put("submitDate", q.getSubmitDate().getTime());
				m.put("totalTime", q.getTotalTime());
				syncData.add(m);
			} else {
				for (int j = 0; j < q.getChildQuestions().size(); j++) {
					Question cq = q.getChildQuestions().get(j);
					Map<String, Object> m = new HashMap<String, Object>();
					m.put("myAnswer", cq.getMyAnswer());
					m.put("rightAnswer", cq.getRightAnswer());
					m.put("questionID", cq.getQuestionID());
					m.put("submitDate", cq.getSubmitDate().getTime());
					m.put("totalTime", cq.getTotalTime());
					syncData.add(m);
				}
			}
		}
		mQuestionLoader.syncAnswers(syncData);
	}

	/**
	 * Creates the shared list on first use; the same object is later cleared by the query methods.
	 */
	public List<Question> getQuestions() {
		if (mQuestions == null) {
			mQuestions = new ArrayList<Question>();
		}
		return mQuestions;
	}
	
	/**
	 * Looks the table up in sqlite_master and runs the given SQL if it is absent; it returns true
	 * either way.
	 */
	private boolean checkExistsTable(String tableName, String sql){
		String[] args = {"table", tableName};
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery("select * from sqlite_master where type = ? and name = ?", args);
		if(!cursor.moveToNext()){
			dbHelper.getWritableDatabase().execSQL(sql);
		}
		return true;
	}

	/**
	 * Opens the per-user file and creates all eight tables the first time that file is created.
	 */
	class SqliteHelper extends SQLiteOpenHelper {
		public SqliteHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_QUESTION_SQL);
			db.execSQL(CREATE_QUESTION_STORE_SQL);
			db.execSQL(CREATE_QUESTION_ITEM_SQL);
			db.execSQL(CREATE_MY_ANSWER_QUESTION_SQL);
			db.execSQL(CREATE_RECORD_SQL);
			db.execSQL(CREATE_QUESTION_TAG_SQL);
			db.execSQL(CREATE_QUESTION_SCOPE_SQL);
			db.execSQL(CREATE_QUESTION_TYPE_SQL);
		}

		/**
		 * Does nothing, so raising DBVERSION leaves the existing tables and data as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

	}
	
	/**
	 * Receives results the same way whether they came from the loader or from the local database.
	 */
	public interface QuestionManagerCallback {
		
		/**
		 * 请求测评范围和测评类型成功
		 * @param scopes
		 * @param types
		 */
		public void onQuestionTagsRequestSuccessed(List<QuestionTag> scopes, List<QuestionTag> types);

		/**
		 * 请求测评题目成功
		 */
		public void onQuestionsRequestSucceed(ArrayList<Question> questions);

		/**
		 * 请求测评题目失败
		 */
		public void onQuestionsRequestFail(String msg);
		
		/**
		 * 请求题目分类成功
		 * @param questionTags
		 */
		public void onQuestionTypesSuccessed(List<QuestionTag> questionTags);
	}

	/**
	 * Receives the map built by answerReport, including ranking fields that are 0 when the ranking
	 * request fails.
	 */
	public interface AnswerReportCallback {
		public void answerReport(Map<String, Object> reportMap);
	}
}
