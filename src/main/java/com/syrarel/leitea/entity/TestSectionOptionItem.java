/*
 * Multiple-choice test item that holds a question, option texts, image and audio references, the
 * correct answer indices, the user's selected indices and feedback text. The lists are stored and
 * returned by reference, so changes a caller makes to a returned list show up in the item. Its
 * type is kept in a separate field that can be changed after construction.
 */
package com.syrarel.leitea.entity;

import java.util.ArrayList;

public class TestSectionOptionItem extends TestSectionItem {

	private String mQuestion;
	private ArrayList<String> mOptions;
	private ArrayList<String> mImages;
	private ArrayList<String> mAudios;
	private ArrayList<Integer> mAnswers;
	private ArrayList<Integer> mSelections;
	private String mFeedback;
	/**
	 * getType is overridden to read this field, not the one passed to the superclass. Because it
	 * starts at 0, it matches TEST_SECTION_ITEM_TYPE_OPTION until setType changes it.
	 */
	private int mType;

	public TestSectionOptionItem() {
		// The superclass receives the option type, but after a setType call only mType is reported
		// by getType.
		super(TestSectionItem.TEST_SECTION_ITEM_TYPE_OPTION);
	}

	public String getQuestion() {
		return mQuestion;
	}

	public void setQuestion(String mQuestion) {
		this.mQuestion = mQuestion;
	}

	public ArrayList<String> getOptions() {
		return mOptions;
	}

	public void setOptions(ArrayList<String> mOptions) {
		this.mOptions = mOptions;
	}

	public ArrayList<String> getImages() {
		return mImages;
	}

	public void setImages(ArrayList<String> mImages) {
		this.mImages = mImages;
	}

	public ArrayList<String> getAudios() {
		return mAudios;
	}

	public void setAudios(ArrayList<String> mAudios) {
		this.mAudios = mAudios;
	}

	public ArrayList<Integer> getAnswers() {
		return mAnswers;
	}

	public void setAnswers(ArrayList<Integer> mAnswers) {
		this.mAnswers = mAnswers;
	}

	public ArrayList<Integer> getSelections() {
		return mSelections;
	}

	public void setSelections(ArrayList<Integer> mSelections) {
		this.mSelections = mSelections;
	}

	public String getFeedback() {
		return mFeedback;
	}

	public void setFeedback(String fb) {
		mFeedback = fb;
	}

	public void setType(int type) {
		mType = type;
	}

	@Override
	public int getType() {
		return mType;
	}
}
