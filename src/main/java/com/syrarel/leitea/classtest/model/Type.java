package com.syrarel.leitea.classtest.model;

/**
 * 定义常量
 */
public class Type {

	// 题型类型
	// 单选题
	public final static int QUESTION_SINGLE_SELECT_TYPE = 1;
	// 多选题
	public final static int QUESTION_MANY_SELECT_TYPE = 2;
	// 填空题
	public final static int QUESTION_FILL_TYPE = 3;
	// 判断题
	public final static int QUESTION_JUDGE_TYPE = 4;
	// 简答题
	public final static int QUESTION_ANSWER_TYPE = 5;
	// 连线题
	public final static int QUESTION_MATCH_TYPE = 6;
	// 阅读题
	public final static int QUESTION_ANSWER_READING = 7;
	// 听力选择
	public final static int QUESTION_ANSWER_LISTENING = 8;
	// 写作
	public final static int QUESTION_ANSWER_WRITING = 9;
	// 翻译
	public final static int QUESTION_TRANSLATE = 10;
	// 完形填空
	public final static int QUESTION_CLOZE = 11;
	// 排序题
	public final static int QUESTION_SORT_TYPE = 12;
	// 宣言
	public final static int QUESTION_DECLARE_TYPE = 13;
	// 语法
	public final static int QUESTION_GRAMMER_TYPE = 14;
	// 选词填空
	public final static int QUESTION_WORDS_TYPE = 15;
	// 八卦
	public final static int QUESTION_GOSSIP_TYPE = 16;
	// 选词填空
	public final static int QUESTION_BANKEDCLOZE_TYPE = 17;
	// 上传附件
	public final static int QUESTION_ATTACHMENT_TYPE = 18;
	// 听力客观
	public final static int QUESTION_OBJECTIVE_LISTENING = 19;

	// question图片、语音路径
	public final static String QUESTION_MEDIA_URL = "http://media.example/";

}
