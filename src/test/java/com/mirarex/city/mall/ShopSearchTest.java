/*
 * Checks the shops tab, product search and shop search, including result lists, sort tabs, search
 * history and empty views. The static helpers here are shared with ShopPageTest. open builds a
 * started screen from its recorded intent, listed waits for a list's row count, row reads a row's
 * text from a freshly drawn view, and clickRow taps a row and returns what it starts. Results a
 * screen returns are handed to the calling screen by hand with receiveResult.
 */
package com.mirarex.city.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

/** The shops tab, the product search and the shop search. */
public class ShopSearchTest extends ServerTestBase {

	static <T extends Activity> T open(Class<T> screen, Intent sent) {
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, sent).setup().get();
	}

	/**
	 * Rows come from a server reply, so the count is polled. A missing adapter throws and is
	 * retried, and a count that never equals the expected one fails after waitFor's ten seconds.
	 */
	static ListView listed(Activity a, int count) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.listview);
		waitFor(() -> list.getAdapter().getCount() == count);
		return list;
	}

	/** Row text of a list row, as its adapter draws it. */
	static String row(ListView list, int position, int id) {
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The drawn row view is passed with its position as both position and id. The intent returned
	 * is the one the screen starts in response.
	 */
	static Intent clickRow(Activity a, ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return nextStarted(a);
	}

	@Test
	public void shopsTabListsAllShopsAndOpensShopSearch() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.imagebutton1);
		EntityshopActivity tab = open(EntityshopActivity.class, nextStarted(main));
		assertEquals(View.GONE, tab.findViewById(R.id.num).getVisibility());
		click(tab, R.id.imagebutton1);
		assertEquals(MainActivity.class.getName(), nextStarted(tab).getComponent().getClassName());
		click(tab, R.id.imagebutton3);
		Intent login = nextStarted(tab);
		assertEquals(UserLogin.class.getName(), login.getComponent().getClassName());
		// The login screen is started with an empty "mall" extra.
		assertEquals("", login.getStringExtra("mall"));
		click(tab, R.id.search);
		open(SearchActivity2.class, nextStarted(tab));

		click(tab, R.id.shops);
		SearchResult2 all = open(SearchResult2.class, nextStarted(tab));
		assertEquals("店铺列表", text(all, R.id.title));
		// The shops button lists all three shops.
		ListView list = listed(all, 3);
		// sort tab 1: by rating, best first
		assertEquals("老街小吃铺", row(list, 0, R.id.textView1));

		// the popup's menu4 leads back to this tab
		click(all, R.id.more);
		// The menu comes from the latest popup window, the one the "more" click just opened.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.findViewById(R.id.menu4).performClick();
		assertEquals(EntityshopActivity.class.getName(), nextStarted(all).getComponent().getClassName());
	}

	@Test
	public void productSearchListsMatchesAndKeepsHistory() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.search);
		SearchActivity search = open(SearchActivity.class, nextStarted(main));
		// The placeholder shows while there is no search history.
		assertEquals(View.VISIBLE, search.findViewById(R.id.nocontent).getVisibility());
		((TextView) search.findViewById(R.id.input)).setText("耳机");
		click(search, R.id.ll_search);
		Intent sent = nextStarted(search);
		assertEquals("search", sent.getStringExtra("type"));
		// A product search from the main screen sends an empty shop id, unlike the in-shop
		// search's query fragment.
		assertEquals("", sent.getStringExtra("shopid"));

		SearchResult1 result = open(SearchResult1.class, sent);
		ListView list = listed(result, 1);
		assertEquals("蓝牙耳机", row(list, 0, R.id.textView1));
		assertEquals("￥199.00", row(list, 0, R.id.textView2));
		Intent product = clickRow(result, list, 0);
		assertEquals(ProductDetails.class.getName(), product.getComponent().getClassName());
		assertEquals("P004", product.getStringExtra("guid"));

		// leaving returns 1 with the shopid; the search screen comes back with its history
		click(result, R.id.back);
		assertEquals(1, shadowOf(result).getResultCode());
		assertEquals("", shadowOf(result).getResultIntent().getStringExtra("shopid"));
		// Handing back result code 1 makes the search screen start itself again, which the next
		// line picks up.
		shadowOf(search).receiveResult(sent, 1, shadowOf(result).getResultIntent());
		SearchActivity again = open(SearchActivity.class, nextStarted(search));
		assertEquals(View.VISIBLE, again.findViewById(R.id.clear).getVisibility());
		// The term just searched becomes the first history suggestion.
		assertEquals("耳机", ((AutoCompleteTextView) again.findViewById(R.id.input)).getAdapter().getItem(0));
	}

	@Test
	public void productSearchBranches() throws Exception {
		// nothing matches: the empty view
		Intent it = new Intent(RuntimeEnvironment.getApplication(), SearchResult1.class);
		// One intent serves both screens; the later putExtra replaces searchstr, so the second
		// screen searches with empty text.
		it.putExtra("type", "search").putExtra("shopid", "").putExtra("searchstr", "不存在的商品").putExtra("logo", "1");
		SearchResult1 none = Robolectric.buildActivity(SearchResult1.class, it).setup().get();
		waitFor(() -> none.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
		// empty text: every product
		it.putExtra("searchstr", "");
		// Empty text matches all eight products.
		listed(Robolectric.buildActivity(SearchResult1.class, it).setup().get(), 8);

		// clearing the history shows the empty placeholder
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((TextView) search.findViewById(R.id.input)).setText("水饺");
		click(search, R.id.ll_search);
		// A new instance reloads the history, which now holds the term just searched.
		search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		assertEquals(View.VISIBLE, search.findViewById(R.id.clear).getVisibility());
		click(search, R.id.clear);
		assertEquals(View.VISIBLE, search.findViewById(R.id.nocontent).getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.clear).getVisibility());
	}

	@Test
	public void shopSearchListsMatchingShopsAndSorts() throws Exception {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		click(search, R.id.shops);
		SearchActivity2 shops = open(SearchActivity2.class, nextStarted(search));
		// Switching to shop search finishes the product search screen.
		assertTrue(search.isFinishing());
		((TextView) shops.findViewById(R.id.input)).setText("数码");
		click(shops, R.id.ll_search);
		SearchResult2 result = open(SearchResult2.class, nextStarted(shops));
		// The list is laid out again while the reply's messages are still queued, and the list's
		// count must still match its adapter's.
		laidOutBeforeNotice((ListView) result.findViewById(R.id.listview));
		ListView list = listed(result, 1);
		assertEquals("数码生活馆", row(list, 0, R.id.textView1));
		assertEquals("掌柜  李掌柜", row(list, 0, R.id.textView2));
		Intent shop = clickRow(result, list, 0);
		assertEquals(ShopDetails.class.getName(), shop.getComponent().getClassName());
		assertEquals("shop002", shop.getStringExtra("shopid"));
		assertEquals("seller2", shop.getStringExtra("MemLoginID"));

		// switching back to the product search
		click(shops, R.id.shops);
		assertEquals(SearchActivity.class.getName(), nextStarted(shops).getComponent().getClassName());

		// sort tabs: sales, then popularity; no match shows the empty view
		Intent all = new Intent(RuntimeEnvironment.getApplication(), SearchResult2.class).putExtra("searchstr", "");
		SearchResult2 sorted = Robolectric.buildActivity(SearchResult2.class, all).setup().get();
		listed(sorted, 3);
		// linearLayout2 sorts by sales; its indicator shows and the first tab's indicator hides.
		click(sorted, R.id.linearLayout2);
		assertEquals(View.VISIBLE, sorted.findViewById(R.id.img2).getVisibility());
		assertEquals(View.INVISIBLE, sorted.findViewById(R.id.img1).getVisibility());
		// The new order arrives with a new reply, so the whole check, list lookup included, is
		// polled.
		waitFor(() -> "老街小吃铺".equals(row(listed(sorted, 3), 0, R.id.textView1))
				&& "潮流服饰旗舰店".equals(row(listed(sorted, 3), 2, R.id.textView1)));
		click(sorted, R.id.linearLayout3);
		waitFor(() -> "数码生活馆".equals(row(listed(sorted, 3), 0, R.id.textView1))
				&& "老街小吃铺".equals(row(listed(sorted, 3), 2, R.id.textView1)));
		SearchResult2 none = Robolectric.buildActivity(SearchResult2.class,
				new Intent(all).putExtra("searchstr", "没有这家店")).setup().get();
		waitFor(() -> none.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
		// With no match the sort bar is hidden as well.
		assertEquals(View.GONE, none.findViewById(R.id.linearLayout).getVisibility());
		// With the server address unreachable, the list shows its empty view too.
		offline(() -> {
			SearchResult2 off = Robolectric.buildActivity(SearchResult2.class, all).setup().get();
			waitFor(() -> off.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
			return null;
		});
		// the first list still opens its own row
		assertEquals("shop002", clickRow(result, list, 0).getStringExtra("shopid"));
	}
}
