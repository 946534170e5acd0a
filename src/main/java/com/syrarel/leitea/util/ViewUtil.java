/*
 * View helpers for inflating layouts, showing or hiding the soft keyboard through
 * InputMethodManager, and switching whether a view can take focus.
 */
package com.syrarel.leitea.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public class ViewUtil {

    /**
     * 加载布局；root 不为 null 时加到 root 里并返回 root
     */
    public static View inflate(Context context, ViewGroup root, int layoutResId) {
        // With a non-null root, inflate attaches the view and returns root itself, so a caller
        // that needs the child must find it inside root.
        return LayoutInflater.from(context).inflate(layoutResId, root);
    }

    public static void hideKeyBoard(Activity activity) {
        View view = activity.getCurrentFocus();
        // When nothing has focus, the decor view's window token is still enough to hide the
        // keyboard.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideKeyBoard(view);
    }

    public static void hideKeyBoard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyBoard(View view) {
        // Focus is requested first because showSoftInput acts on the view that has focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * 设置 View 能否获得焦点
     */
    public static void setViewFocus(View view, boolean focusable) {
        view.setFocusable(focusable);
        view.setFocusableInTouchMode(focusable);
        // Focus is cleared only when disabling, so a view does not keep focus it can no longer
        // take.
        if (!focusable) {
            view.clearFocus();
        }
    }
}
