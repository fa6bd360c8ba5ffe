/*
 * Drives checkout end to end against the test server: the cart's multi-shop ConfirmOrders screen
 * and the single-product ConfirmOrder screen reached by buy-now. It checks totals, delivery
 * choices, submission and the orders the server stores. Failures are staged by badReplies, which
 * routes chosen request paths through a proxy to a local server answering with text that is not
 * JSON. goodReplies undoes it and runs after every test, so one test's routing never carries into
 * the next. Server tables are read and edited while holding the server object's lock.
 */
package com.mirarex.city.mall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirarex.city.mall.util.HttpConn;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

public class CheckoutTest extends ServerTestBase {

	/** The Intent ProductDetails' "buy" sends: the product and the server's buy-now reply as "result". */
	static Intent buyNow(String member, String guid, String name, String price, String shop) {
		// Logs the member in before the screen starts. The buy-now request itself runs here on the
		// test thread, and its JSON array reply travels on as a string.
		loginAs(member, "x", "x");
		Intent it = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ConfirmOrder.class);
		it.putExtra("OrderType", "0");
		it.putExtra("guid", guid);
		it.putExtra("name", name);
		it.putExtra("num", "1");
		it.putExtra("price", price);
		it.putExtra("shopname", shop);
		it.putExtra("specname", "");
		it.putExtra("result", new HttpConn().getArray("/api/shoppingcart/buynow?MemLoginID=" + member
				+ "&ProductGuid=" + guid + "&BuyNumber=1&OrderType=0").toString());
		return it;
	}

	/**
	 * The selector in force when the class loads, kept so goodReplies can put back direct
	 * connections.
	 */
	static final ProxySelector DIRECT = ProxySelector.getDefault();
	/**
	 * Paths requested on the main looper's thread while badReplies' selector is in place;
	 * goodReplies empties it.
	 */
	static final List<String> onMainThread = new ArrayList<>();
	/**
	 * The reply server of the current badReplies call, or null once goodReplies has stopped it.
	 */
	static com.sun.net.httpserver.HttpServer junk;

	/**
	 * From now on the app's requests whose path holds one of the parts get a reply that is not JSON;
	 * the paths the app requests on the main thread are noted in onMainThread.
	 */
	static void badReplies(String... parts) throws IOException {
		// Port 0 lets the system pick a free port; the address actually bound is read back through
		// getAddress for the proxy.
		junk = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		junk.createContext("/", ex -> {
			// Declares exactly 4 body bytes, the length of "busy", then writes them and closes the
			// exchange.
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write("busy".getBytes());
			ex.close();
		});
		junk.start();
		// Connections that consult the JVM's default ProxySelector pass through this one, so a
		// matching request goes as a proxied request to the junk server, which answers every path
		// alike.
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) onMainThread.add(uri.getPath());
				// Matching is a plain substring test on the URI path, so a part also matches any
				// longer path containing it; every other request goes direct.
				for (String part : parts)
					if (uri.getPath().contains(part)) return Arrays.asList(new Proxy(Proxy.Type.HTTP, junk.getAddress()));
				return Arrays.asList(Proxy.NO_PROXY);
			}

			// Failed proxy connections are ignored.
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	/**
	 * Runs after every test, pass or fail, so a failed assertion cannot leave requests routed to
	 * the junk server.
	 */
	@After
	public void replyAgain() {
		goodReplies();
	}

	static void goodReplies() {
		ProxySelector.setDefault(DIRECT);
		onMainThread.clear();
		// stop(0) closes at once without waiting for exchanges in progress.
		if (junk != null) junk.stop(0);
		junk = null;
	}

	/**
	 * Finds a stored order by its OrderNumber, or null when none matches.
	 */
	static JsonObject order(String number) {
		synchronized (server) {
			for (JsonElement e : server.table("orders"))
				if (e.getAsJsonObject().get("OrderNumber").getAsString().equals(number)) return e.getAsJsonObject();
		}
		return null;
	}

	@Test
	public void cartCheckoutPlacesOneOrderPerShopWithTheirFees() throws Exception {
		// Edits the stored template itself, so the app reads 6.5 on its next fee request.
		synchronized (server) { // a fee with cents: the total keeps them
			server.table("feetemplates").get(0).getAsJsonObject().getAsJsonObject("Regions")
					.getAsJsonObject("440").addProperty("Express", 6.5);
		}
		CartActivity2 cart = CartTest.openCart("test");
		click(cart, R.id.btn_del);
		// 532.00 is the goods left after the delete; the 567.50 below adds the shops' fees, 35.50
		// in all.
		waitFor(() -> text(cart, R.id.zj).equals("￥532.00"));
		click(cart, R.id.btn_select_js);
		ConfirmOrders co = Robolectric.buildActivity(ConfirmOrders.class, nextStarted(cart)).setup().get();
		waitFor(() -> co.getListView().getChildCount() > 0);
		assertEquals("￥567.50", text(co, R.id.total));
		assertEquals("张三", text(co, R.id.textView1));

		// a new default address (DeliveryAddress's result 2) brings its region's fees
		new HttpConn().getArray("/api/address/del/addr-test-2?t=2&MemLoginID=test");
		click(co, R.id.relativeLayout1);
		shadowOf(co).receiveResult(nextStarted(co), 2, null);
		waitFor(() -> text(co, R.id.total).equals("￥561.00"));
		// another delivery for the first shop: the total stays to the cent
		for (int i = 0; i < co.getListView().getChildCount(); i++) {
			View row = co.getListView().getChildAt(i);
			if (row.findViewById(R.id.text1) != null && ((TextView) row.findViewById(R.id.text1)).getText().toString().equals("快递￥12.00")) {
				row.findViewById(R.id.relativeLayout1).performClick();
				ListView ways = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
				ways.performItemClick(ways.getAdapter().getView(0, null, ways), 0, 0);
			}
		}
		assertEquals("￥557.00", text(co, R.id.total));
		// With addr-test-1 deleted as well, the refetched address's fees give 567.50 again.
		new HttpConn().getArray("/api/address/del/addr-test-1?t=2&MemLoginID=test");
		click(co, R.id.relativeLayout1);
		shadowOf(co).receiveResult(nextStarted(co), 2, null);
		waitFor(() -> text(co, R.id.total).equals("￥567.50"));
		EditText msg = null; // the seller message of the first shop, still focused when submitting
		// Stops at the first row whose seller-message block is visible; rows without one are
		// passed over.
		for (int i = 0; msg == null; i++) {
			View row = co.getListView().getChildAt(i);
			if (row.findViewById(R.id.linearLayout1) != null && row.findViewById(R.id.linearLayout1).getVisibility() == View.VISIBLE)
				msg = (EditText) row.findViewById(R.id.edit);
		}
		// Left focused, so the message must be read from a field still being edited.
		msg.requestFocus();
		msg.setText("请尽快发货");
		// Only the order-number request fails, so the first submit ends with 下单失败 and the second,
		// after goodReplies, goes through.
		badReplies("getorderno");
		click(co, R.id.commit);
		waitFor(() -> "下单失败".equals(lastToast()));
		goodReplies();

		click(co, R.id.commit);
		Intent pay = PaymentTest.startedNext(co);
		assertEquals(ModePayment.class.getName(), pay.getComponent().getClassName());
		assertEquals("567.50", pay.getStringExtra("payNumber"));
		ArrayList<String> numbers = pay.getStringArrayListExtra("OrderNumberList");
		// Three orders, one per shop, all in OderStatus 0, whose ShouldPayPrice values add up to
		// the 567.50 passed to payment.
		assertEquals(3, numbers.size());
		double sum = 0;
		for (String n : numbers) {
			assertEquals(0, order(n).get("OderStatus").getAsInt());
			sum += order(n).get("ShouldPayPrice").getAsDouble();
		}
		assertEquals(567.5, sum, 0.001);
		assertEquals("请尽快发货", order(numbers.get(0)).get("ClientToSellerMsg").getAsString());
		// An empty guid list means the checked-out items left the cart.
		assertEquals("", CartTest.cartGuids("test"));
	}

	@Test
	public void buyNowOrdersOneProductWithTheChosenDelivery() throws Exception {
		// 199.00 plus the first-listed EMS fee of 18.0 gives 217.00.
		ConfirmOrder co = Robolectric.buildActivity(ConfirmOrder.class, buyNow("test", "P004", "蓝牙耳机", "199.00", "数码生活馆")).setup().get();
		waitFor(() -> text(co, R.id.total).equals("￥217.00"));
		assertEquals("EMS￥18.0", text(co, R.id.text1));
		click(co, R.id.relativeLayout3);
		ListView ways = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
		// Choosing the second way gives 207.00, a fee of 8.00, which the stored order keeps as
		// DispatchPrice.
		ways.performItemClick(ways.getAdapter().getView(1, null, ways), 1, 1);
		assertEquals("￥207.00", text(co, R.id.total));

		click(co, R.id.commit);
		// A second tap while the first submit is pending is refused with a toast, and only one
		// payment screen follows.
		click(co, R.id.commit);
		assertEquals("请勿重复提交", lastToast());
		Intent pay = PaymentTest.startedNext(co);
		assertEquals("207.00", pay.getStringExtra("payNumber"));
		JsonObject o = order(pay.getStringExtra("OrderNumber"));
		assertEquals(207.0, o.get("ShouldPayPrice").getAsDouble(), 0.001);
		assertEquals(8.0, o.get("DispatchPrice").getAsDouble(), 0.001);
	}

	@Test
	public void withoutAnAddressSubmitAsksForOne() throws Exception {
		// This member's screen shows the free-delivery label and the placeholder name, so no
		// address is on file; submit then sends the buyer to DeliveryAddress.
		ConfirmOrder co = Robolectric.buildActivity(ConfirmOrder.class, buyNow("wangwu", "P005", "10000毫安充电宝", "89.00", "数码生活馆")).setup().get();
		waitFor(() -> text(co, R.id.total).equals("￥89.00"));
		assertEquals("包邮", text(co, R.id.text1));
		assertEquals("填写收货人", text(co, R.id.textView1));
		click(co, R.id.commit);
		assertEquals(DeliveryAddress.class.getName(), nextStarted(co).getComponent().getClassName());
	}

	@Test
	public void aFeeReplyThatIsNotJsonEndsTheWaitingWithoutSubmit() throws Exception {
		CartActivity2 cart = CartTest.openCart("test");
		click(cart, R.id.btn_del);
		waitFor(() -> text(cart, R.id.zj).equals("￥532.00"));
		click(cart, R.id.btn_select_js);
		// Set after the cart's click but before ConfirmOrders starts, so only the fee request gets
		// the non-JSON reply.
		badReplies("feetemplate");
		ConfirmOrders co = Robolectric.buildActivity(ConfirmOrders.class, nextStarted(cart)).setup().get();
		waitFor(() -> "网络不通".equals(lastToast()));
		// The submit bar stays hidden when the fees could not be read.
		assertEquals(View.GONE, co.findViewById(R.id.relativeLayout2).getVisibility());
	}

	@Test
	public void buyNowEndsTheWaitingWhenTheFeeReplyIsNotJson() throws Exception {
		// The buy-now reply is fetched before the routing changes, so only the screen's own fee
		// request fails.
		Intent it = buyNow("test", "P004", "蓝牙耳机", "199.00", "数码生活馆");
		badReplies("feetemplate");
		Robolectric.buildActivity(ConfirmOrder.class, it).setup();
		waitFor(() -> "网络不通".equals(lastToast()));
		// The progress dialog must be closed once the failed reply is handled.
		assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void buyNowCanSubmitAgainAfterAReplyThatIsNotJson() throws Exception {
		ConfirmOrder co = Robolectric.buildActivity(ConfirmOrder.class, buyNow("test", "P004", "蓝牙耳机", "199.00", "数码生活馆")).setup().get();
		waitFor(() -> text(co, R.id.total).equals("￥217.00"));
		// Each of the two submit requests fails in turn; ShadowToast.reset keeps the earlier 下单失败
		// from ending the next wait at once.
		for (String path : new String[] {"getorderno", "ordernew"}) {
			badReplies(path);
			ShadowToast.reset();
			click(co, R.id.commit);
			waitFor(() -> "下单失败".equals(lastToast()));
			goodReplies();
		}
		// After both failures the screen still accepts a submit and opens payment.
		click(co, R.id.commit);
		assertEquals(ModePayment.class.getName(), PaymentTest.startedNext(co).getComponent().getClassName());
	}
}
