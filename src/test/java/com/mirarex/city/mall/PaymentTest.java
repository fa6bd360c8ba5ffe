/*
 * Drives the ModePayment screen under Robolectric with Intents shaped like those of a single-order
 * purchase and of a cart checkout, picks a payment method from its list, and checks the result
 * both on screen and in the test server's tables. The helpers chain in order: fromBuyNow or
 * fromCheckout builds the Intent, choose starts the screen and clicks a method, enterPayPassword
 * fills in the latest popup, and startedNext or row then read what followed. Tables are read and
 * edited while holding the server's lock, and replyAgain runs after every test.
 */
package com.mirarex.city.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.webkit.WebView;

public class PaymentTest extends ServerTestBase {

	/** The Intent ConfirmOrder (buy now) sends. */
	static Intent fromBuyNow(String number, String pay) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ModePayment.class);
		it.putExtra("OrderNumber", number);
		it.putExtra("payNumber", pay);
		return it;
	}

	/** The Intent ConfirmOrders (cart checkout) sends. */
	static Intent fromCheckout(String pay, String... numbers) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ModePayment.class);
		// The order numbers travel as one list extra, in the order given, in place of the single
		// OrderNumber extra that fromBuyNow sets.
		it.putStringArrayListExtra("OrderNumberList", new ArrayList<>(Arrays.asList(numbers)));
		it.putExtra("payNumber", pay);
		it.putExtra("PaymentAmount", "A");
		it.putStringArrayListExtra("shopname", new ArrayList<>(Arrays.asList("潮流服饰旗舰店", "数码生活馆")));
		it.putExtra("TradeID", "2015121800990000001");
		return it;
	}

	static ModePayment choose(Intent it, String method) throws Exception {
		ModePayment mp = Robolectric.buildActivity(ModePayment.class, it).setup().get();
		ListView list = (ListView) mp.findViewById(R.id.listview);
		// The method rows arrive after setup, so the loop below runs only once all three exist; a
		// name that matches no row clicks nothing.
		waitFor(() -> list.getCount() == 3);
		for (int i = 0; i < 3; i++)
			if (((org.json.JSONObject) list.getItemAtPosition(i)).getString("NAME").equals(method)) list.performItemClick(null, i, i);
		waitFor(() -> true);
		return mp;
	}

	static void enterPayPassword(String pwd) {
		// The password box is taken from whatever popup was shown last, so this must run after the
		// popup has appeared.
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((EditText) pop.getContentView().findViewById(R.id.edit)).setText(pwd);
		pop.getContentView().findViewById(R.id.ok).performClick();
	}

	static Intent startedNext(Activity a) throws Exception {
		// A one-slot array lets the lambda store the Intent it found, since a lambda may only
		// capture effectively final locals.
		Intent[] it = new Intent[1];
		waitFor(() -> (it[0] = nextStarted(a)) != null);
		return it[0];
	}

	static JsonObject row(String table, String key, String value) {
		// Holds the server's lock while scanning, the same lock the tests take when they edit a
		// table; null comes back when no row matches.
		synchronized (server) {
			for (JsonElement e : server.table(table))
				if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
		}
		return null;
	}

	/**
	 * Runs after every test, so the CheckoutTest.badReplies calls made by some tests do not carry
	 * into the next one.
	 */
	@After
	public void replyAgain() {
		CheckoutTest.goodReplies();
	}

	@Test
	public void balancePaysTheOrdersOfACheckout() throws Exception {
		loginAs("test", "123456", "888888");
		CheckoutTest.badReplies(); // notes the requests made on the main thread
		ModePayment mp = choose(fromCheckout("214.00", "2015121800010002", "2015121700020002"), "预存款支付");
		// textview1 must show the payNumber of the checkout Intent, 214.00.
		assertEquals("214.00", text(mp, R.id.textview1));
		enterPayPassword("888888");
		assertEquals(PayFinished.class.getName(), startedNext(mp).getComponent().getClassName());
		for (String n : new String[] {"2015121800010002", "2015121700020002"}) {
			assertEquals(1, row("orders", "OrderNumber", n).get("OderStatus").getAsInt());
			assertEquals("预存款支付", row("orders", "OrderNumber", n).get("PaymentName").getAsString());
		}
		// 786.0 is the balance expected once the 214.00 total has been taken from the member's
		// advance payment, with 0.001 allowed for double rounding.
		assertEquals(786.0, row("members", "MemLoginID", "test").get("AdvancePayment").getAsDouble(), 0.001);
		// An empty list means none of this payment's server requests ran on the main thread.
		assertEquals("[]", CheckoutTest.onMainThread.toString());
	}

	@Test
	public void aFailedOrderOfACheckoutIsNotShownAsPaid() throws Exception {
		loginAs("test", "123456", "888888");
		synchronized (server) { // an unpaid order after one that is paid already
			// The deep copy keeps every other field of the existing order, so the new unpaid order
			// differs only in Guid, number and status.
			JsonObject o = row("orders", "OrderNumber", "2015121800010002").deepCopy();
			o.addProperty("Guid", "order-98");
			o.addProperty("OrderNumber", "2015121800980002");
			o.addProperty("OderStatus", 0);
			server.table("orders").add(o);
		}
		ModePayment mp = choose(fromCheckout("125.00", "2015121600030002", "2015121800980002"), "预存款支付");
		enterPayPassword("888888");
		waitFor(() -> "付款失败".equals(lastToast()));
		// A failed payment must not move on to any next screen.
		assertNull(nextStarted(mp));
	}

	@Test
	public void payPasswordAndBalanceGateThePayment() throws Exception {
		loginAs("lisi", "654321", "");
		choose(fromBuyNow("2015121800090002", "89.00"), "预存款支付");
		enterPayPassword("");
		assertEquals("请设置交易密码", lastToast());

		synchronized (server) {
			row("members", "MemLoginID", "lisi").addProperty("PayPwd", "111111");
		}
		// The PayPwd written above is in place before lisi logs in again and reopens the same
		// order.
		loginAs("lisi", "654321", "111111");
		choose(fromBuyNow("2015121800090002", "89.00"), "预存款支付");
		enterPayPassword("000000");
		waitFor(() -> "密码错误".equals(lastToast()));
		enterPayPassword("111111");
		// The right password then fails on balance: the order costs 89.00 and lisi holds 50.0, so
		// the order stays at status 0 and the balance is left unchanged.
		waitFor(() -> "余额不足".equals(lastToast()));
		assertEquals(0, row("orders", "OrderNumber", "2015121800090002").get("OderStatus").getAsInt());
		assertEquals(50.0, row("members", "MemLoginID", "lisi").get("AdvancePayment").getAsDouble(), 0.001);
	}

	@Test
	public void onlinePaymentLoadsThePaymentPage() throws Exception {
		loginAs("test", "123456", "888888");
		Intent web = startedNext(choose(fromBuyNow("2015121800010002", "125.00"), "支付宝"));
		WebActivity wa = Robolectric.buildActivity(WebActivity.class, web).setup().get();
		WebView view = (WebView) wa.findViewById(R.id.webview);
		waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
		// The order number is sent both as out_trade_no and inside subject, and total_fee is the
		// Intent's payNumber, 125.00.
		assertEquals("http://app.shop-portal.example/alipay/default.aspx?out_trade_no=2015121800010002"
				+ "&subject=订单2015121800010002&total_fee=125.00", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void offlinePaymentOfACheckoutAsksTheServerOffTheMainThread() throws Exception {
		loginAs("test", "123456", "888888");
		CheckoutTest.badReplies();
		Intent done = startedNext(choose(fromCheckout("214.00", "2015121800010002", "2015121700020002"), "线下支付"));
		// Offline payment goes straight on to the next screen with an offpay extra, and the empty
		// list shows it made no server request on the main thread.
		assertEquals("offpay", done.getStringExtra("offpay"));
		assertEquals("[]", CheckoutTest.onMainThread.toString());
	}

	@Test
	public void offlinePaymentRecordsTheChoiceAndShowsPayFinished() throws Exception {
		loginAs("lisi", "654321", "");
		Intent done = startedNext(choose(fromBuyNow("2015121800090002", "89.00"), "线下支付"));
		assertEquals("线下支付", row("orders", "OrderNumber", "2015121800090002").get("PaymentName").getAsString());
		// Choosing offline payment records the method name but leaves the order unpaid at status
		// 0.
		assertEquals(0, row("orders", "OrderNumber", "2015121800090002").get("OderStatus").getAsInt());
		PayFinished pf = Robolectric.buildActivity(PayFinished.class, done).setup().get();
		assertEquals("您的订单已提交成功，请尽快付款。", text(pf, R.id.text));
		// Cancel on PayFinished leads back to MallActivity.
		click(pf, R.id.cancel);
		assertEquals(MallActivity.class.getName(), nextStarted(pf).getComponent().getClassName());
	}
}
