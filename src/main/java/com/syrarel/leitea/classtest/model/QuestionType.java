/*
 * Model of the question-type list for a tag: a success flag and entries with an ID and a title
 * such as 单选题. Only getters exist, and questionTypes is null until filled.
 */
package com.syrarel.leitea.classtest.model;

import java.util.List;

/**
 * 标签下的题型列表 (GET quiz/listQuestionType)
 * success : true
 * questionTypes : [{"id":1,"title":"单选题"}]
 */
public class QuestionType {

	private boolean success;
	private List<QuestionTypesEntity> questionTypes;

	public boolean isSuccess() {
		return success;
	}

	public List<QuestionTypesEntity> getQuestionTypes() {
		return questionTypes;
	}

	public static class QuestionTypesEntity {
		/**
		 * id : 1 title : 单选题
		 */
		private int id;
		private String title;

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}
	}
}
