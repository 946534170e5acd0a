/*
 * Serializable model of one quiz's detail: its timing, classes, question tree, and who did or did
 * not submit. Questions nest by source. questionFrom entries are courses (type 1) or tags (type
 * 2). Their subIds are units or question types, which hold questions. Those questions'
 * subQuestions carry options, the correct answer, an analysis and each student's answer. Every
 * nested class implements Serializable as well, because Java serialization of the detail needs
 * each object in the tree to be serializable. Only the question, sub-question and option classes
 * have setters.
 */
package com.syrarel.leitea.classtest.model;

import java.io.Serializable;
import java.util.List;

/**
 * 测验详情 (GET quiz/detail)
 * success : true
 * detail : {"id":120,"title":"2015年03月18日随堂测验","startDate":1426686900148,"endDate":1426690500148,
 *           "started":true,"questionCount":12,
 *           "classes":[{"id":3679,"name":"一年级1班","groupId":"1426686900148"}],
 *           "questionFrom":[{"id":8478,"type":1,"title":"新概念英语",
 *                            "subIds":[{"id":21017,"title":"第九章","questions":[{"id":48555,"type":7,"title":"",
 *                                       "desc":"","links":[],"subQuestions":[{"id":48556,"type":1,"title":"","desc":"",
 *                                       "links":[],"correctAnswer":"A","answerAnalysis":"",
 *                                       "options":[{"id":1,"title":"","link":""}],
 *                                       "submitUsers":[{"name":"张三","answer":"A"}]}]}]}]}],
 *           "submitUsers":[{"name":"张三","studentId":"2015001","correctCount":10,"classes":[{"name":"一年级1班"}]}],
 *           "notSubmitUsers":[{"id":15300,"name":"李四","studentId":"2015002","classes":[{"name":"一年级1班"}]}]}
 */
public class TestDetailBean implements Serializable {

	/**
	 * detail stays null unless the response filled it.
	 */
	private boolean success;
	private DetailEntity detail;

	public boolean isSuccess() {
		return success;
	}

	public DetailEntity getDetail() {
		return detail;
	}

	public static class DetailEntity implements Serializable {
		private int id;
		private String title;
		/**
		 * Both are long timestamps in the same unit, so endDate minus startDate gives the quiz
		 * length; the sample pair differs by 3600000.
		 */
		private long startDate;
		private long endDate;
		private boolean started;
		/**
		 * questionCount is taken as given and is not counted from the question tree here.
		 */
		private int questionCount;
		private List<ClassesEntity> classes;
		private List<QuestionFromEntity> questionFrom;
		private List<SubmitUsersEntity> submitUsers;
		/**
		 * notSubmitUsers is the list that carries each student's user id, which submitUsers lacks.
		 */
		private List<NotSubmitUsersEntity> notSubmitUsers;

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public long getStartDate() {
			return startDate;
		}

		public long getEndDate() {
			return endDate;
		}

		public boolean isStarted() {
			return started;
		}

		public int getQuestionCount() {
			return questionCount;
		}

		public List<ClassesEntity> getClasses() {
			return classes;
		}

		public List<QuestionFromEntity> getQuestionFrom() {
			return questionFrom;
		}

		public List<SubmitUsersEntity> getSubmitUsers() {
			return submitUsers;
		}

		public List<NotSubmitUsersEntity> getNotSubmitUsers() {
			return notSubmitUsers;
		}

		/**
		 * A class in the quiz: numeric class id, display name, and a string groupId for the
		 * class's group chat, which is a separate ID from the class id.
		 */
		public static class ClassesEntity implements Serializable {
			/**
			 * id : 3679 name : 一年级1班 groupId : 1426686900148 (环信群组id)
			 */
			private int id;
			private String name;
			private String groupId;

			public int getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			public String getGroupId() {
				return groupId;
			}
		}

		/**
		 * type says whether id is a course (1) or a tag (2), and so whether each subIds entry is a
		 * unit or a question type.
		 */
		public static class QuestionFromEntity implements Serializable {
			/**
			 * id : 8478 (课程或标签id) type : 1 (1 课程, 2 标签) title : 新概念英语
			 */
			private int id;
			private int type;
			private String title;
			private List<SubIdsEntity> subIds;

			public int getId() {
				return id;
			}

			public int getType() {
				return type;
			}

			public String getTitle() {
				return title;
			}

			public List<SubIdsEntity> getSubIds() {
				return subIds;
			}

			/**
			 * id is a unit ID when the parent is a course, or a question-type ID when the parent
			 * is a tag.
			 */
			public static class SubIdsEntity implements Serializable {
				/**
				 * id : 21017 (单元或题型id) title : 第九章
				 */
				private int id;
				private String title;
				private List<QuestionsEntity> questions;

				public int getId() {
					return id;
				}

				public String getTitle() {
					return title;
				}

				public List<QuestionsEntity> getQuestions() {
					return questions;
				}

				/**
				 * Same shape as the question-list question, but serializable and with setters, so
				 * the detail tree can be edited in place.
				 */
				public static class QuestionsEntity implements Serializable {
					private int id;
					private int type;
					private String title;
					private String desc;
					private List<String> links;
					private List<SubQuestionsEntity> subQuestions;

					public int getId() {
						return id;
					}

					public void setId(int id) {
						this.id = id;
					}

					public int getType() {
						return type;
					}

					public void setType(int type) {
						this.type = type;
					}

					public String getTitle() {
						return title;
					}

					public void setTitle(String title) {
						this.title = title;
					}

					public String getDesc() {
						return desc;
					}

					public void setDesc(String desc) {
						this.desc = desc;
					}

					public List<String> getLinks() {
						return links;
					}

					public void setLinks(List<String> links) {
						this.links = links;
					}

					public List<SubQuestionsEntity> getSubQuestions() {
						return subQuestions;
					}

					public void setSubQuestions(List<SubQuestionsEntity> subQuestions) {
						this.subQuestions = subQuestions;
					}

					/**
					 * Adds correctAnswer, answerAnalysis and the per-student answers to the
					 * listing fields.
					 */
					public static class SubQuestionsEntity implements Serializable {
						/**
						 * correctAnswer : 单选 "B", 多选 "A;C", 判断 "true"/"false"
						 */
						private int id;
						private int type;
						private String title;
						private String desc;
						private List<String> links;
						private List<OptionsEntity> options;
						/**
						 * The format depends on the type: one letter for single choice, letters
						 * joined by ";" for multiple choice such as "A;C", and "true"/"false" for
						 * true-or-false. Student answers use the same format, so the two can be
						 * compared as text.
						 */
						private String correctAnswer;
						private String answerAnalysis;
						/**
						 * This SubmitUsersEntity is the nested one with name and answer. Inside
						 * this class it shadows DetailEntity.SubmitUsersEntity.
						 */
						private List<SubmitUsersEntity> submitUsers;

						public int getId() {
							return id;
						}

						public void setId(int id) {
							this.id = id;
						}

						public int getType() {
							return type;
						}

						public void setType(int type) {
							this.type = type;
						}

						public String getTitle() {
							return title;
						}

						public void setTitle(String title) {
							this.title = title;
						}

						public String getDesc() {
							return desc;
						}

						public void setDesc(String desc) {
							this.desc = desc;
						}

						public List<String> getLinks() {
							return links;
						}

						public void setLinks(List<String> links) {
							this.links = links;
						}

						public List<OptionsEntity> getOptions() {
							return options;
						}

						public void setOptions(List<OptionsEntity> options) {
							this.options = options;
						}

						public String getCorrectAnswer() {
							return correctAnswer;
						}

						public void setCorrectAnswer(String correctAnswer) {
							this.correctAnswer = correctAnswer;
						}

						public String getAnswerAnalysis() {
							return answerAnalysis;
						}

						public void setAnswerAnalysis(String answerAnalysis) {
							this.answerAnalysis = answerAnalysis;
						}

						public List<SubmitUsersEntity> getSubmitUsers() {
							return submitUsers;
						}

						public void setSubmitUsers(List<SubmitUsersEntity> submitUsers) {
							this.submitUsers = submitUsers;
						}

						/**
						 * One choice of a sub-question. The id identifies the option, and link
						 * sits beside the title as the option's link.
						 */
						public static class OptionsEntity implements Serializable {
							private int id;
							private String title;
							private String link;

							public int getId() {
								return id;
							}

							public void setId(int id) {
								this.id = id;
							}

							public String getTitle() {
								return title;
							}

							public void setTitle(String title) {
								this.title = title;
							}

							public String getLink() {
								return link;
							}

							public void setLink(String link) {
								this.link = link;
							}
						}

						/**
						 * One student's answer to this sub-question, keyed by name only; no
						 * student ID or user id is carried.
						 */
						public static class SubmitUsersEntity implements Serializable {
							/**
							 * name : 张三 answer : A (与 correctAnswer 同格式)
							 */
							private String name;
							private String answer;

							public String getName() {
								return name;
							}

							public String getAnswer() {
								return answer;
							}
						}
					}
				}
			}
		}

		/**
		 * One submitting student's quiz result: name, student number, reported correctCount, and
		 * the names of their classes.
		 */
		public static class SubmitUsersEntity implements Serializable {
			/**
			 * name : 张三 studentId : 2015001 (学号) correctCount : 10
			 */
			private String name;
			private String studentId;
			private int correctCount;
			/**
			 * Within this class, ClassesEntity means the one-field nested class below, not
			 * DetailEntity.ClassesEntity.
			 */
			private List<ClassesEntity> classes;

			public String getName() {
				return name;
			}

			public String getStudentId() {
				return studentId;
			}

			public int getCorrectCount() {
				return correctCount;
			}

			public List<ClassesEntity> getClasses() {
				return classes;
			}

			public static class ClassesEntity implements Serializable {
				private String name;

				public String getName() {
					return name;
				}
			}
		}

		/**
		 * A student who has not submitted. id is a user id (the doc comment says it is for
		 * reminders), and the classes list again uses the nested name-only ClassesEntity.
		 */
		public static class NotSubmitUsersEntity implements Serializable {
			/**
			 * id : 15300 (学生用户id, 提醒时用) name : 李四 studentId : 2015002 (学号)
			 */
			private int id;
			private String name;
			private String studentId;
			private List<ClassesEntity> classes;

			public int getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			public String getStudentId() {
				return studentId;
			}

			public List<ClassesEntity> getClasses() {
				return classes;
			}

			public static class ClassesEntity implements Serializable {
				private String name;

				public String getName() {
					return name;
				}
			}
		}
	}
}
