/*
 * Small Android UI helpers built on the library's application context: a centered toast, a check
 * of whether a millisecond timestamp lies after the current time, and hiding the soft keyboard for
 * a view.
 */
package com.valdadex.util;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.valdadex.BayunCore;

import java.util.Calendar;

public class UiUtil {
	/**
	 * strLength is a Toast duration such as Toast.LENGTH_SHORT; call this from the main thread.
	 */
	public static void showToast(String s, int strLength) {
		Toast toast = Toast.makeText(BayunCore.appContext, s, strLength);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static boolean isFutureTime(long ts) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(ts);
		Calendar calTmp = Calendar.getInstance();
		// The comparison is strictly after, so a timestamp equal to the current instant returns
		// false.
		boolean retVal = cal.after(calTmp);
		return retVal;
	}

	public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) BayunCore.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
