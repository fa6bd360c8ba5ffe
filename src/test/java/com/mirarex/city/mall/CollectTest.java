/*
 * Tests the favourites screen, which shows goods favourites and shop favourites on a two-page
 * ViewPager, each page a pull-to-refresh list. Helpers find a page's list, count its data rows,
 * drag it to refresh or load more, and wait out the reload. favourites counts the server's stored
 * rows, so a delete is checked both on the server and on screen.
 */
package com.mirarex.city.mall;

import static com.mirarex.city.mall.ProductTest.row;
import static com.mirarex.city.mall.ProductTest.t;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** Favourites (Collect, from the personal centre): goods and shops, pages, refresh, delete. */
public class CollectTest extends ServerTestBase {

	/** The list of page i of Collect's pager (0 goods, 1 shops). */
	private static PullToRefreshListView page(Collect c, int i) throws Exception {
		ViewPager pager = (ViewPager) c.findViewById(R.id.mypager);
		// The pager's two pages are added after setup, so this waits for both before indexing.
		waitFor(() -> pager.getChildCount() == 2);
		return (PullToRefreshListView) ((ViewGroup) pager.getChildAt(i)).findViewById(R.id.listview);
	}

	/** Rows in the list, less the pull-to-refresh header. */
	private static int rows(PullToRefreshListView lv) {
		ListView list = lv.getRefreshableView();
		// -1 while no adapter is set, so a wait for a row count, even zero, cannot end before the
		// first load.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** A finger drag over the list: dy > 0 pulls down (refresh), dy < 0 pulls up (next page). */
	private static void pull(PullToRefreshListView lv, float dy) {
		long t = SystemClock.uptimeMillis();
		// A pull down starts near the top and a pull up lower down: dy = 400 moves from y 10 to
		// 410, dy = -400 from 300 to -100.
		float y = dy > 0 ? 10 : 300;
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int k = 1; k <= 10; k++) {
			// Ten moves of dy/10 each, 10 ms apart, then the lift at 200 ms.
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 10, MotionEvent.ACTION_MOVE, 50, y + dy * k / 10, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, y + dy, 0));
	}

	/** Waits out a pull's reload, laying the list out on every pass as a device may. */
	private static void reloaded(PullToRefreshListView lv) throws Exception {
		waitFor(() -> {
			// Asking for layout on each poll lets the list take in new adapter data while the wait
			// runs.
			lv.getRefreshableView().requestLayout();
			return !lv.isRefreshing();
		});
	}

	private static int favourites(String table, String member) {
		int n = 0;
		for (JsonElement e : server.table(table)) {
			// Counts every stored row of the member, whatever its product or shop.
			n += e.getAsJsonObject().get("MemLoginID").getAsString().equals(member) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void goodsFavouritesListOpenAndDelete() throws Exception {
		loginAs("test", "123456", "888888");
		Collect c = Robolectric.buildActivity(Collect.class, new Intent()).setup().get();
		assertEquals("商品收藏", text(c, R.id.title));
		PullToRefreshListView lv = page(c, 0);
		// Row 1 is the first data row, position 0 being the pull-to-refresh header; position 2 is
		// the second favourite, P004.
		waitFor(() -> rows(lv) == 2);
		ListView list = lv.getRefreshableView();
		assertEquals("手工水饺", t(row(list, 1), R.id.textView1));
		assertEquals("￥25.00", t(row(list, 1), R.id.textView2));
		list.performItemClick(null, 2, 2);
		Intent it = nextStarted(c);
		assertEquals(ProductDetails.class.getName(), it.getComponent().getClassName());
		assertEquals("P004", it.getStringExtra("guid"));

		pull(lv, 400);
		reloaded(lv);
		assertEquals(2, rows(lv));
		// after pulling up past the last page, a delete reloads from page 1
		pull(lv, -400);
		reloaded(lv);
		// A long press on the first favourite, then the dialog's name view, deletes it; the server
		// keeps one and the list shows the remaining 蓝牙耳机.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.name).performClick();
		waitFor(() -> favourites("productcollect", "test") == 1);
		waitFor(() -> rows(lv) == 1);
		assertEquals("蓝牙耳机", t(row(list, 1), R.id.textView1));
		// nocontent stays hidden while a row is left.
		assertEquals(View.GONE, c.findViewById(R.id.nocontent).getVisibility());
	}

	@Test
	public void shopFavouritesListRefreshOpenAndDelete() throws Exception {
		loginAs("lisi", "654321", "");
		Collect c = Robolectric.buildActivity(Collect.class, new Intent()).setup().get();
		// The second radio button moves to the shops page and changes the title.
		c.findViewById(R.id.rbtn2).performClick();
		waitFor(() -> "店铺收藏".equals(text(c, R.id.title)));
		PullToRefreshListView lv = page(c, 1);
		waitFor(() -> rows(lv) == 1);
		ListView list = lv.getRefreshableView();
		View first = row(list, 1);
		assertEquals("潮流服饰旗舰店", t(first, R.id.textView1));
		assertEquals("掌柜  seller1", t(first, R.id.textView2));
		// The labels keep their two spaces between caption and value.
		assertEquals("收藏人气  1", t(first, R.id.textView3));

		// pull up (no page 2), then pull down: page 1 shows again
		pull(lv, -400);
		reloaded(lv);
		pull(lv, 400);
		reloaded(lv);
		assertEquals(1, rows(lv));

		list.performItemClick(null, 1, 1);
		Intent it = nextStarted(c);
		assertEquals(ShopDetails.class.getName(), it.getComponent().getClassName());
		assertEquals("shop001", it.getStringExtra("shopid"));

		// Deleting the only shop favourite leaves none on the server and an empty list.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.name).performClick();
		waitFor(() -> favourites("shopcollect", "lisi") == 0);
		waitFor(() -> rows(lv) == 0);
	}

	@Test
	public void favouritesOfflineShowNothingSaved() throws Exception {
		loginAs("test", "123456", "888888");
		offline(() -> {
			Collect c = Robolectric.buildActivity(Collect.class, new Intent()).setup().get();
			for (int i = 0; i < 2; i++) {
				// The nocontent view sits beside the list in its parent, so it is looked up there
				// for each page.
				View list = (View) page(c, i).getParent();
				waitFor(() -> list.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
			}
			return null;
		});
	}
}
