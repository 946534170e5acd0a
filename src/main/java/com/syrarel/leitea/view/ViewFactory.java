/*
 * Builds an AlertDialog.Builder, passing the theme only on API 11 or later. Title, icon and
 * message are set only when they are given.
 */
package com.syrarel.leitea.view;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import com.syrarel.leitea.util.StringUtil;

public class ViewFactory {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static AlertDialog.Builder createDialogBuilder(Context ctx, int theme,
			String title, String msg, int icon) {
		AlertDialog.Builder dialog = null;
		
		if (Build.VERSION.SDK_INT >= 11){
			dialog = new AlertDialog.Builder(ctx, theme);
		}
		else{
			dialog = new AlertDialog.Builder(ctx);
		}
		
		if(StringUtil.valid(title)){
			dialog.setTitle(title);
		}
		
		// An icon of -1 means no icon is set.
		if(icon != -1){
			dialog.setIcon(icon);
		}
		
		if(StringUtil.valid(msg)){
			dialog.setMessage(msg);
		}
		
		return dialog;
	}
}
