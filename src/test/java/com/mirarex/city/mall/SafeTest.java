/*
 * Checks the account-security screens against the shop server started by ServerTestBase. Each test
 * stores a login with loginAs and reaches SafeManager through MallActivity, or builds
 * SetPwActivity directly. It then types into fields and clicks, waits for the toast that a server
 * reply brings, and reads the stored outcome back from the server's members table through field.
 * Robolectric only records a started activity, so open builds each next screen from the recorded
 * intent. Because nextStarted consumes one intent per call, the calls must follow the order in
 * which screens start others.
 */
package com.mirarex.city.mall;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

/** Account security: bound phone and e-mail, binding them, the payment password. */
public class SafeTest extends ServerTestBase {

	/**
	 * Returns the given column of the members row whose MemLoginID equals member, or null when no
	 * row matches. A matching row without that key fails in getAsString on the null that Gson
	 * returns. The loop holds the server's monitor, the lock ShopPageTest also takes when it edits
	 * a table.
	 */
	private static String field(String member, String key) {
		synchronized (server) {
			for (com.google.gson.JsonElement e : server.table("members")) {
				if (e.getAsJsonObject().get("MemLoginID").getAsString().equals(member)) {
					return e.getAsJsonObject().get(key).getAsString();
				}
			}
		}
		return null;
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Fails at once if the intent targets another screen, then builds that screen and runs it
	 * through create, start and resume.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent it) {
		assertEquals(screen.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(screen, it).setup().get();
	}

	/** SafeManager as the personal centre's row opens it. */
	private static SafeManager safe() {
		// A fresh MallActivity is built because the security screen is reached only through the
		// click on its row; the intent that click records is then opened.
		MallActivity mall = Robolectric.buildActivity(MallActivity.class).setup().get();
		click(mall, R.id.relativeLayout5);
		return open(SafeManager.class, nextStarted(mall));
	}

	/**
	 * nextStarted returns null until the screen starts something, which here happens only after a
	 * server reply. The condition keeps polling and stores the first intent in a one-slot array,
	 * because a lambda cannot assign a local variable.
	 */
	private static Intent waitStarted(Activity a) throws Exception {
		Intent[] it = new Intent[1];
		waitFor(() -> (it[0] = nextStarted(a)) != null);
		return it[0];
	}

	@Test
	public void safeManagerShowsBindingsAndOpensPasswordScreens() throws Exception {
		loginAs("test", "123456", "888888");
		SafeManager safe = safe();
		// The bound number appears only after the server answers; once it shows, the email view is
		// already filled and is read directly.
		waitFor(() -> text(safe, R.id.phoneVal).equals("13800138000"));
		assertEquals("test@example.com", text(safe, R.id.emailVal));
		// With a phone already bound the binding marker is hidden; the next test shows it visible
		// for a member without one.
		assertEquals(View.GONE, safe.findViewById(R.id.bangdingImg).getVisibility());
		click(safe, R.id.more);
		MallTest.assertPopupCentred(safe);
		click(safe, R.id.set_pw);
		// Each click records one started screen, and reading it here also clears it before the
		// next click's intent is checked.
		assertEquals(SetPwActivity.class.getName(), nextStarted(safe).getComponent().getClassName());
		click(safe, R.id.edit_pw);
		assertEquals(EditLoginPwActivity.class.getName(), nextStarted(safe).getComponent().getClassName());
	}

	@Test
	public void bindPhoneWithTheSmsCode() throws Exception {
		loginAs("wangwu", "abc123", "123123");
		SafeManager safe = safe();
		// The phone row takes clicks only once the account data has arrived, so the test waits for
		// its listener before tapping.
		waitFor(() -> safe.findViewById(R.id.phone).hasOnClickListeners());
		assertEquals(View.VISIBLE, safe.findViewById(R.id.bangdingImg).getVisibility());
		click(safe, R.id.phone);
		BindingPhone phone = open(BindingPhone.class, nextStarted(safe));
		// Empty, short and already-used numbers are tried in turn. The screen itself refuses the
		// first two, so their toasts are read at once; the third needs the server's refusal and is
		// waited for.
		click(phone, R.id.confirm);
		assertEquals("请填写手机号码", lastToast());
		type(phone, R.id.ed_phone, "12345");
		click(phone, R.id.confirm);
		assertEquals("请正确填写手机号码", lastToast());
		type(phone, R.id.ed_phone, "13800138000"); // test's number
		click(phone, R.id.confirm);
		waitFor(() -> "获取验证码失败".equals(lastToast()));

		type(phone, R.id.ed_phone, "13700137000");
		click(phone, R.id.confirm);
		Intent next = waitStarted(phone);
		assertEquals("13700137000", next.getStringExtra("phonenum"));
		BindingPhone2 code = open(BindingPhone2.class, next);
		assertEquals("13700137000", text(code, R.id.text));
		// within the 60 s resend countdown the confirm still answers
		waitFor(() -> text(code, R.id.getPW).endsWith("秒后可再次获取"));
		String right = server.lastCode("13700137000");
		// Chooses a code that is sure to be wrong: with a right code of 000000 it types 111111,
		// otherwise 000000.
		type(code, R.id.ed_phone, right.equals("000000") ? "111111" : "000000");
		click(code, R.id.confirm);
		waitFor(() -> "输入的验证码有误，手机绑定失败".equals(lastToast()));
		// The refused code must leave the member's Mobile column empty.
		assertEquals("", field("wangwu", "Mobile"));
		// Drops any intent the failed attempt may have recorded, so waitStarted below returns only
		// what the successful bind starts.
		nextStarted(code);
		type(code, R.id.ed_phone, right);
		click(code, R.id.confirm);
		waitFor(() -> "手机绑定成功".equals(lastToast()));
		assertEquals("13700137000", field("wangwu", "Mobile"));
		// After binding, the screen starts SafeManager again, which must reload and show the new
		// number.
		SafeManager after = open(SafeManager.class, waitStarted(code));
		waitFor(() -> text(after, R.id.phoneVal).equals("13700137000"));
	}

	@Test
	public void bindEmailWithTheMailedCode() throws Exception {
		loginAs("lisi", "654321", "");
		SafeManager safe = safe();
		// As with the phone row, the email row gets its click handler only once the account data
		// has loaded.
		waitFor(() -> safe.findViewById(R.id.email).hasOnClickListeners());
		assertEquals(View.VISIBLE, safe.findViewById(R.id.email_img).getVisibility());
		click(safe, R.id.email);
		BindingEmail mail = open(BindingEmail.class, nextStarted(safe));
		// An address that stops at "@" is refused on the screen itself, so the toast is read
		// without waiting.
		type(mail, R.id.ed_phone, "lisi@");
		click(mail, R.id.confirm);
		assertEquals("请正确填写邮箱地址", lastToast());
		type(mail, R.id.ed_phone, "lisi@example.com");
		click(mail, R.id.confirm);
		BindingEmail2 code = open(BindingEmail2.class, waitStarted(mail));
		assertEquals("lisi@example.com", text(code, R.id.text));
		// The code the server recorded for this address is typed back unchanged.
		type(code, R.id.ed_phone, server.lastCode("lisi@example.com"));
		click(code, R.id.confirm);
		waitFor(() -> "邮箱绑定成功".equals(lastToast()));
		assertEquals("lisi@example.com", field("lisi", "Email"));
		SafeManager after = open(SafeManager.class, waitStarted(code));
		waitFor(() -> text(after, R.id.emailVal).equals("lisi@example.com"));
	}

	@Test
	public void setPayPasswordWhereNoneExists() throws Exception {
		// seller1 logs in without a pay password, so the screen hides the old-password field and a
		// new password alone sets it.
		loginAs("seller1", "123456", "");
		SetPwActivity set = Robolectric.buildActivity(SetPwActivity.class).setup().get();
		waitFor(() -> set.findViewById(R.id.oldpw).getVisibility() == View.GONE);
		type(set, R.id.pwnew, "246810");
		type(set, R.id.pwrepeat, "246810");
		click(set, R.id.edit);
		waitFor(() -> "修改交易密码成功".equals(lastToast()));
		assertEquals("246810", field("seller1", "PayPwd"));
		// The saved preference must hold six asterisks afterwards, not the new password.
		assertEquals("******", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("PayPW", null));
	}

	@Test
	public void changePayPasswordNeedsTheOldOne() throws Exception {
		loginAs("test", "123456", "888888");
		SetPwActivity set = Robolectric.buildActivity(SetPwActivity.class).setup().get();
		waitFor(() -> set.findViewById(R.id.oldpw).getVisibility() == View.VISIBLE);
		// Three refusals come in order: a wrong old password, a repeat that does not match, then a
		// three-digit password. Each round changes only one field, so only one rule fails at a
		// time.
		type(set, R.id.pwold, "111111");
		type(set, R.id.pwnew, "135790");
		type(set, R.id.pwrepeat, "135790");
		click(set, R.id.edit);
		waitFor(() -> "输入的旧密码有误".equals(lastToast()));
		type(set, R.id.pwold, "888888");
		type(set, R.id.pwrepeat, "135791");
		click(set, R.id.edit);
		waitFor(() -> "两次输入密码不一致！".equals(lastToast()));
		type(set, R.id.pwnew, "135");
		type(set, R.id.pwrepeat, "135");
		click(set, R.id.edit);
		waitFor(() -> "交易密码为空或输入有误！".equals(lastToast()));
		// After the three refusals the stored password is still the original.
		assertEquals("888888", field("test", "PayPwd"));
		type(set, R.id.pwnew, "135790");
		type(set, R.id.pwrepeat, "135790");
		click(set, R.id.edit);
		waitFor(() -> "修改交易密码成功".equals(lastToast()));
		assertEquals("135790", field("test", "PayPwd"));
		assertEquals("******", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("PayPW", null));
	}
}
