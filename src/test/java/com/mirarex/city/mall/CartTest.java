/*
 * Robolectric tests cover the cart screen: opening it from the home bar, checking shops and lines,
 * changing quantities within stock, deleting lines, the empty cart, and failed replies or missing
 * network. The list rows alternate shop headers (GroupView) and their lines (ChildView), and the
 * checked total is read from R.id.zj. After each test the server's normal replies are restored,
 * because some tests switch them to bad ones.
 */
package com.mirarex.city.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonElement;
import com.mirarex.city.mall.expandlistview.ChildData;
import com.mirarex.city.mall.expandlistview.ChildView;
import com.mirarex.city.mall.expandlistview.GroupView;
import com.mirarex.city.mall.util.HttpConn;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

public class CartTest extends ServerTestBase {

	/** Opens the member's cart from the home screen's bottom bar, as a logged-in user does. */
	static CartActivity2 openCart(String name) throws Exception {
		loginAs(name, "x", "x");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.imagebutton2);
		CartActivity2 cart = Robolectric.buildActivity(CartActivity2.class, nextStarted(main)).setup().get();
		ExpandableListView list = (ExpandableListView) cart.findViewById(R.id.listview_group_list);
		// Ends on either outcome: rows appear, or the empty-cart view becomes visible.
		waitFor(() -> list.getChildCount() > 0 || cart.findViewById(R.id.nogoods).getVisibility() == View.VISIBLE);
		return cart;
	}

	static View row(CartActivity2 cart, int i) {
		// Indexes count laid-out rows, so in these carts 0 is the first shop, 1 is its first line
		// and 2 is the next shop.
		return ((ExpandableListView) cart.findViewById(R.id.listview_group_list)).getChildAt(i);
	}

	/**
	 * Returns the member's cart Guids in table order, separated by spaces, with trailing space
	 * trimmed.
	 */
	static String cartGuids(String member) {
		StringBuilder sb = new StringBuilder();
		synchronized (server) {
			for (JsonElement e : server.table("carts"))
				if (e.getAsJsonObject().get("MemLoginID").getAsString().equals(member))
					sb.append(e.getAsJsonObject().get("Guid").getAsString()).append(' ');
		}
		return sb.toString().trim();
	}

	@After
	public void replyAgain() {
		CheckoutTest.goodReplies();
	}

	@Test
	public void cartChecksLinesChangesQuantityAndChecksOut() throws Exception {
		CartActivity2 cart = openCart("test");
		GroupView shop = (GroupView) row(cart, 0);
		assertEquals("潮流服饰旗舰店", shop.getGroupName().getText().toString());
		ChildView tee = (ChildView) row(cart, 1);
		assertEquals("纯棉T恤", tee.getChildName().getText().toString());

		// Worked totals: checking the first shop checks its shirt at 59.00. Plus makes 2 × 59 =
		// 118.00. The second shop adds 398.00 for 516.00. Select-all adds the third shop's 75.00
		// for 591.00 over three lines. Unchecking the shirt takes off 118.00 for 473.00 and
		// unchecks its shop.
		shop.getSelectGroup().performClick();
		waitFor(() -> text(cart, R.id.zj).equals("￥59.00"));
		assertTrue(tee.getSelectChild().isChecked());
		tee.getAdd().performClick();
		waitFor(() -> text(cart, R.id.zj).equals("￥118.00"));
		assertEquals("2", tee.getNumber().getText().toString());
		((GroupView) row(cart, 2)).getSelectGroup().performClick();
		waitFor(() -> text(cart, R.id.zj).equals("￥516.00"));
		assertFalse(((CheckBox) cart.findViewById(R.id.btn_del)).isChecked()); // the third shop, off screen, is not

		click(cart, R.id.btn_del);
		waitFor(() -> text(cart, R.id.zj).equals("￥591.00"));
		assertEquals("结算(3)", text(cart, R.id.btn_select_js));
		tee.getSelectChild().performClick();
		waitFor(() -> text(cart, R.id.zj).equals("￥473.00"));
		assertFalse(shop.getSelectGroup().isChecked());
		tee.getSelectChild().performClick();
		waitFor(() -> text(cart, R.id.zj).equals("￥591.00"));

		click(cart, R.id.btn_select_js);
		Intent it = nextStarted(cart);
		assertEquals(ConfirmOrders.class.getName(), it.getComponent().getClassName());
		// The checkout Intent carries the total as a double and the checked lines as a JSON
		// string, with the shirt first at quantity 2.
		assertEquals(591.0, it.getDoubleExtra("total", 0), 0.001);
		JSONArray lines = new JSONArray(it.getStringExtra("ProductList"));
		assertEquals(3, lines.length());
		assertEquals("P001", lines.getJSONObject(0).getString("ProductGuid"));
		assertEquals(2, lines.getJSONObject(0).getInt("BuyNumber"));
	}

	@Test
	public void deleteTakesTheCheckedLinesOutOfTheServersCart() throws Exception {
		CartActivity2 cart = openCart("lisi");
		click(cart, R.id.edit);
		// Delete with nothing checked is refused on the device.
		assertEquals("请选择商品", lastToast());
		((GroupView) row(cart, 2)).getSelectGroup().performClick();
		waitFor(() -> text(cart, R.id.zj).equals("￥89.00"));
		click(cart, R.id.edit);
		// Confirming the dialog removes the checked lines on the server, and the cart finishes and
		// starts itself again; only cart-lisi-1 is left.
		ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
		waitFor(() -> cart.isFinishing());
		assertEquals(CartActivity2.class.getName(), nextStarted(cart).getComponent().getClassName());
		assertEquals("cart-lisi-1", cartGuids("lisi"));
	}

	@Test
	public void emptyCartShowsNogoodsAndRefreshesTheHomeBar() throws Exception {
		// The count is preset to 2 so the test shows that an empty cart resets it to 0 and hides
		// the badge on the home screen.
		HttpConn.cartNum = 2;
		CartActivity2 cart = openCart("wangwu");
		assertEquals(View.GONE, cart.findViewById(R.id.relativelayout).getVisibility());
		assertEquals(View.GONE, MainActivity.instance.findViewById(R.id.num).getVisibility());
		assertEquals(0, HttpConn.cartNum);
		click(cart, R.id.btn_tonext);
		assertEquals(MainActivity.class.getName(), nextStarted(cart).getComponent().getClassName());
	}

	@Test
	public void quantityStaysWithinStockAndCheckoutNeedsStock() throws Exception {
		CartActivity2 cart = openCart("lisi");
		click(cart, R.id.btn_select_js);
		assertEquals("请选择商品", lastToast());
		ChildView jeans = (ChildView) row(cart, 1);
		jeans.getAdd().performClick();
		// The line already holds its stock of 5, so plus is refused and the number stays 5.
		assertEquals("最多只能购买5件", lastToast());
		assertEquals("5", jeans.getNumber().getText().toString());
		((GroupView) row(cart, 0)).getSelectGroup().performClick();
		waitFor(() -> text(cart, R.id.zj).equals("￥645.00"));
		click(cart, R.id.btn_select_js);
		// Checkout with a checked line over its stock is refused, and the cart starts itself
		// again.
		assertEquals("有商品库存不足", lastToast());
		assertEquals(CartActivity2.class.getName(), nextStarted(cart).getComponent().getClassName());
	}

	@Test
	public void linesInStockCheckOutBesideALineOverItsStock() throws Exception {
		CartActivity2 cart = openCart("lisi");
		((GroupView) row(cart, 2)).getSelectGroup().performClick();
		waitFor(() -> text(cart, R.id.zj).equals("￥89.00"));
		click(cart, R.id.btn_select_js);
		assertEquals(ConfirmOrders.class.getName(), nextStarted(cart).getComponent().getClassName());
	}

	@Test
	public void plusOnALineWithoutItsStockDoesNotAddOne() throws Exception {
		CartActivity2 cart = openCart("test");
		ExpandableListView list = (ExpandableListView) cart.findViewById(R.id.listview_group_list);
		((ChildData) list.getExpandableListAdapter().getChild(0, 0)).setRepertoryCount(null); // a reply without the stock
		((ChildView) row(cart, 1)).getAdd().performClick();
		// Without a stock value, plus treats the limit as 1.
		assertEquals("最多只能购买1件", lastToast());
	}

	@Test
	public void aCartReplyThatIsNotJsonEndsTheWaiting() throws Exception {
		// The cart reply becomes text that is not JSON, and the screen must still show its network
		// toast and close the progress dialog.
		CheckoutTest.badReplies("shoppingcart2");
		loginAs("test", "x", "x");
		Robolectric.buildActivity(CartActivity2.class).setup();
		waitFor(() -> "网络不通".equals(lastToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void retryWithoutNetworkTakesTheEarlierProgressDown() throws Exception {
		// No active network, so the cart shows its no-network dialog.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		loginAs("test", "x", "x");
		// Holding the server's lock keeps the first cart request unanswered while the dialog's ok
		// button retries. The wait then checks that exactly one dialog is still showing.
		synchronized (server) { // the cart is not there yet
			Robolectric.buildActivity(CartActivity2.class).setup();
			ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		}
		waitFor(() -> {
			int showing = 0;
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing()) showing++;
			return showing == 1; // the second no-network dialog only
		});
	}
}
