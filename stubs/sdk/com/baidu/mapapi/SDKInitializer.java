/* Stand-in for the Baidu map SDK (a renderer, not rebuilt here): keeps what the app sets, draws a plain background. */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	public static void initialize(Context context) {
	}
}
