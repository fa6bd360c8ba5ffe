/* Stand-in for ShareSDK (a sign-in service, not rebuilt here): each platform answers with its local test user. */
package cn.sharesdk.framework;

import java.util.HashMap;

import android.os.Handler;
import android.os.Looper;

public class Platform {
	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_USER_INFOR = 8;

	private final String name;
	private PlatformActionListener listener;

	Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void SSOSetting(boolean disable) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public void authorize() {
		answer(ACTION_AUTHORIZING);
	}

	public void showUser(String account) {
		answer(ACTION_USER_INFOR);
	}

	public PlatformDb getDb() {
		return new PlatformDb(name);
	}

	public void removeAccount() {
	}

	// Like the service, answers on another thread once the user has signed in: the sign-in page
	// comes up on the main thread after the tap that asked for it has been handled.
	private void answer(final int action) {
		final PlatformActionListener l = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				new Thread() {
					public void run() {
						if (l != null) {
							l.onComplete(Platform.this, action, new HashMap<String, Object>());
						}
					}
				}.start();
			}
		});
	}
}
