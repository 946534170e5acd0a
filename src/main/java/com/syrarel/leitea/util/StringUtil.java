/*
 * String helpers: blank checks, null-safe equality and CJK detection. It also builds file names
 * from a timestamp and joins lists or course titles looked up through the course manager.
 */
package com.syrarel.leitea.util;

import com.syrarel.leitea.courseparse.StoreCourse;
import com.syrarel.leitea.manager.ManagerFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * Matches one char in the common CJK ideograph range. find() reports whether any such char
     * appears anywhere in the string.
     */
    private static final Pattern CHINESE_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5]");
    private static final Random mRandom = new Random();

    /**
     * 非 null 且不是空白
     */
    public static boolean valid(String str) {
        return str != null && str.trim().length() > 0;
    }

    public static boolean eqStr(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    public static boolean containsChinese(String str) {
        return str != null && CHINESE_PATTERN.matcher(str).find();
    }

    /**
     * 新的文件名（时间加随机数，不含扩展名）
     */
    public static String getFileName() {
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        // %04d pads the random part to four digits, for example 7 becomes "0007". Names are
        // therefore 14 time digits plus 4, 18 digits in all.
        return String.format(Locale.US, "%s%04d", time, mRandom.nextInt(10000));
    }

    /**
     * 用逗号连接
     */
    public static String List2S(List<String> list) {
        StringBuilder sb = new StringBuilder();
        // A null list throws, and an empty list gives "".
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /**
     * 课程 id 对应的课程名称，用顿号连接；找不到的 id 跳过
     */
    public static String getCourse(String[] courseIDs) {
        StringBuilder sb = new StringBuilder();
        for (String courseID : courseIDs) {
            // Blank ids and ids with no stored course are skipped. The separator is added only
            // once something has been written, so no leading or doubled 、 appears.
            if (!valid(courseID)) {
                continue;
            }
            StoreCourse course = ManagerFactory.managerFactory().courseManager().getStoreCourse(courseID.trim());
            if (course == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("、");
            }
            sb.append(course.getTitle());
        }
        return sb.toString();
    }
}
