/*
 * Holds one glossary entry: the term in name and its explanation in content, both filled in
 * through setters.
 */
package com.syrarel.leitea.entity;

/**
 * 词汇表条目 (glossary.xml: word / meaning)
 */
public class Glossary {

	private String name;
	private String content;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
