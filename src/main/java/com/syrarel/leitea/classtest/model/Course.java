/*
 * Model of the unit-list response: a success flag and units with an id and title. It has only
 * getters and no setters, and units is null until something fills the fields.
 */
package com.syrarel.leitea.classtest.model;

import java.util.List;

/**
 * 课程的单元列表 (GET quiz/listUnit)
 * success : true
 * units : [{"id":21017,"title":"第九章"}]
 */
public class Course {

	private boolean success;
	private List<UnitsEntity> units;

	public boolean isSuccess() {
		return success;
	}

	public List<UnitsEntity> getUnits() {
		return units;
	}

	public static class UnitsEntity {
		/**
		 * id : 21017 title : 第九章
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
