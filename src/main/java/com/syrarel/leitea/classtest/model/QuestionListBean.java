/*
 * Model of the question-list response for a unit or question type. Each question has an ID, type,
 * title, description, links and sub-questions. Each sub-question repeats those fields and adds
 * options, each with an ID, title and link. Only getters exist, so callers can read but not change
 * it, and any list is null until filled.
 */
package com.syrarel.leitea.classtest.model;

import java.util.List;

/**
 * 单元/题型下的试题列表 (GET quiz/listQuestion)
 * success : true
 * questions : [{"id":48555,"type":7,"title":"阅读题","desc":"...","links":["a/b.jpg"],
 *               "subQuestions":[{"id":48556,"type":1,"title":"...","desc":"","links":[],
 *                                "options":[{"id":1,"title":"...","link":""}]}]}]
 */
public class QuestionListBean {

	private boolean success;
	private List<QuestionsEntity> questions;

	public boolean isSuccess() {
		return success;
	}

	public List<QuestionsEntity> getQuestions() {
		return questions;
	}

	/**
	 * A question can group sub-questions, as in the sample, where a type-7 question holds a type-1
	 * sub-question.
	 */
	public static class QuestionsEntity {
		private int id;
		private int type;
		private String title;
		private String desc;
		private List<String> links;
		private List<SubQuestionsEntity> subQuestions;

		public int getId() {
			return id;
		}

		public int getType() {
			return type;
		}

		public String getTitle() {
			return title;
		}

		public String getDesc() {
			return desc;
		}

		public List<String> getLinks() {
			return links;
		}

		public List<SubQuestionsEntity> getSubQuestions() {
			return subQuestions;
		}

		/**
		 * Same fields as the parent question, plus options instead of further sub-questions.
		 */
		public static class SubQuestionsEntity {
			private int id;
			private int type;
			private String title;
			private String desc;
			private List<String> links;
			private List<OptionsEntity> options;

			public int getId() {
				return id;
			}

			public int getType() {
				return type;
			}

			public String getTitle() {
				return title;
			}

			public String getDesc() {
				return desc;
			}

			public List<String> getLinks() {
				return links;
			}

			public List<OptionsEntity> getOptions() {
				return options;
			}

			public static class OptionsEntity {
				private int id;
				private String title;
				private String link;

				public int getId() {
					return id;
				}

				public String getTitle() {
					return title;
				}

				public String getLink() {
					return link;
				}
			}
		}
	}
}
