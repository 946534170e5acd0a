package com.syrarel.leitea.classtest.ui.view;

/**
 * 日期时间选择对话框工具。TestSettingActivity 只声明了这个类型的字段(dateTimePicKDialog)，
 * 时间选择实际由 DatePickerPopWindow 完成，因此这里没有成员。
 */
public class DateTimePickDialogUtil {
}
