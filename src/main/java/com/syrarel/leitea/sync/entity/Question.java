/*
 * Plain data object for a question-bank item, set and read through accessors. A question can nest
 * child questions of the same type and a list of answer options. It also holds the learner's own
 * answer, the submission time and the answering time.
 */
package com.syrarel.leitea.sync.entity;

import java.util.Date;
import java.util.List;

/**
 * 题库试题 (可含子题与选项)，保存在本地库 question_<userID>.db 的 question 表
 */
public class Question {

	private int id;
	private int questionID;
	private String title;
	private int type;
	private int scope;
	private int tagType;
	private int hardLevel;
	private String content;
	/**
	 * Both the correct answer and the learner's answer are plain strings, so any comparison or
	 * grading is left to callers.
	 */
	private String rightAnswer;
	private String answerXq; // 详解
	private String answerJiex; // 解析
	private boolean store; // 是否收藏
	/**
	 * The structure is recursive: each child is a full Question with its own items and children.
	 * The list stays null until a setter assigns it, so callers must check for null before
	 * iterating.
	 */
	private List<Question> childQuestions;
	private List<QuestionItem> items;
	private String myAnswer;
	private Date submitDate;
	private long totalTime; // 答题用时 (秒)

	public void setId(int id) {
		this.id = id;
	}

	public int getQuestionID() {
		return questionID;
	}

	public void setQuestionID(int questionID) {
		this.questionID = questionID;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public int getTagType() {
		return tagType;
	}

	public void setTagType(int tagType) {
		this.tagType = tagType;
	}

	public int getHardLevel() {
		return hardLevel;
	}

	public void setHardLevel(int hardLevel) {
		this.hardLevel = hardLevel;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getRightAnswer() {
		return rightAnswer;
	}

	public void setRightAnswer(String rightAnswer) {
		this.rightAnswer = rightAnswer;
	}

	public String getAnswerXq() {
		return answerXq;
	}

	public void setAnswerXq(String answerXq) {
		this.answerXq = answerXq;
	}

	public String getAnswerJiex() {
		return answerJiex;
	}

	public void setAnswerJiex(String answerJiex) {
		this.answerJiex = answerJiex;
	}

	public void setStore(boolean store) {
		this.store = store;
	}

	public List<Question> getChildQuestions() {
		return childQuestions;
	}

	public void setChildQuestions(List<Question> childQuestions) {
		this.childQuestions = childQuestions;
	}

	public List<QuestionItem> getItems() {
		return items;
	}

	public void setItems(List<QuestionItem> items) {
		this.items = items;
	}

	public String getMyAnswer() {
		return myAnswer;
	}

	public Date getSubmitDate() {
		return submitDate;
	}

	public long getTotalTime() {
		return totalTime;
	}
}
