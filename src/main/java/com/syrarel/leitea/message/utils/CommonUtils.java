/*
 * Static helpers for the message screens: network check, dp-to-px, status bar colour, dialogs,
 * error toasts and vote ranking. The loading dialog is kept in one private field, so showing a new
 * one hides the previous one. The public dialog field records the last dialog shown by either
 * showLoadingDialog or getDialog(Context). The two vote methods turn different option types into
 * {id, count} pairs and share one ranking routine.
 */
package com.syrarel.leitea.message.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.syrarel.leitea.R;
import com.syrarel.leitea.util.StringUtil;
import com.syrarel.leitea.util.ToastUtil;
import com.syrarel.leitea.util.ViewUtil;
import com.syrarel.leitea.vote.model.VoteBean;
import com.syrarel.leitea.vote.model.VoteDetailBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CommonUtils {

	/**
	 * 最近一次由 showLoadingDialog / getDialog(Context) 显示的对话框
	 */
	public static Dialog dialog;

	private static Dialog mLoadingDialog;

	public static boolean isNetWorkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when there is no connectivity service or no active network.
		if (manager == null) {
			return false;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int dip2px(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adds 0.5 before truncating so the result rounds: 3dp at density 1.5 gives 4.5 + 0.5 =
		// 5px.
		return (int) (dip * density + 0.5f);
	}

	/**
	 * 状态栏颜色
	 */
	public static void notificationBarView(Activity activity, int colorRes) {
		// Below API 21 nothing changes.
		if (Build.VERSION.SDK_INT >= 21) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
		}
	}

	public static void showLoadingDialog(Context context) {
		// Closes any earlier loading dialog first, so at most one is held.
		hideLoadingDialog();
		mLoadingDialog = new Dialog(context, R.style.myDialogTheme);
		mLoadingDialog.setContentView(R.layout.commen_load_layout);
		mLoadingDialog.setCanceledOnTouchOutside(false);
		dialog = mLoadingDialog;
		mLoadingDialog.show();
	}

	public static void hideLoadingDialog() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			try {
				// Errors from dismissing are printed and swallowed; the field is cleared either
				// way.
				mLoadingDialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		mLoadingDialog = null;
	}

	/**
	 * 显示一个提示对话框：标题 forward_name、内容 content（默认隐藏）、
	 * 取消/确定按钮 double_but（forward_confirm 为确定）、单个按钮 ikonwn（默认隐藏）
	 */
	public static Dialog getDialog(Context context) {
		final Dialog tipDialog = new Dialog(context, R.style.myDialogTheme);
		tipDialog.setContentView(R.layout.common_forward_dialog);
		// Only the cancel button is wired here; the caller handles the rest of the layout.
		tipDialog.findViewById(R.id.forward_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						tipDialog.dismiss();
					}
				});
		dialog = tipDialog;
		tipDialog.show();
		return tipDialog;
	}

	/**
	 * 用给定的布局创建对话框（由调用者 show）
	 */
	public static Dialog getDialog(Context context, int layoutResId) {
		Dialog layoutDialog = new Dialog(context, R.style.myDialogTheme);
		layoutDialog.setContentView(layoutResId);
		return layoutDialog;
	}

	public static void showSoftKeyboard(View view) {
		ViewUtil.showKeyBoard(view);
	}

	public static void hideSoftKeyboard(Activity activity) {
		ViewUtil.hideKeyBoard(activity);
	}

	/**
	 * 显示服务器返回的错误，没有时显示 defaultMsg
	 */
	public static void showErrmsg(String errMsg, String defaultMsg, Context context) {
		ToastUtil.showToast(context, StringUtil.valid(errMsg) ? errMsg : defaultMsg);
	}

	/**
	 * 票数领先的选项 id（前 selectableCount 名，票数相同的一并算入，0 票不算）
	 */
	public static List<String> getListSort(boolean desc, int selectableCount,
			List<VoteBean.ListEntity.OptionsEntity> options) {
		// Each entry is {option id, vote count}; a null option list yields an empty result.
		List<int[]> items = new ArrayList<int[]>();
		if (options != null) {
			for (VoteBean.ListEntity.OptionsEntity option : options) {
				items.add(new int[] { option.getId(), option.getVotedCount() });
			}
		}
		return leadingIds(desc, selectableCount, items);
	}

	public static List<String> getDetailListSort(boolean desc, int selectableCount,
			List<VoteDetailBean.OptionsEntity> options) {
		List<int[]> items = new ArrayList<int[]>();
		if (options != null) {
			for (VoteDetailBean.OptionsEntity option : options) {
				items.add(new int[] { option.getId(), option.getVotedCount() });
			}
		}
		return leadingIds(desc, selectableCount, items);
	}

	/**
	 * @param items {id, 票数}
	 * @param desc true 按票数从多到少排名
	 */
	private static List<String> leadingIds(final boolean desc, int selectableCount, List<int[]> items) {
		List<String> ids = new ArrayList<String>();
		if (items.isEmpty()) {
			return ids;
		}
		// Sorting uses the count difference: highest first when desc is set, lowest first
		// otherwise.
		Collections.sort(items, new Comparator<int[]>() {
			@Override
			public int compare(int[] lhs, int[] rhs) {
				return desc ? rhs[1] - lhs[1] : lhs[1] - rhs[1];
			}
		});
		// The cut-off index treats a selectableCount below 1 as 1 and never passes the list end;
		// the count at that index becomes the threshold.
		int last = Math.min(Math.max(selectableCount, 1), items.size()) - 1;
		int threshold = items.get(last)[1];
		for (int[] item : items) {
			boolean inRank = desc ? item[1] >= threshold : item[1] <= threshold;
			// Example: counts 5,3,3,1 with desc and selectableCount 2 give threshold 3, so ids for
			// 5, 3 and 3 are returned; options with zero votes never count.
			if (inRank && item[1] > 0) {
				ids.add(String.valueOf(item[0]));
			}
		}
		return ids;
	}
}
