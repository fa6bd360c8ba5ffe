/*
 * Writes the app's debug lines to the log under one tag.
 */
package com.mirarex.city.mall.util;

import android.util.Log;

public class LogUtils {

	public static void log(String msg) {
		Log.d("mall", msg);
	}
}
