package com.syrarel.leitea.classtest.model;

import java.util.List;

/**
 * 课程与标签列表 (GET quiz/listCourseAndTag)
 * success : true
 * courseAndTags : [{"id":8478,"title":"新概念英语","type":1}]  type 1 课程, 2 标签
 */
public class CourseList {

	private boolean success;
	private List<CourseAndTagsEntity> courseAndTags;

	public boolean isSuccess() {
		return success;
	}

	public List<CourseAndTagsEntity> getCourseAndTags() {
		return courseAndTags;
	}

	public static class CourseAndTagsEntity {
		/**
		 * id : 8478 title : 新概念英语 type : 1
		 */
		private int id;
		private String title;
		private int type;

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public int getType() {
			return type;
		}
	}
}
