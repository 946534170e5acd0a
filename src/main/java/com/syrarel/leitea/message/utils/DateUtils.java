/*
 * Formats a Date with the given pattern and Chinese locale, using a new formatter on each call.
 */
package com.syrarel.leitea.message.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	/**
	 * 按 pattern（如 "yyyy-MM-dd HH:mm"）格式化日期
	 */
	public static String dateToString(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}
}
