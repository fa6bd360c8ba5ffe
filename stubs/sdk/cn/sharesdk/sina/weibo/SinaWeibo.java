/* Stand-in for ShareSDK (a sign-in service, not rebuilt here): each platform answers with its local test user. */
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
	public static final String NAME = "SinaWeibo";
}
