/*
 * Fetches practice questions, question tags and a ranking report from the server, and posts answer
 * records back to it. Each request method first writes the shared requestType field, then starts
 * either a GET through the base loader or a POST on a new thread. handleResponse parses the reply
 * into one of mTimestamp, mTags, mQuestions or mReportMap, and handleSucceed or handleFail then
 * passes that field to the matching Callback method. Because requestType is a single field, only
 * one request should be in flight: starting another before the first finishes sends the first
 * one's result to the second one's callback.
 */
package com.syrarel.leitea.loader;

import android.content.Context;

import com.syrarel.leitea.manager.ManagerFactory;
import com.syrarel.leitea.sync.entity.Question;
import com.syrarel.leitea.sync.entity.QuestionItem;
import com.syrarel.leitea.sync.entity.QuestionTag;
import com.syrarel.leitea.util.EscapeUtil;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.URLConnectionUtil;
import com.syrarel.leitea.util.WebURLConstans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

/**
 * 试题加载器
 */
public class QuestionLoader extends BaseLoader {

	public QuestionLoader(Context context) {
		super(context);
	}

	/**
	 * Must be set before any request completes, because handleSucceed and handleFail call it
	 * without a null check.
	 */
	private Callback mCallback;
	/**
	 * Codes for the request kinds. requestType holds one of them and selects the branch in
	 * handleResponse, handleSucceed and handleFail.
	 */
	private final int QUESTION_TIMESTAMP_REQUEST = 0, QUESTION_TAG_REQUEST = 1, QUESTIONS_REQUEST = 2,
			QUESTION_REPORT = 3;
	private int requestType;
	/**
	 * The level placeholder is filled from the level field. For example, level 2 with tag 5 gives
	 * "...getTags&level=2&questionTagID=5".
	 */
	private final String requestTagURL = WebURLConstans.LEI_HOST + "/lei/user/autoTraining.do?operation=getTags&level=%s";
	private final String requestReportURL = WebURLConstans.LEI_HOST
			+ "/lei/user/autoTraining.do?operation=getRanking&orgID=%s&userID=%s";
	private final String requestQuestionURL = WebURLConstans.LEI_HOST + "/lei/user/autoTraining.do?operation=getQuestions";
	private final String postSaveAnswerURL = WebURLConstans.LEI_HOST + "/lei/user/autoTraining.do?operation=saveAnswer";
	/**
	 * Scope and tag IDs from the latest requestQuestions call. parseOne stamps them onto every
	 * parsed question and child question.
	 */
	private int mScopeID;
	private int mQuestionTagID;
	/**
	 * Set through setLevel before requestQuestionTags. It is formatted into the tag URL and also
	 * picks which tag parser reads the reply.
	 */
	private int level;

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	private String mTimestamp;

	private List<QuestionTag> mTags;

	private List<Question> mQuestions;

	private Map<String, Integer> mReportMap;

	@Override
	public boolean handleResponse(String repsonse) {
		boolean result = false;
		switch (requestType) {
		case QUESTION_TIMESTAMP_REQUEST:
			mTimestamp = "";
			break;
		case QUESTION_TAG_REQUEST:
			// Levels 1 and 3 read tagID/tagTitle entries and levels 2 reads tagTypeID/typeTitle
			// entries. Any other level leaves mTags unchanged and still reports success.
			if (level == 1 || level == 3) {
				try {
					// Cleared first so that a failed parse leaves null rather than the previous
					// tag list.
					mTags = null;
					JSONArray array = (JSONArray) JSONValue.parseWithException(repsonse);
					mTags = parseQuestionTag(array);
				} catch (Exception e) {
					e.printStackTrace();
					return result;
				}
			} else if (level == 2) {
				try {
					mTags = null;
					JSONArray array = (JSONArray) JSONValue.parseWithException(repsonse);
					mTags = parseQuestionTag1(array);
				} catch (Exception e) {
					e.printStackTrace();
					return result;
				}
			}
			break;
		case QUESTIONS_REQUEST:
			// A fresh list per reply, so questions parsed before a failure are kept and later ones
			// are lost.
			mQuestions = new ArrayList<Question>();
			parseQuestion(repsonse);
			break;
		case QUESTION_REPORT:

			// Exceptions are swallowed below. A reply missing a key yields a map holding only the
			// entries put before that key, and the request still counts as a success.
			mReportMap = new HashMap<String, Integer>();
			try {
				JSONObject jso = new JSONObject(repsonse);
				
				mReportMap.put("paiM", jso.getInt("countRanking"));
				mReportMap.put("paiMingAll", jso.getInt("countRankingSize"));
				mReportMap.put("accuracyPaiM", jso.getInt("correctRanking"));
				mReportMap.put("accuracyPaiMingAll", jso.getInt("correctRankingSize"));
			} catch (Exception e) {
			}

			break;
		}
		result = true;
		return result;
	}

	private void parseQuestion(String json) {
		try {
			// A question that throws while being parsed is dropped on its own by the inner catch.
			// A failure reading the outer array stops the loop but keeps the questions already
			// added.
			org.json.JSONArray jsonA = new org.json.JSONArray(json);
			for (int i = 0; i < jsonA.length(); i++) {
				JSONObject obj = jsonA.getJSONObject(i);

				// types 16 and 0 are skipped
				if (obj.getInt("type") != 16 && obj.getInt("type") != 0) {
					try {
						// A null result means parseOne dropped a composite question that had no
						// usable parts.
						Question question = parseOne(obj);
						if (question != null) {
							mQuestions.add(question);
						}
					} catch (Exception e) {
						e.printStackTrace();

					}
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads one question and its children into Question objects. Missing "questionID", "title",
	 * "type", "correctReply" or "childQuestions" makes getString/getInt/getJSONArray throw, which
	 * drops the whole question in parseQuestion.
	 */
	private Question parseOne(JSONObject obj) throws Exception {
		Question question = new Question();
		question.setQuestionID(obj.getInt("questionID"));
		String title = obj.getString("title");
		title = EscapeUtil.unescape(title);
		question.setTitle(title);
		question.setType(obj.getInt("type"));
		if (question.getType() == 2) {

		} else if (question.getType() == 12) {

		}

		String content;
		// Reads the key "conent" exactly as spelled. A JSON null becomes an empty string.
		if (obj.isNull("conent")) {
			content = "";
		} else {
			content = obj.getString("conent");
		}
		if (content != null)
			content = EscapeUtil.unescape(content);
		question.setScope(mScopeID);
		question.setTagType(mQuestionTagID);
		question.setContent(content);

		String rightAnswer;
		// Null becomes an empty string; otherwise the answer is trimmed before it is unescaped.
		if (obj.isNull("correctAnswer")) {
			rightAnswer = null;
		} else {
			rightAnswer = obj.getString("correctAnswer");
		}
		if (rightAnswer == null) {
			rightAnswer = "";
		} else {
			rightAnswer = EscapeUtil.unescape(rightAnswer.trim());
		}

		question.setRightAnswer(rightAnswer);

		String jiex = obj.getString("correctReply");
		// Blank or invalid text is replaced with a fixed placeholder text.
		if (StringUtil.valid(jiex)) {
			jiex = EscapeUtil.unescape(jiex);
		} else
			jiex = "暂无解析";
		question.setAnswerJiex(jiex);

		List<Question> childQuestions = new ArrayList<Question>();
		question.setChildQuestions(childQuestions);

		org.json.JSONArray ja = obj.getJSONArray("childQuestions");

		for (int i = 0; i < ja.length(); i++) {
			JSONObject childObj = ja.getJSONObject(i);
			Question childQuestion = new Question();
			childQuestion.setQuestionID(childObj.getInt("questionID"));
			String childQuestionTitle = childObj.getString("title");
			childQuestionTitle = EscapeUtil.unescape(childQuestionTitle);
			childQuestion.setTitle(childQuestionTitle);
			childQuestion.setType(childObj.getInt("type"));
			childQuestion.setTagType(mQuestionTagID);
			childQuestion.setScope(mScopeID);

			int type = childQuestion.getType();
			// Children of types 8, 9, 10, 11, 14, 15 or 16 are skipped entirely and never added to
			// childQuestions.
			if (type != 8 && type != 9 && type != 10 && type != 11 && type != 14 && type != 15 && type != 16) {

				String childQuestionContent;
				if (childObj.isNull("conent")) {
					childQuestionContent = "";
				} else {
					childQuestionContent = childObj.getString("conent");
				}
				if (childQuestionContent != null)
					childQuestionContent = EscapeUtil.unescape(childQuestionContent);
				childQuestion.setContent(childQuestionContent);

				if (childObj.isNull("correctAnswer")) {
					rightAnswer = null;
				} else {
					rightAnswer = childObj.getString("correctAnswer");
				}

				if (rightAnswer == null) {
					rightAnswer = "";
				} else {
					rightAnswer = EscapeUtil.unescape(rightAnswer.trim());
				}
				childQuestion.setRightAnswer(rightAnswer);

				String xq = childObj.getString("correctReply");

				if (StringUtil.valid(xq))
					xq = EscapeUtil.unescape(xq);
				else
					xq = "暂无详解";
				childQuestion.setAnswerJiex(xq);

				List<QuestionItem> items = new ArrayList<QuestionItem>();

				childQuestion.setItems(items);

				// Each choice gets its 0-based position as its index. A null item title becomes an
				// empty string.
				if (!childObj.isNull("choiceItems")) {
					org.json.JSONArray choiceJA = childObj.getJSONArray("choiceItems");
					for (int j = 0; j < choiceJA.length(); j++) {
						QuestionItem item = new QuestionItem();
						item.setIndex(j);
						String itemTitle = "";
						if (!choiceJA.getJSONObject(j).isNull("title")) {
							itemTitle = choiceJA.getJSONObject(j).getString("title");
						}
						if (itemTitle != null)
							itemTitle = EscapeUtil.unescape(itemTitle);
						item.setItemText(itemTitle);
						items.add(item);
					}
				}
				childQuestions.add(childQuestion);
			}

		}

		List<QuestionItem> items = new ArrayList<QuestionItem>();
		question.setItems(items);

		if (!obj.isNull("choiceItems")) {
			org.json.JSONArray choiceJA = obj.getJSONArray("choiceItems");
			for (int j = 0; j < choiceJA.length(); j++) {
				QuestionItem item = new QuestionItem();
				item.setIndex(j);
				// Unlike the child loop, a null or missing title here throws and drops the
				// question.
				String itemTitle = choiceJA.getJSONObject(j).getString("title");
				if (itemTitle != null)
					itemTitle = EscapeUtil.unescape(itemTitle);
				item.setItemText(itemTitle);
				items.add(item);
			}
		}
		int type = question.getType();
		// A composite question is discarded when nothing survived. For example, a type 9 question
		// whose only children are type 8 and that has no choiceItems ends with two empty lists and
		// returns null.
		if (type == 8 || type == 9 || type == 10 || type == 11 || type == 14 || type == 15 || type == 16) {
			if (question.getChildQuestions().size() == 0 && question.getItems().size() == 0) {
				question = null;
			}
		}
		return question;
	}

	/**
	 * 解析试题类別
	 * 
	 * @param tagData
	 * @return
	 */
	private List<QuestionTag> parseQuestionTag(JSONArray tagData) {
		List<QuestionTag> tags = new ArrayList<QuestionTag>();
		if (tagData != null) {
			// Entries without tagID are skipped. A missing tagTitle gives a null title. The long
			// ID is narrowed with an int cast.
			for (int i = 0, len = tagData.size(); i < len; i++) {
				org.json.simple.JSONObject obj = (org.json.simple.JSONObject) tagData.get(i);
				QuestionTag tag = new QuestionTag();
				if (obj.containsKey("tagID")) {
					long tagID = (Long) obj.get("tagID");
					String title = (String) obj.get("tagTitle");
					tag.setId((int) tagID);
					tag.setTitle(title);
					tags.add(tag);
				}
			}
		}
		return tags;
	}

	private List<QuestionTag> parseQuestionTag1(JSONArray tagData) {
		List<QuestionTag> tags = new ArrayList<QuestionTag>();
		if (tagData != null) {
			for (int i = 0, len = tagData.size(); i < len; i++) {
				org.json.simple.JSONObject obj = (org.json.simple.JSONObject) tagData.get(i);
				QuestionTag tag = new QuestionTag();
				// Every entry must carry tagTypeID as a Long, or the cast or unboxing throws and
				// handleResponse reports failure.
				long tagID = (Long) obj.get("tagTypeID");
				String title = (String) obj.get("typeTitle");
				tag.setId((int) tagID);
				tag.setTitle(title);
				tags.add(tag);
			}
		}
		return tags;
	}

	/**
	 * Values are appended unencoded, for example
	 * "scopeID=3&questionTagID=7&questionTypeIDs=1,2&hardLevel=1&count=20&userID=..&orgID=..". The
	 * callback runs on the new background thread, not the caller's.
	 */
	public void requestQuestions(int scopeID, int questionTagID, String questionTypeIDs, String hardLevel, int count) {
		requestType = QUESTIONS_REQUEST;
		mScopeID = scopeID;
		mQuestionTagID = questionTagID;

		String userID = ManagerFactory.managerFactory().accountManager().getUserId() + "";
		String orgID = ManagerFactory.managerFactory().accountManager().getOrgID() + "";
		StringBuffer postBody = new StringBuffer();
		postBody.append("scopeID=" + scopeID).append("&questionTagID=" + questionTagID)
				.append("&questionTypeIDs=" + questionTypeIDs).append("&hardLevel=" + hardLevel)
				.append("&count=" + count).append("&userID=" + userID).append("&orgID=" + orgID);
		new Thread() {
			public void run() {
				String response = URLConnectionUtil.doPost(requestQuestionURL, postBody.toString());
				// A null response means the POST produced nothing. Otherwise the parse result
				// decides, and for this request kind it is always true.
				if (response == null) {
					handleFail();
				} else if (handleResponse(response))
					handleSucceed();
				else
					handleFail();
			}
		}.start();

	}

	/**
	 * 请求试题类别及模块类别
	 * 
	 * @param args
	 */
	public void requestQuestionTags(int... args) {
		// With no argument, the URL carries only the level. Otherwise only the first argument is
		// appended as questionTagID.
		requestType = QUESTION_TAG_REQUEST;
		if (args != null && args.length > 0) {
			setUrl(String.format(requestTagURL, level) + "&questionTagID=" + args[0]);
		} else {
			setUrl(String.format(requestTagURL, level));
		}

		executeGet();
	}

	public void requestReport() {
		requestType = QUESTION_REPORT;
		String orgID = ManagerFactory.managerFactory().accountManager().getOrgID() + "";
		String userID = ManagerFactory.managerFactory().accountManager().getUserId() + "";
		setUrl(String.format(requestReportURL, orgID, userID));
		executeGet();

	}

	/**
	 * mTimestamp is reset so a stale value is not reported. The URL is whatever was last set on
	 * the loader.
	 */
	public void requestQuestionTimestamp() {
		mTimestamp = null;
		requestType = QUESTION_TIMESTAMP_REQUEST;

		executeGet();
	}

	/**
	 * 同步答题结果
	 * 
	 * @param syncData
	 */
	public void syncAnswers(List<Map<String, Object>> syncData) {
		// Builds {"userID":..., "answerQuestions":[...]} from the five listed keys of each map and
		// posts it as "record=<json>". The call is fire-and-forget: the response is ignored and no
		// callback is invoked.
		JSONObject obj = new JSONObject();

		try {
			obj.put("userID", ManagerFactory.managerFactory().accountManager().getUserId());

			org.json.JSONArray ja = new org.json.JSONArray();

			for (int i = 0; i < syncData.size(); i++) {
				Map<String, Object> data = syncData.get(i);
				JSONObject jsonData = new JSONObject();
				jsonData.put("myAnswer", data.get("myAnswer"));
				jsonData.put("rightAnswer", data.get("rightAnswer"));
				jsonData.put("questionID", data.get("questionID"));
				jsonData.put("submitDate", data.get("submitDate"));
				jsonData.put("totalTime", data.get("totalTime"));
				ja.put(jsonData);
			}
			obj.put("answerQuestions", ja);

			StringBuffer postBody = new StringBuffer();
			postBody.append("record=" + obj.toString());
			new Thread() {
				public void run() {
					URLConnectionUtil.doPost(postSaveAnswerURL, postBody.toString());
				}
			}.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void handleSucceed() {
		switch (requestType) {
		case QUESTION_TIMESTAMP_REQUEST:
			mCallback.onQuestionTimestampRequestSuccessed(mTimestamp);
			break;
		case QUESTION_TAG_REQUEST:
			mCallback.onQuestionTagsRequestSuccessed(mTags);
			break;
		case QUESTIONS_REQUEST:
			mCallback.onQuestionsRequestSuccessed(mQuestions);
			break;
		case QUESTION_REPORT:
			mCallback.onQuestionReportSuccessed(mReportMap);
			break;
		}
	}

	@Override
	public void handleFail() {
		switch (requestType) {
		case QUESTION_TIMESTAMP_REQUEST:
			mCallback.onQuestionTimestampRequestFailed();
			break;
		case QUESTION_TAG_REQUEST:
			mCallback.onQuestionTagsRequestFailed();
			break;
		case QUESTIONS_REQUEST:
			mCallback.onQuestionsRequestFailed();
			break;
		case QUESTION_REPORT:
			mCallback.onQuestionReportFailed();
			break;
		}
	}

	@Override
	public void handleDestroy() {
		mTimestamp = null;
		mTags = null;
		mQuestions = null;
	}

	@Override
	public void handleCancel() {

	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * One success and one failure method for each request kind. Each runs on the thread that
	 * finished the request.
	 */
	public interface Callback {

		public void onQuestionTimestampRequestSuccessed(String timestamp);

		public void onQuestionTimestampRequestFailed();

		public void onQuestionTagsRequestSuccessed(List<QuestionTag> tags);

		public void onQuestionTagsRequestFailed();

		public void onQuestionsRequestSuccessed(List<Question> questionsList);

		public void onQuestionsRequestFailed();

		public void onQuestionReportSuccessed(Map<String, Integer> report);

		public void onQuestionReportFailed();

	}
}
