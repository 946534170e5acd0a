/*
 * Holds the shared preferences file name as a single constant.
 */
package com.syrarel.leitea.util;

public class ApplicationSettings {

    /**
     * 应用设置保存的 SharedPreferences 文件名（与设置页、学习页使用的同一个文件）
     */
    public static final String SHARED_USER_PREFERNECE_NAME = "BankAppSharedPreference";
}
