/*
 * Thin facade over two kinds of helper. The network and dip conversions delegate to the message
 * package's CommonUtils. getDialog builds and shows a confirm dialog whose cancel button closes
 * it.
 */
package com.syrarel.leitea.util;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.syrarel.leitea.R;

/**
 * 班级管理等页面用的工具；网络与尺寸换算与 message.utils.CommonUtils 相同，
 * 对话框是另一种布局（标题 dialog_title、内容 dialog_content、确定 dialog_confirm）
 */
public class CommonUtils {

    public static boolean isNetWorkConnected(Context context) {
        return com.syrarel.leitea.message.utils.CommonUtils.isNetWorkConnected(context);
    }

    public static int dip2px(Context context, int dip) {
        return com.syrarel.leitea.message.utils.CommonUtils.dip2px(context, dip);
    }

    /**
     * 显示确认对话框：标题 dialog_title、内容 dialog_content（默认隐藏）、取消和确定（dialog_confirm）按钮
     */
    public static Dialog getDialog(Context context) {
        // The dialog is final so the anonymous listener can reference it. Only cancel is wired
        // here, and the dialog is already showing on return. The confirm button does nothing until
        // the caller sets a listener on dialog_confirm, and fills in dialog_title and
        // dialog_content.
        final Dialog confirmDialog = new Dialog(context, R.style.myDialogTheme);
        confirmDialog.setContentView(R.layout.common_confirm_dialog);
        confirmDialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
        return confirmDialog;
    }
}
