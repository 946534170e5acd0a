/*
 * Converts between dates and text in fixed patterns with the China locale. It parses server dates
 * with a date-only fallback, formats dates or millisecond times, and checks expiry against the
 * current time.
 */
package com.syrarel.leitea.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String LONG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String SHORT_TIME_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * 解析服务器返回的日期文本（"yyyy-MM-dd HH:mm:ss" 或 "yyyy-MM-dd"），无法解析时返回 null
     */
    public static Date parse(String dateStr) {
        if (!StringUtil.valid(dateStr)) {
            return null;
        }
        String str = dateStr.trim();
        // A new SimpleDateFormat is made on each call, so no instance of that non-thread-safe
        // class is shared. The long pattern is tried first: a full timestamp parses here, while a
        // date-only string fails and falls to the second pattern, which gives midnight of that
        // day.
        try {
            return new SimpleDateFormat(LONG_DATE_FORMAT, Locale.CHINA).parse(str);
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).parse(str);
            } catch (ParseException e1) {
                e1.printStackTrace();
                return null;
            }
        }
    }

    /**
     * 是否已过期；没有期限（null）不算过期
     */
    public static boolean isExpire(Date date) {
        // Compares with the clock at call time using a strict before(). A date equal to now is
        // therefore not expired, and null means there is no limit.
        return date != null && date.before(new Date());
    }

    public static String toDateString(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_FORMAT, Locale.CHINA).format(date);
    }

    public static String toLongDateString(Date date) {
        return date == null ? "" : new SimpleDateFormat(LONG_DATE_FORMAT, Locale.CHINA).format(date);
    }

    /**
     * 毫秒时间按 pattern 格式化
     */
    public static String parseDateLong(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /**
     * Same as parseDateLong, with the two arguments in the other order.
     */
    public static String getTimeSt(String pattern, long time) {
        return parseDateLong(time, pattern);
    }

    /**
     * 毫秒时间格式化为 "yyyy-MM-dd HH:mm"
     */
    public static String format(long time) {
        return parseDateLong(time, SHORT_TIME_FORMAT);
    }
}
