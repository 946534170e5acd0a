/*
 * Read-only holder of a class id, class name and pending application count; with no setters,
 * values arrive only through deserialization.
 */
package com.syrarel.leitea.myclass;

import java.io.Serializable;

/**
 * 有待处理申请的班级（GET class/getAllClassApply，Gson 解析，字段名即 JSON 键）
 */
public class AllApplyBean implements Serializable {
	private static final long serialVersionUID = 1L;

	private int classID;
	private String className;
	private int applyCount;

	public int getClassID() {
		return classID;
	}

	public String getClassName() {
		return className;
	}

	public int getApplyCount() {
		return applyCount;
	}
}
