/*
 * Robolectric tests drive the account screens against the test server: login, third-party login,
 * registration, the forgotten-password flow and changing the login password. Each test types into
 * the screen's fields, clicks its buttons, then checks the toast, the next started Intent, the
 * default SharedPreferences and rows in the server's members table. A refusal asserted with no
 * wait is made on the device before any request. A refusal behind waitFor depends on the server's
 * reply. Login results are also checked by posting straight to the login endpoint through
 * HttpConn.
 */
package com.mirarex.city.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirarex.city.mall.util.HttpConn;

/** Log in, third-party log in, register, forgotten password, change login password. */
public class AccountTest extends ServerTestBase {

	/**
	 * The screens save the account here under "name", "pwd", "islogin" and "PayPW", which is where
	 * the tests read them back.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Waits for the screen to start the next one and returns its Intent. */
	private static Intent started(final Activity a, final Class<?> screen) throws Exception {
		// peekNextStartedActivity only looks at the queue, so the same Intent is still there for
		// nextStarted to take on the next line.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent it = nextStarted(a);
		// Compares class names, so the test fails if the screen started some other screen.
		assertEquals(screen.getName(), it.getComponent().getClassName());
		return it;
	}

	/** Taps "get code" and returns the new code the server logged for that phone or e-mail. */
	private static String code(Activity a, final String target) throws Exception {
		// The previous code is noted first, so a code left over from an earlier request for the
		// same target is not taken as the new one. The wait ends only when the logged code is
		// non-null and differs from it.
		final String old = server.lastCode(target);
		click(a, R.id.send);
		waitFor(() -> server.lastCode(target) != null && !server.lastCode(target).equals(old));
		return server.lastCode(target);
	}

	private static <T extends Activity> T open(Class<T> screen, Intent it) {
		return Robolectric.buildActivity(screen, it).setup().get();
	}

	private static JsonObject member(String name) {
		// Linear scan by MemLoginID; returns the first match, or null when the member does not
		// exist, which the registration test relies on.
		for (JsonElement e : server.table("members"))
			if (e.getAsJsonObject().get("MemLoginID").getAsString().equals(name)) return e.getAsJsonObject();
		return null;
	}

	private static String login(String name, String pwd) {
		// Only the password is URL-encoded, because passwords such as "lisi&2015#" hold & and #,
		// which would otherwise split or cut the form body. The name goes in as typed. Callers
		// look for "200" or "404" in the raw reply text.
		return new HttpConn().postArray("/api/account/login", "MemLoginID=" + name + "&Pwd=" + java.net.URLEncoder.encode(pwd)).toString();
	}

	@Test
	public void loginFromHomeCartSavesAccountAndOpensCart() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.imagebutton2);
		UserLogin login = open(UserLogin.class, nextStarted(main));
		assertEquals("登录", text(login, R.id.title));
		type(login, R.id.name, "test");
		type(login, R.id.pwd, "123456");
		click(login, R.id.login);
		started(login, CartActivity2.class);
		// PayPW is waited for rather than asserted at once, because it is written after the cart
		// screen has already been started.
		waitFor(() -> "******".equals(prefs().getString("PayPW", null)));
		assertTrue(login.isFinishing());
		assertEquals("test", prefs().getString("name", null));
		assertEquals("123456", prefs().getString("pwd", null));
		assertTrue(prefs().getBoolean("islogin", false));
	}

	@Test
	public void loginRefusesEmptyFieldAndWrongPassword() throws Exception {
		UserLogin login = open(UserLogin.class, new Intent().putExtra("mall", ""));
		type(login, R.id.name, "test");
		click(login, R.id.login);
		// The empty password is refused locally, so the toast is checked at once. The wrong
		// password needs the server's answer, so the next toast is polled for.
		assertEquals("请输入用户名和密码", lastToast());
		type(login, R.id.pwd, "654321");
		click(login, R.id.login);
		waitFor(() -> "用户名或密码错误".equals(lastToast()));
		assertFalse(login.isFinishing());
		assertFalse(prefs().getBoolean("islogin", false));
		assertNull(nextStarted(login));
	}

	@Test
	public void loginAndThirdPartyLoginEndTheirWaitWhenServerIsUnreachable() throws Exception {
		// With the server unreachable, both the login button and the first third-party button must
		// still end with a toast and a dismissed progress dialog, and the login screen must stay
		// open.
		offline(() -> {
			UserLogin login = open(UserLogin.class, new Intent().putExtra("mall", ""));
			type(login, R.id.name, "test");
			type(login, R.id.pwd, "123456");
			click(login, R.id.login);
			waitFor(() -> "用户名或密码错误".equals(lastToast()) && !ShadowDialog.getLatestDialog().isShowing());
			click(login, R.id.imagebutton1);
			waitFor(() -> "登录失败".equals(lastToast()) && !ShadowDialog.getLatestDialog().isShowing());
			assertFalse(login.isFinishing());
			return null;
		});
	}

	@Test
	public void thirdPartyLoginFromHomeMallMakesMemberAndOpensMallOnce() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.imagebutton3);
		UserLogin login = open(UserLogin.class, nextStarted(main));
		click(login, R.id.imagebutton1);
		started(login, MallActivity.class);
		assertTrue(login.isFinishing());
		assertTrue(prefs().getBoolean("islogin", false));
		String name = prefs().getString("name", "");
		JsonObject m = member(name);
		// The third-party login creates a member whose ThirdId pairs a provider index with the
		// provider's id.
		assertEquals("0:QQ_openid_1", m.get("ThirdId").getAsString());
		assertEquals("QQ用户", m.get("RealName").getAsString());

		// WeChat answers its authorize and its showUser: one login opens one personal centre
		prefs().edit().clear().commit();
		UserLogin wx = open(UserLogin.class, new Intent().putExtra("mall", ""));
		click(wx, R.id.imagebutton2);
		started(wx, MallActivity.class);
		// The sleep followed by an empty wait gives any late second callback time to start another
		// screen. The null peek then shows that only the one MallActivity was started.
		Thread.sleep(500);
		waitFor(() -> true);
		assertNull(shadowOf(wx).peekNextStartedActivity());
	}

	@Test
	public void registerWithSmsCodeAndAgreementLogsInNewMember() throws Exception {
		UserLogin login = open(UserLogin.class, new Intent().putExtra("mall", ""));
		click(login, R.id.register);
		UserRegister reg = open(UserRegister.class, nextStarted(login));
		click(reg, R.id.agreement);
		UserAgreement agreement = open(UserAgreement.class, nextStarted(reg));
		// The agreement text is polled for because it is filled in after the screen starts.
		waitFor(() -> text(agreement, R.id.content).startsWith("欢迎注册本商城"));
		assertEquals("用户注册协议", text(agreement, R.id.title));

		type(reg, R.id.name, "zhangsan");
		type(reg, R.id.pwd, "zs2015ok");
		type(reg, R.id.sure, "zs2015ok");
		type(reg, R.id.phone_num, "13700137000");
		// The code comes from tapping the screen's own send button, so the real request path for
		// sending a code is exercised.
		type(reg, R.id.check, code(reg, "13700137000"));
		((CheckBox) reg.findViewById(R.id.checkBox)).setChecked(true);
		click(reg, R.id.register);
		started(reg, MallActivity.class);
		assertEquals("注册成功", lastToast());
		assertEquals("zhangsan", prefs().getString("name", null));
		assertTrue(prefs().getBoolean("islogin", false));
		assertEquals("13700137000", member("zhangsan").get("Mobile").getAsString());
		// The new member's password also works against the login endpoint directly.
		assertTrue(login("zhangsan", "zs2015ok").contains("\"200\""));
	}

	@Test
	public void registerRefusesTakenNameBoundPhoneUnreadAgreementAndWrongCode() throws Exception {
		UserRegister reg = open(UserRegister.class, new Intent());
		type(reg, R.id.phone_num, "13800138000");
		click(reg, R.id.send);
		// A phone number already bound to a member is refused when the code is requested, before
		// any registration is attempted.
		waitFor(() -> "该手机号已被绑定".equals(lastToast()));

		type(reg, R.id.name, "test");
		type(reg, R.id.pwd, "zs2015ok");
		type(reg, R.id.sure, "zs2015o");
		type(reg, R.id.phone_num, "13700137001");
		type(reg, R.id.check, "000000");
		click(reg, R.id.register);
		// A mismatched confirmation is caught on the device. Only after it is fixed does the taken
		// name "test" reach the server and get refused.
		assertEquals("两次输入密码不一致", lastToast());
		type(reg, R.id.sure, "zs2015ok");
		click(reg, R.id.register);
		waitFor(() -> "用户已存在".equals(lastToast()));

		type(reg, R.id.name, "zhaoliu");
		click(reg, R.id.register);
		waitFor(() -> "请阅读用户注册协议".equals(lastToast()));
		// Picks a code certain to be wrong: if the server sent "000000" it types "111111",
		// otherwise it types "000000".
		type(reg, R.id.check, code(reg, "13700137001").equals("000000") ? "111111" : "000000");
		((CheckBox) reg.findViewById(R.id.checkBox)).setChecked(true);
		click(reg, R.id.register);
		waitFor(() -> "验证码输入有误".equals(lastToast()));
		// A refused registration leaves no member row and starts no screen.
		assertNull(member("zhaoliu"));
		assertNull(nextStarted(reg));
	}

	@Test
	public void forgottenPasswordBySmsCodeSetsNewPassword() throws Exception {
		UserLogin login = open(UserLogin.class, new Intent().putExtra("cart", ""));
		click(login, R.id.forget);
		ForgetPsw forget = open(ForgetPsw.class, nextStarted(login));
		assertEquals("忘记密码", text(forget, R.id.title));
		type(forget, R.id.name, "lisi");
		type(forget, R.id.phone, "13900139000");
		type(forget, R.id.check, code(forget, "13900139000"));
		click(forget, R.id.next);
		Intent it = started(forget, ResetPsw.class);
		// ResetPsw learns whose password to set only from the "name" extra.
		assertEquals("lisi", it.getStringExtra("name"));

		ResetPsw reset = open(ResetPsw.class, it);
		// The & and # in this password check that the form encoding carries it to the server
		// intact.
		type(reset, R.id.psw, "lisi&2015#");
		type(reset, R.id.psw_again, "lisi&2015#");
		click(reset, R.id.commit);
		started(reset, UserLogin.class);
		assertEquals("密码修改成功", lastToast());
		// After the reset, the earlier password is rejected with "404" and the new one is accepted
		// with "200".
		assertTrue(login("lisi", "654321").contains("\"404\""));
		assertTrue(login("lisi", "lisi&2015#").contains("\"200\""));
	}

	@Test
	public void forgetPswMatchesPhoneAndMailToTheTypedMember() throws Exception {
		ForgetPsw forget = open(ForgetPsw.class, new Intent());
		type(forget, R.id.name, "test");
		type(forget, R.id.phone, "13900139000");
		click(forget, R.id.next);
		// Pressing next before any code was sent is refused on the device.
		assertEquals("请发送验证码", lastToast());
		String key = code(forget, "13900139000");
		// a phone that is not the member's own is refused, and the right pair passes on the next click
		click(forget, R.id.next);
		waitFor(() -> "该用户未绑定手机号或者该手机号不是该用户绑定的手机号".equals(lastToast()));
		type(forget, R.id.name, "lisi");
		type(forget, R.id.check, key);
		click(forget, R.id.next);
		assertEquals("lisi", started(forget, ResetPsw.class).getStringExtra("name"));

		// the e-mail code goes to the typed member's own address only
		ForgetPsw mail = open(ForgetPsw.class, new Intent());
		type(mail, R.id.name, "test");
		type(mail, R.id.phone, "wangwu@example.com");
		click(mail, R.id.send);
		waitFor(() -> "该用户未绑定邮箱或者该邮箱不是该用户绑定的邮箱".equals(lastToast()));
		// When the address does not belong to the typed member, no code is logged for it at all.
		assertNull(server.lastCode("wangwu@example.com"));

		ForgetPsw mail2 = open(ForgetPsw.class, new Intent());
		type(mail2, R.id.name, "wangwu");
		type(mail2, R.id.phone, "wangwu@example.com");
		type(mail2, R.id.check, code(mail2, "wangwu@example.com"));
		click(mail2, R.id.next);
		assertEquals("wangwu", started(mail2, ResetPsw.class).getStringExtra("name"));
	}

	@Test
	public void changeLoginPasswordFromSafeManager() throws Exception {
		loginAs("seller2", "123456", "");
		EditLoginPwActivity edit = open(EditLoginPwActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EditLoginPwActivity.class));
		assertEquals("修改登录密码", text(edit, R.id.title));
		type(edit, R.id.pw, "123456");
		type(edit, R.id.pwnew, "seller2new");
		type(edit, R.id.pwnew_repeat, "seller2new");
		click(edit, R.id.edit);
		waitFor(() -> edit.isFinishing());
		assertEquals("修改登陆密码成功", lastToast());
		// On success the screen finishes with result code 1, stores the new "pwd", clears
		// "islogin" and updates the server's Pwd.
		assertEquals(1, shadowOf(edit).getResultCode());
		assertEquals("seller2new", prefs().getString("pwd", null));
		assertFalse(prefs().getBoolean("islogin", true));
		assertEquals("seller2new", member("seller2").get("Pwd").getAsString());
	}

	@Test
	public void changeLoginPasswordChecksOldAndNewPassword() throws Exception {
		loginAs("seller3", "123456", "");
		EditLoginPwActivity edit = open(EditLoginPwActivity.class, new Intent());
		type(edit, R.id.pw, "1234567");
		type(edit, R.id.pwnew, "seller3new");
		type(edit, R.id.pwnew_repeat, "seller3new");
		click(edit, R.id.edit);
		// The checks run in this order: old password, repeat mismatch, new password equal to the
		// old one, then password too simple. Each is asserted with no wait, so all are made on the
		// device.
		assertEquals("旧密码输入有误", lastToast());
		type(edit, R.id.pw, "123456");
		type(edit, R.id.pwnew_repeat, "seller3ne");
		click(edit, R.id.edit);
		assertEquals("两次输入的密码不一致", lastToast());
		type(edit, R.id.pwnew, "123456");
		type(edit, R.id.pwnew_repeat, "123456");
		click(edit, R.id.edit);
		assertEquals("密码没有修改哦", lastToast());
		type(edit, R.id.pwnew, "12345678");
		type(edit, R.id.pwnew_repeat, "12345678");
		click(edit, R.id.edit);
		assertEquals("密码过于简单,请重试", lastToast());
		assertFalse(edit.isFinishing());
		// None of the refused attempts changed the server's password.
		assertEquals("123456", member("seller3").get("Pwd").getAsString());
	}
}
