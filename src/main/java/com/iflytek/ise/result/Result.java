package com.iflytek.ise.result;

/**
 * 讯飞语音评测 (ISE) 的评测结果
 */
public class Result {

	/**
	 * 总分 (0-5)
	 */
	public float total_score;

}
