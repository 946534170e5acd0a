/*
 * Id-and-title pair naming one question-bank category, set and read through plain accessors.
 */
package com.syrarel.leitea.sync.entity;

/**
 * 题库分类 (测评范围、题目类型或题目分类)
 */
public class QuestionTag {

	private int id;
	private String title;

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
}
