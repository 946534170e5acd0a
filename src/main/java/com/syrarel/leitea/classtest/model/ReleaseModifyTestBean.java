/*
 * Serializable request body for releasing or modifying a test, holding the teacher's user id, the
 * quiz header, the question sources and the target class ids. The nested QuizEntity,
 * QuestionFromEntity and SubIdsEntity mirror the nesting shown in the field comment. Each nested
 * class also implements Serializable, which Java serialization requires of every object reachable
 * from the bean.
 */
package com.syrarel.leitea.classtest.model;

import java.io.Serializable;
import java.util.List;

public class ReleaseModifyTestBean implements Serializable {
	/**
	 * userId : 15298 quiz : {"id":0,"title":"第九章测验","userId":15169,"startDate":
	 * 1426686900148 ,"endDate":1426686900148} questionFrom : [{"id":
	 * 8478 ,"type":0,"subIds":[{"id":21017,"questionIds":[48555] }] }]
	 * classIds : [ 3679 ]
	 */
	private int userId;
	/**
	 * Holds the quiz id, title, owner and time range.
	 */
	private QuizEntity quiz;
	/**
	 * Each entry names a question source and, through its subIds, the question ids picked from it.
	 */
	private List<QuestionFromEntity> questionFrom;
	/**
	 * Target classes, kept as boxed Integer values.
	 */
	private List<Integer> classIds;

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public void setQuiz(QuizEntity quiz) {
		this.quiz = quiz;
	}

	/**
	 * Lists are stored by reference, not copied, so later changes the caller makes to them show up
	 * in the bean.
	 */
	public void setQuestionFrom(List<QuestionFromEntity> questionFrom) {
		this.questionFrom = questionFrom;
	}

	public void setClassIds(List<Integer> classIds) {
		this.classIds = classIds;
	}

	public int getUserId() {
		return userId;
	}

	public QuizEntity getQuiz() {
		return quiz;
	}

	public List<QuestionFromEntity> getQuestionFrom() {
		return questionFrom;
	}

	public List<Integer> getClassIds() {
		return classIds;
	}

	public static class QuizEntity implements Serializable {
		/**
		 * id : 0 title : 第九章测验 userId : 15169 startDate : 1426686900148 endDate :
		 * 1426686900148
		 */
		private int id;
		private String title;
		private int userId;
		/**
		 * startDate and endDate are long because the sample value 1426686900148 exceeds the int
		 * maximum of 2147483647.
		 */
		private long startDate;
		private long endDate;

		public void setId(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setUserId(int userId) {
			this.userId = userId;
		}

		public void setStartDate(long startDate) {
			this.startDate = startDate;
		}

		public void setEndDate(long endDate) {
			this.endDate = endDate;
		}

		public String getTitle() {
			return title;
		}

		public int getUserId() {
			return userId;
		}

		public long getStartDate() {
			return startDate;
		}

		public long getEndDate() {
			return endDate;
		}
	}

	/**
	 * One question source; subIds narrows it into groups, each with its own questionIds list.
	 */
	public static class QuestionFromEntity implements Serializable {
		/**
		 * id : 8478 type : 0 subIds : [{"id":21017,"questionIds":[48555]}]
		 */
		private int id;
		private int type;
		private List<SubIdsEntity> subIds;

		public void setId(int id) {
			this.id = id;
		}

		public void setType(int type) {
			this.type = type;
		}

		public void setSubIds(List<SubIdsEntity> subIds) {
			this.subIds = subIds;
		}

		public int getId() {
			return id;
		}

		public int getType() {
			return type;
		}

		public List<SubIdsEntity> getSubIds() {
			return subIds;
		}

		/**
		 * Innermost level: an id plus the question ids selected under it.
		 */
		public static class SubIdsEntity implements Serializable {
			/**
			 * id : 21017 questionIds : [48555]
			 */
			private int id;
			private List<Integer> questionIds;

			public void setId(int id) {
				this.id = id;
			}

			public void setQuestionIds(List<Integer> questionIds) {
				this.questionIds = questionIds;
			}

			public int getId() {
				return id;
			}

			public List<Integer> getQuestionIds() {
				return questionIds;
			}
		}
	}
}
