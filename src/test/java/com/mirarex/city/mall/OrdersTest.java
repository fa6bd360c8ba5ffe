/*
 * Tests the member's orders against the test server's seed data: the tabbed order lists, order
 * detail, cancel, confirm receipt, refund, return of goods, review and parcel tracking. A test
 * that changes an order first copies a seed order under a new Guid and number, so seed orders keep
 * the states other tests expect. Server tables are read and changed while holding the server
 * object's lock, and refunds and comments are counted there to check what a screen sent. Helpers
 * build each screen from the Intent the previous one started, wait for its reply and find an
 * order's row by its number.
 */
package com.mirarex.city.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

/** Order lists, order detail, confirm receipt, refund, return of goods, review and parcel tracking. */
public class OrdersTest extends ServerTestBase {

	/**
	 * Built after login in every test, as the app starts.
	 */
	private MainActivity main;

	@Before
	public void login() {
		loginAs("test", "123456", "888888");
		main = Robolectric.buildActivity(MainActivity.class).setup().get(); // the app's start
	}

	/** A seed order copied under a new Guid and number, for a test that changes it. */
	static String copy(String guid, String newGuid, String number) {
		// deepCopy keeps later edits to the copy off the seed order; the copy joins the same
		// table, so lists fetched after it show it.
		synchronized (server) {
			JsonObject c = order(guid).deepCopy();
			c.addProperty("Guid", newGuid);
			c.addProperty("OrderNumber", number);
			server.table("orders").add(c);
			return number;
		}
	}

	/**
	 * Finds an order by Guid, not by number; null when none matches.
	 */
	static JsonObject order(String guid) {
		synchronized (server) {
			for (JsonElement e : server.table("orders"))
				if (e.getAsJsonObject().get("Guid").getAsString().equals(guid)) return e.getAsJsonObject();
			return null;
		}
	}

	static int refunds(String guid, int type) {
		int n = 0;
		synchronized (server) {
			for (JsonElement e : server.table("refunds")) {
				JsonObject r = e.getAsJsonObject();
				// A row counts only when both its order Guid and its type match; these tests look
				// for type 0 after a refund and type 1 after a return of goods.
				n += r.get("OrderGuid").getAsString().equals(guid) && r.get("RefundType").getAsInt() == type ? 1 : 0;
			}
		}
		return n;
	}

	/** OrderAll as MallActivity's rows open it. */
	static OrderAll list(String type, String title) throws Exception {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), OrderAll.class);
		OrderAll a = Robolectric.buildActivity(OrderAll.class, it.putExtra("type", type).putExtra("title", title)).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.listview);
		// Ends on whichever comes first, a list adapter or the empty-list view, so a member
		// without orders also returns.
		waitFor(() -> lv.getAdapter() != null || a.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
		return a;
	}

	static ListView lv(Activity a) {
		return (ListView) a.findViewById(R.id.listview);
	}

	/** Position of the last product row (the one with the order's buttons) of this order, or -1. */
	static int rowOf(OrderAll a, String number) {
		ListAdapter ad = lv(a).getAdapter();
		int pos = -1;
		// Every position is built fresh with no recycled view, and the scan does not stop at a
		// match, so the last row carrying the number wins.
		for (int i = 0; i < ad.getCount(); i++) {
			TextView t = (TextView) ad.getView(i, null, lv(a)).findViewById(R.id.textView4);
			// Rows without a textView4 are skipped.
			if (t != null && t.getText().toString().equals(number)) pos = i;
		}
		return pos;
	}

	static View row(OrderAll a, String number) {
		return lv(a).getAdapter().getView(rowOf(a, number), null, lv(a));
	}

	static List<String> states(OrderAll a) {
		List<String> out = new ArrayList<>();
		ListAdapter ad = lv(a).getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			// Collects, in list order, the text of every row that has a fee view.
			TextView fee = (TextView) ad.getView(i, null, lv(a)).findViewById(R.id.fee);
			if (fee != null) out.add(fee.getText().toString());
		}
		return out;
	}

	static <T extends Activity> T open(Class<T> c, Intent it) {
		return Robolectric.buildActivity(c, it).setup().get();
	}

	static OrderInfo info(String number) throws Exception {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), OrderInfo.class).putExtra("ordernum", number);
		OrderInfo a = open(OrderInfo.class, it);
		// The detail counts as loaded only once it shows a status and an order number longer than
		// 4 characters.
		waitFor(() -> !text(a, R.id.status).isEmpty() && text(a, R.id.order_number).length() > 4);
		return a;
	}

	static boolean shown(View v, int id, String label) {
		TextView t = (TextView) v.findViewById(id);
		return t.getVisibility() == View.VISIBLE && t.getText().toString().equals(label);
	}

	/** The toast a step ends with (after the screen's reply, if any). */
	static String toast(Runnable step) throws Exception {
		// Clearing first keeps an older toast from ending the wait; the step's own toast, shown at
		// once or after a reply, is the one returned.
		ShadowToast.reset();
		step.run();
		waitFor(() -> lastToast() != null);
		return lastToast();
	}

	static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	@Test
	public void orderListsByTabWithEachOrdersButtons() throws Exception {
		click(main, R.id.imagebutton3);
		MallActivity mall = open(MallActivity.class, nextStarted(main));
		click(mall, R.id.relativeLayout2);
		OrderAll all = open(OrderAll.class, nextStarted(mall));
		waitFor(() -> lv(all).getAdapter() != null);
		assertEquals("全部订单", text(all, R.id.title));
		// The all-orders tab mixes orders in every state, but none of another member.
		assertTrue(states(all).containsAll(List.of("待付款", "待发货", "待买家确认收货", "交易成功", "买家关闭订单")));
		assertEquals(-1, rowOf(all, "2015121800090002")); // another member's order

		// to pay: pay opens ModePayment with the amount, cancel is offered; offline payment gets no pay button
		View topay = row(all, "2015121800010002");
		// The to-pay order offers cancel on its second button and, on its first, payment of the
		// order's 125.00.
		assertTrue(shown(topay, R.id.del, "取消订单"));
		topay.findViewById(R.id.btn).performClick();
		Intent pay = nextStarted(all);
		assertEquals(ModePayment.class.getName(), pay.getComponent().getClassName());
		assertEquals("2015121800010002", pay.getStringExtra("OrderNumber"));
		assertEquals("125.00", pay.getStringExtra("payNumber"));
		// An order paid offline gets no pay button; the order awaiting shipment offers a refund,
		// the finished one a review, and the reviewed one no button.
		assertEquals(View.GONE, row(all, "2015121700020002").findViewById(R.id.btn).getVisibility());
		assertTrue(shown(row(all, "2015121600030002"), R.id.btn, "申请退款"));
		assertTrue(shown(row(all, "2015121400050002"), R.id.btn, "立即评价"));
		int done = rowOf(all, "2015121400050002"); // its first product's row, reused for its last
		// Building the last row from the first row's view checks that a recycled view shows the
		// buttons block again.
		View reused = lv(all).getAdapter().getView(done, lv(all).getAdapter().getView(done - 1, null, lv(all)), lv(all));
		assertEquals(View.VISIBLE, reused.findViewById(R.id.relativeLayout2).getVisibility());
		assertEquals(View.GONE, row(all, "2015121300060002").findViewById(R.id.btn).getVisibility());

		// sent: confirm receipt, and parcel tracking on the row's other button with its own courier
		View sent = row(all, "2015121500040002");
		assertTrue(shown(sent, R.id.btn, "确认收货"));
		assertTrue(shown(sent, R.id.del, "查看物流"));
		// Tracking passes the order's courier code and parcel number to WebActivity, whose web
		// view loads a page built from both.
		sent.findViewById(R.id.del).performClick();
		Intent web = nextStarted(all);
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("shunfeng", web.getStringExtra("code"));
		assertEquals("SF1234567890", web.getStringExtra("id"));
		android.webkit.WebView page = (android.webkit.WebView) Robolectric.buildActivity(WebActivity.class, web).setup().get().findViewById(R.id.webview);
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertEquals("http://m.kuaidi100.com/index_all.html?type=shunfeng&postid=SF1234567890", shadowOf(page).getLastLoadedUrl());

		// a tap on an order opens its detail
		int pos = rowOf(all, "2015121500040002");
		// The tap uses the row's own position, and the detail gets the order's number.
		lv(all).performItemClick(row(all, "2015121500040002"), pos, pos);
		assertEquals("2015121500040002", nextStarted(all).getStringExtra("ordernum"));

		// the tabs
		click(all, R.id.linearLayout5);
		Intent tab = nextStarted(all);
		// The to-review tab opens with type 8; it holds the finished order but not the one already
		// reviewed.
		assertEquals("8", tab.getStringExtra("type"));
		OrderAll review = open(OrderAll.class, tab);
		waitFor(() -> lv(review).getAdapter() != null);
		assertEquals("待评价订单", text(review, R.id.title));
		assertTrue(rowOf(review, "2015121400050002") >= 0);
		assertEquals(-1, rowOf(review, "2015121300060002"));
		String[][] tabs = {{"1", "待付款"}, {"2", "待发货"}, {"3", "待买家确认收货"}};
		// On the other tabs, at least one order must show and every shown state must equal the
		// tab's label.
		for (String[] t : tabs) {
			List<String> s = states(list(t[0], t[1]));
			assertFalse(s.isEmpty());
			for (String st : s) assertEquals(t[1], st);
		}

		// A member without orders gets the empty-list view.
		loginAs("wangwu", "abc123", "123123");
		OrderAll none = list("0", "全部订单");
		assertEquals(View.VISIBLE, none.findViewById(R.id.nocontent).getVisibility());
	}

	@Test
	public void cancelOrderFromList() throws Exception {
		String number = copy("order-topay", "cp-cancel", "2015121900100002");
		OrderAll a = list("1", "待付款订单");
		// The del button opens a confirm popup; its ok sends the cancel, and the server stores
		// OderStatus 6.
		row(a, number).findViewById(R.id.del).performClick();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals("取消成功", toast(() -> popup.findViewById(R.id.ok).performClick()));
		assertEquals(6, order("cp-cancel").get("OderStatus").getAsInt());
		// The list reloads without the cancelled copy while the seed to-pay order stays.
		waitFor(() -> lv(a).getAdapter() != null && rowOf(a, number) == -1 && rowOf(a, "2015121800010002") >= 0);		assertEquals(1, lv(a).getHeaderViewsCount()); // the reload keeps one header
	}

	@Test
	public void listEndsItsSpinnerWhenTheServerCannotBeReached() throws Exception {
		offline(() -> {
			OrderAll a = list("0", "全部订单");
			// With the server out of reach, the list shows nocontent and closes its progress
			// dialog.
			assertEquals(View.VISIBLE, a.findViewById(R.id.nocontent).getVisibility());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			return null;
		});
	}

	@Test
	public void detailOfAnUnknownOrderEndsItsSpinner() throws Exception {
		// An order number the server does not hold must still end the spinner.
		open(OrderInfo.class, new Intent(RuntimeEnvironment.getApplication(), OrderInfo.class).putExtra("ordernum", "2015121900990002"));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void orderDetailOffersButtonsByState() throws Exception {
		OrderInfo topay = info("2015121800010002");
		assertEquals("等待买家付款", text(topay, R.id.status));
		assertTrue(shown(topay.getWindow().getDecorView(), R.id.close, "取消订单"));
		assertEquals(View.VISIBLE, topay.findViewById(R.id.pay).getVisibility());
		assertEquals("实付款：￥125.00", text(topay, R.id.order_price));
		click(topay, R.id.pay);
		assertEquals("125.00", nextStarted(topay).getStringExtra("payNumber"));
		// The detail of the offline-paid order shows no pay button.
		assertEquals(View.GONE, info("2015121700020002").findViewById(R.id.pay).getVisibility()); // offline

		OrderInfo tosend = info("2015121600030002");
		assertEquals("等待卖家发货", text(tosend, R.id.status));
		assertEquals("申请退款", text(tosend, R.id.pay));
		OrderInfo refund = info("2015121200070002");
		// An order with a refund shows refund_money and hides linearLayout1.
		assertEquals(View.VISIBLE, refund.findViewById(R.id.refund_money).getVisibility());
		assertEquals(View.GONE, refund.findViewById(R.id.linearLayout1).getVisibility());

		OrderInfo sent = info("2015121500040002");
		assertEquals("等待买家确认收货", text(sent, R.id.status));
		assertEquals("确认收货", text(sent, R.id.pay));
		// A sent order offers receipt and a return; a finished one offers a review and tracking
		// with its own courier code and number.
		assertEquals("申请退货", text(sent, R.id.close));

		OrderInfo done = info("2015121400050002");
		assertEquals("我要评价", text(done, R.id.pay));
		assertEquals("查看物流", text(done, R.id.close));
		click(done, R.id.close);
		Intent web = nextStarted(done);
		assertEquals("yuantong", web.getStringExtra("code"));
		assertEquals("YT9876543210", web.getStringExtra("id"));
		// Once an order is reviewed, its pay button is hidden.
		assertEquals(View.GONE, info("2015121300060002").findViewById(R.id.pay).getVisibility()); // reviewed
		assertEquals("买家关闭订单", text(info("2015121100080002"), R.id.status));
	}

	@Test
	public void confirmReceiptMarksOrderDone() throws Exception {
		String number = copy("order-sent", "cp-sent", "2015121900200002");
		OrderAll a = list("3", "待收货订单");
		row(a, number).findViewById(R.id.btn).performClick();
		Intent it = nextStarted(a);
		// The confirm screen receives the order's paid amount and Guid.
		assertEquals("135.00", it.getStringExtra("price"));
		assertEquals("cp-sent", it.getStringExtra("guid"));

		ConfirmGoods back = open(ConfirmGoods.class, it);
		// Cancel closes the screen and leaves the order in status 2.
		click(back, R.id.cancel);
		assertTrue(back.isFinishing());
		assertEquals(2, order("cp-sent").get("OderStatus").getAsInt());

		ConfirmGoods c = open(ConfirmGoods.class, it);
		assertEquals("订单号：" + number, text(c, R.id.textView1));
		assertEquals("实付款：￥135.00", text(c, R.id.textView2));
		// Sure sends the confirmation and finishes with result code 1, and the server moves the
		// order to status 3.
		click(c, R.id.sure);
		waitFor(c::isFinishing);
		assertEquals(1, shadowOf(c).getResultCode());
		assertEquals(3, order("cp-sent").get("OderStatus").getAsInt());
	}

	/** ReturnMoney as OrderInfo's "申请退款" opens it. */
	static ReturnMoney refundForm(String number) throws Exception {
		// On a paid, unsent order the detail's pay button reads 申请退款 and opens ReturnMoney.
		OrderInfo o = info(number);
		click(o, R.id.pay);
		return open(ReturnMoney.class, nextStarted(o));
	}

	@Test
	public void refundOfPaidOrder() throws Exception {
		String number = copy("order-tosend", "cp-refund", "2015121900300002");
		ReturnMoney r = refundForm(number);
		// The hint names the order's 207.00 as the largest amount.
		assertEquals("小于等于207.00", ((EditText) r.findViewById(R.id.ed_price)).getHint().toString());
		type(r, R.id.ed_price, "100");
		type(r, R.id.ed_reson, "不想要了");
		// btn_cancel submits the form; the screen finishes and starts another carrying "money"
		// under the key "money".
		click(r, R.id.btn_cancel);
		waitFor(r::isFinishing);
		assertEquals("money", nextStarted(r).getStringExtra("money"));
		// The order's RefundStatus becomes "0" and one refund of type 0 is stored.
		assertEquals("0", order("cp-refund").get("RefundStatus").getAsString());
		assertEquals(1, refunds("cp-refund", 0));
		assertEquals(View.VISIBLE, info(number).findViewById(R.id.refund_money).getVisibility());
	}

	@Test
	public void refundFormChecksAmountAndIgnoresTapsWhilePending() throws Exception {
		ReturnMoney r = refundForm(copy("order-tosend", "cp-refund2", "2015121900400002"));
		// The empty form is refused before any amount check.
		assertEquals("请填写完整信息", toast(() -> click(r, R.id.btn_cancel)));
		type(r, R.id.ed_reson, "不想要了");
		// "." has no digits, 207.01 is over the 207.00 limit and 1.2.3 is no number; each gets the
		// same toast.
		for (String bad : new String[] {".", "207.01", "1.2.3"}) {
			type(r, R.id.ed_price, bad);
			assertEquals("请输入正确的退款金额", toast(() -> click(r, R.id.btn_cancel)));
		}
		// A trailing point is accepted, being 207 itself.
		type(r, R.id.ed_price, "207.");
		ShadowToast.reset();
		// Three quick taps: no toast while the first is pending, and only one refund is stored.
		click(r, R.id.btn_cancel);
		click(r, R.id.btn_cancel);
		click(r, R.id.btn_cancel);
		assertNull(lastToast());
		waitFor(r::isFinishing);
		assertEquals(1, refunds("cp-refund2", 0));
	}

	/** ReturnGoods as OrderInfo's "申请退货" opens it. */
	static ReturnGoods returnForm(String number) throws Exception {
		// On a sent order the detail's close button reads 申请退货 and opens ReturnGoods.
		OrderInfo o = info(number);
		click(o, R.id.close);
		return open(ReturnGoods.class, nextStarted(o));
	}

	@Test
	public void returnOfSentGoods() throws Exception {
		String number = copy("order-sent", "cp-return", "2015121900500002");
		ReturnGoods r = returnForm(number);
		type(r, R.id.ed_price, "135");
		// The explanation holds '&', which separates parameters in a query or form body, so it
		// reaches the server whole only when encoded; the stored RefundContent is compared below.
		type(r, R.id.ed_explain, "尺码不合适&换小一号");
		type(r, R.id.ed_pw, "888888");
		click(r, R.id.img); // goods sent back: courier and number
		type(r, R.id.ed_kuaidi, "顺丰");
		type(r, R.id.ed_number, "SF0001");
		// btn_cancle submits the return.
		click(r, R.id.btn_cancle);
		waitFor(r::isFinishing);
		assertEquals("goods", nextStarted(r).getStringExtra("goods"));
		assertEquals(1, refunds("cp-return", 1));
		synchronized (server) {
			for (JsonElement e : server.table("refunds"))
				if (e.getAsJsonObject().get("OrderGuid").getAsString().equals("cp-return"))
					assertEquals("尺码不合适&换小一号", e.getAsJsonObject().get("RefundContent").getAsString());
		}
		// The detail then shows 正在退货 on its close button.
		assertEquals("正在退货", text(info(number), R.id.close));
	}

	@Test
	public void returnFormChecksPasswordCourierAndAmount() throws Exception {
		ReturnGoods r = returnForm(copy("order-sent", "cp-return2", "2015121900600002"));
		// The checks come in this order: missing fields, wrong pay password, amount, then courier
		// details once the goods-sent box is on.
		assertEquals("请输入完整信息", toast(() -> click(r, R.id.btn_cancle)));
		type(r, R.id.ed_explain, "坏了");
		type(r, R.id.ed_price, "10");
		type(r, R.id.ed_pw, "111111");
		assertEquals("密码错误", toast(() -> click(r, R.id.btn_cancle)));
		type(r, R.id.ed_pw, "888888");
		// 135.01 is over the order's 135.00.
		for (String bad : new String[] {".", "135.01"}) {
			type(r, R.id.ed_price, bad);
			assertEquals("请输入正确的退款金额", toast(() -> click(r, R.id.btn_cancle)));
		}
		click(r, R.id.img);
		assertEquals("请输入物流信息", toast(() -> click(r, R.id.btn_cancle)));
		// No refused attempt stores a return.
		assertEquals(0, refunds("cp-return2", 1));

		// Logged in again with an empty pay password, the form asks for one to be set.
		loginAs("test", "123456", "");
		ReturnGoods nopw = returnForm("2015121900600002");
		type(nopw, R.id.ed_explain, "坏了");
		type(nopw, R.id.ed_price, "10");
		type(nopw, R.id.ed_pw, "888888");
		assertEquals("请设置交易密码", toast(() -> click(nopw, R.id.btn_cancle)));
	}

	@Test
	public void returnWithPayPasswordHoldingAmpersand() throws Exception {
		// The member's stored PayPwd is changed to one holding '&' and '#'; the finally block puts
		// back 888888 so later tests log in as before.
		JsonObject m = null;
		synchronized (server) {
			for (JsonElement e : server.table("members"))
				if (e.getAsJsonObject().get("MemLoginID").getAsString().equals("test")) m = e.getAsJsonObject();
			m.addProperty("PayPwd", "ab&12#");
		}
		try {
			loginAs("test", "123456", "ab&12#");
			ReturnGoods r = returnForm(copy("order-sent", "cp-return3", "2015121900800002"));
			type(r, R.id.ed_explain, "坏了");
			type(r, R.id.ed_price, "10");
			type(r, R.id.ed_pw, "ab&12#");
			click(r, R.id.btn_cancle);
			waitFor(r::isFinishing);
			assertEquals(1, refunds("cp-return3", 1));
		} finally {
			synchronized (server) {
				m.addProperty("PayPwd", "888888");
			}
		}
	}

	/** MyEvaluation as the list's "立即评价" opens it, each product rated with a comment. */
	static MyEvaluation reviewForm(String number, boolean rate, boolean comment) throws Exception {
		// Opens the to-review list and its review button; each product row is rated good and given
		// 好吃&不贵 followed by its index, on fresh row views built by the adapter.
		OrderAll a = list("8", "待评价订单");
		row(a, number).findViewById(R.id.btn).performClick();
		MyEvaluation m = open(MyEvaluation.class, nextStarted(a));
		ListAdapter ad = lv(m).getAdapter();
		for (int i = 0; i < ad.getCount(); i++) {
			View v = ad.getView(i, null, lv(m));
			if (rate) ((RadioButton) v.findViewById(R.id.good)).setChecked(true);
			if (comment) ((EditText) v.findViewById(R.id.editText)).setText("好吃&不贵" + i);
		}
		return m;
	}

	static void stars(Activity m, float r) {
		// All three shop ratings get the same value.
		for (int id : new int[] {R.id.rbar1, R.id.rbar2, R.id.rbar3}) ((RatingBar) m.findViewById(id)).setRating(r);
	}

	@Test
	public void reviewMarksOrderReviewed() throws Exception {
		String number = copy("order-done", "cp-done", "2015121900700002");
		MyEvaluation m = reviewForm(number, true, true);
		stars(m, 4);
		assertEquals("评价成功", toast(() -> click(m, R.id.ok)));
		// Success finishes the form, sets IsBuyComment to 1 and stores one comment per product,
		// two here.
		assertTrue(m.isFinishing());
		assertEquals(1, order("cp-done").get("IsBuyComment").getAsInt());
		int n = 0;
		synchronized (server) {
			for (JsonElement e : server.table("comments"))
				n += e.getAsJsonObject().get("OrderGuid").getAsString().equals("cp-done")
						&& e.getAsJsonObject().get("Comment").getAsString().startsWith("好吃&不贵") ? 1 : 0;
		}
		assertEquals(2, n);
		// The reviewed order no longer shows in the to-review list.
		assertEquals(-1, rowOf(list("8", "待评价订单"), number));
	}

	@Test
	public void reviewNeedsRatingsAndComments() throws Exception {
		// Each form leaves out one part, and the toasts show the check order: ratings, comments,
		// then the shop stars; the seed order stays unreviewed.
		MyEvaluation none = reviewForm("2015121400050002", false, true);
		stars(none, 5);
		assertEquals("请对商品进行评价", toast(() -> click(none, R.id.ok)));
		MyEvaluation silent = reviewForm("2015121400050002", true, false);
		stars(silent, 5);
		assertEquals("说几句吧", toast(() -> click(silent, R.id.ok)));
		MyEvaluation nostars = reviewForm("2015121400050002", true, true);
		assertEquals("请选择店铺动态评分", toast(() -> click(nostars, R.id.ok)));
		assertEquals(0, order("order-done").get("IsBuyComment").getAsInt());
	}

	static JsonObject comment(String guid, String productGuid) {
		synchronized (server) {
			for (JsonElement e : server.table("comments")) {
				JsonObject c = e.getAsJsonObject();
				// Matches order Guid and product Guid together, giving the first such comment, or
				// null.
				if (c.get("OrderGuid").getAsString().equals(guid) && c.get("ProductGuid").getAsString().equals(productGuid)) return c;
			}
			return null;
		}
	}

	@Test
	public void reviewOfTwoProductsWithOneName() throws Exception {
		String number = copy("order-done", "cp-same", "2015121900900002");
		synchronized (server) {
			// Gives the second product the first one's name, so the rows must be told apart by
			// more than name.
			JsonArray l = order("cp-same").getAsJsonArray("ProductList");
			l.get(1).getAsJsonObject().add("ProductName", l.get(0).getAsJsonObject().get("ProductName"));
		}
		MyEvaluation m = reviewForm(number, true, true);
		stars(m, 4);
		assertEquals("评价成功", toast(() -> click(m, R.id.ok)));
		assertEquals(1, order("cp-same").get("IsBuyComment").getAsInt());
	}

	@Test
	public void reviewReportsAnEarlierProductsFailure() throws Exception {
		String number = copy("order-done", "cp-part", "2015122000100002");
		JsonObject first = new JsonObject(); // the first product already holds a review: the server refuses another
		first.addProperty("OrderGuid", "cp-part");
		first.addProperty("ProductGuid", "P007");
		synchronized (server) {
			server.table("comments").add(first);
		}
		// The server's refusal for the first product must show as 评价失败.
		MyEvaluation m = reviewForm(number, true, true);
		stars(m, 4);
		assertEquals("评价失败", toast(() -> click(m, R.id.ok)));
	}

	@Test
	public void reviewRowReusedForTheNextProduct() throws Exception {
		MyEvaluation m = reviewForm(copy("order-done", "cp-reuse", "2015122000200002"), false, false);
		ListAdapter ad = lv(m).getAdapter();
		View v = ad.getView(0, null, lv(m));
		((RadioButton) v.findViewById(R.id.good)).setChecked(true);
		((EditText) v.findViewById(R.id.editText)).setText("好吃");
		View w = ad.getView(1, v, lv(m)); // the row scrolls away and comes back for the second product
		// The recycled row shows the second product's own empty state, not the first one's text
		// and choice.
		assertEquals("", ((EditText) w.findViewById(R.id.editText)).getText().toString());
		assertFalse(((RadioButton) w.findViewById(R.id.good)).isChecked());
		((RadioButton) w.findViewById(R.id.mid)).setChecked(true);
		((EditText) w.findViewById(R.id.editText)).setText("一般");
		stars(m, 4);
		assertEquals("评价成功", toast(() -> click(m, R.id.ok)));
		// Each product keeps what was entered in its own row: P007 gets 好吃 with CommentType 5 from
		// the good button, P008 gets 一般.
		assertEquals("好吃", comment("cp-reuse", "P007").get("Comment").getAsString());
		assertEquals(5, comment("cp-reuse", "P007").get("CommentType").getAsInt());
		assertEquals("一般", comment("cp-reuse", "P008").get("Comment").getAsString());
	}
}
