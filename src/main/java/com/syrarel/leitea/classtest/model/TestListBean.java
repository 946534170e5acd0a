/*
 * Model of a class's quiz list. Each entry has a title, question count, started and expired flags,
 * submitted and expected submission counts, a start time and class names. Only getters exist, and
 * list is null until filled.
 */
package com.syrarel.leitea.classtest.model;

import java.util.List;

/**
 * 班级的测验列表 (GET quiz/list)
 * success : true
 * list : [{"id":120,"title":"2015年03月18日随堂测验","questionCount":12,"started":true,"expired":false,
 *          "submitCount":20,"shouldSubmitCount":35,"startDate":1426686900148,"classes":[{"name":"一年级1班"}]}]
 */
public class TestListBean {

	private boolean success;
	private List<ListEntity> list;

	public boolean isSuccess() {
		return success;
	}

	public List<ListEntity> getList() {
		return list;
	}

	public static class ListEntity {
		private int id;
		private String title;
		private int questionCount;
		/**
		 * started and expired come as separate flags; nothing here derives either from startDate.
		 */
		private boolean started;
		private boolean expired;
		/**
		 * Together with shouldSubmitCount this gives submission progress, e.g. 20 of 35 in the
		 * sample. No ratio is computed here.
		 */
		private int submitCount;
		private int shouldSubmitCount;
		private long startDate;
		private List<ClassesEntity> classes;

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public int getQuestionCount() {
			return questionCount;
		}

		public boolean isStarted() {
			return started;
		}

		public boolean isExpired() {
			return expired;
		}

		public int getSubmitCount() {
			return submitCount;
		}

		public int getShouldSubmitCount() {
			return shouldSubmitCount;
		}

		public long getStartDate() {
			return startDate;
		}

		public List<ClassesEntity> getClasses() {
			return classes;
		}

		public static class ClassesEntity {
			/**
			 * name : 一年级1班
			 */
			private String name;

			public String getName() {
				return name;
			}
		}
	}
}
