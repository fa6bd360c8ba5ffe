/* Stand-in for ShareSDK (a sign-in service, not rebuilt here): each platform answers with its local test user. */
package cn.sharesdk.framework;

public class PlatformDb {
	private final String platform;

	PlatformDb(String platform) {
		this.platform = platform;
	}

	public String getUserId() {
		return platform + "_openid_1";
	}

	public String getUserName() {
		return platform + "用户";
	}
}
