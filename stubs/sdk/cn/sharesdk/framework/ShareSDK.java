/* Stand-in for ShareSDK (a sign-in service, not rebuilt here): each platform answers with its local test user. */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
	public static void initSDK(Context context) {
	}

	public static Platform getPlatform(String name) {
		return new Platform(name);
	}
}
