/*
 * Checks the shop page, its goods lists, in-shop search, shop collecting, the shop info screen and
 * its map against the shop server. shop builds ShopDetails the way the shop list opens it and
 * waits until every count and the collect button are filled. tapCollect waits for the collect
 * check before tapping, and collected reads the outcome from the server's shopcollect table.
 * Screens a page starts are opened with ShopSearchTest's helpers from the recorded intents. The
 * server starts once per class, so collections made by one test remain for the others, while the
 * one test that adds a shop removes it again.
 */
package com.mirarex.city.mall;

import static com.mirarex.city.mall.ShopSearchTest.clickRow;
import static com.mirarex.city.mall.ShopSearchTest.listed;
import static com.mirarex.city.mall.ShopSearchTest.open;
import static com.mirarex.city.mall.ShopSearchTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/** The shop page, its lists and in-shop search, the shop info and the map. */
public class ShopPageTest extends ServerTestBase {

	/** The shop page as SearchResult2 opens it. */
	static ShopDetails shop(String shopid, String owner) throws Exception {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ShopDetails.class);
		it.putExtra("shopid", shopid).putExtra("MemLoginID", owner);
		ShopDetails page = Robolectric.buildActivity(ShopDetails.class, it).setup().get();
		// The five views are filled from server replies, so once all are non-empty the caller can
		// read them without waiting.
		waitFor(() -> !text(page, R.id.all).isEmpty() && !text(page, R.id.textView1).isEmpty()
				&& !text(page, R.id.youhui).isEmpty() && !text(page, R.id.newgoods).isEmpty()
				&& !text(page, R.id.but_colshop).equals(""));
		return page;
	}

	/**
	 * True when any shopcollect row pairs this member with this shop; it reads under the server's
	 * monitor like SafeTest's field.
	 */
	static boolean collected(String member, String shopid) {
		synchronized (server) {
			for (JsonElement e : server.table("shopcollect")) {
				JsonObject f = e.getAsJsonObject();
				if (f.get("MemLoginID").getAsString().equals(member) && f.get("ShopID").getAsString().equals(shopid)) return true;
			}
			return false;
		}
	}

	/** Waits for the Shopcollect/Check reply (until then the screen ignores "收藏"), then taps it. */
	static void tapCollect(Activity a) throws Exception {
		// getDeclaredField looks only at the screen's own class, so this works for ShopDetails and
		// ShopInfo only while each declares isCollected itself.
		Field checked = a.getClass().getDeclaredField("isCollected");
		checked.setAccessible(true);
		// Only a FALSE value lets the tap through. For a shop already collected the field is not
		// FALSE and the wait times out, so the saved-shop case below clicks directly instead.
		waitFor(() -> Boolean.FALSE.equals(checked.get(a)));
		click(a, R.id.but_colshop);
	}

	@Test
	public void shopPageShowsShopAndOpensItsGoods() throws Exception {
		// The count is read from the first shops row before the page opens. The later wait expects
		// exactly one more, which holds only while that row is shop001.
		int clicks = server.table("shops").get(0).getAsJsonObject().get("ClickCount").getAsInt();
		ShopDetails page = shop("shop001", "seller1");
		assertEquals("潮流服饰旗舰店", text(page, R.id.textView1));
		assertEquals("好评率：90.00%", text(page, R.id.textView2));
		assertEquals("3", text(page, R.id.all));
		assertEquals("2", text(page, R.id.newgoods));
		assertEquals("2", text(page, R.id.youhui));
		assertNotNull(((ViewPager) page.findViewById(R.id.gallerya)).getAdapter());
		waitFor(() -> server.table("shops").get(0).getAsJsonObject().get("ClickCount").getAsInt() == clicks + 1);
		GridView recommended = (GridView) page.findViewById(R.id.gridview1);
		waitFor(() -> recommended.getAdapter().getCount() == 2);
		// A null view is passed with position 0, and the started intent carries the first
		// recommended product's guid.
		recommended.performItemClick(null, 0, 0);
		assertEquals("P002", nextStarted(page).getStringExtra("guid"));

		// all goods of the shop
		click(page, R.id.allbtn);
		Intent all = nextStarted(page);
		assertEquals("list", all.getStringExtra("type"));
		SearchResult1 list = open(SearchResult1.class, all);
		assertEquals("全部商品", text(list, R.id.title));
		listed(list, 3);

		// new goods, each opening the product page
		click(page, R.id.more2);
		NewGoodsActivity2 news = open(NewGoodsActivity2.class, nextStarted(page));
		assertEquals("新品上架", text(news, R.id.title));
		ListView rows = listed(news, 2);
		assertEquals("纯棉T恤", row(rows, 0, R.id.textView1));
		assertEquals("￥59.00", row(rows, 0, R.id.textView2));
		// Clicking row 1 opens the second new product, P003.
		Intent product = clickRow(news, rows, 1);
		assertEquals(ProductDetails.class.getName(), product.getComponent().getClassName());
		assertEquals("P003", product.getStringExtra("guid"));
		click(page, R.id.allyouhui);
		// The discount button starts a list whose type extra is "4" rather than "list".
		assertEquals("4", nextStarted(page).getStringExtra("type"));
	}

	@Test
	public void searchInsideShop() throws Exception {
		ShopDetails page = shop("shop001", "seller1");
		click(page, R.id.lsearch);
		ShopSearchActivity search = open(ShopSearchActivity.class, nextStarted(page));
		((TextView) search.findViewById(R.id.input)).setText("牛仔");
		click(search, R.id.search);
		Intent sent = nextStarted(search);
		// The shop id travels as a ready query fragment, whereas the global search sends it empty.
		assertEquals("&shopid=shop001", sent.getStringExtra("shopid"));
		SearchResult1 result = open(SearchResult1.class, sent);
		ListView rows = listed(result, 1);
		assertEquals("修身牛仔裤", row(rows, 0, R.id.textView1));

		// back hands the shopid to ShopSearchActivity, which searches the same shop again
		result.onBackPressed();
		// Back sets result code 1 with the shop id; handing that result to the search screen keeps
		// its next search inside shop001.
		shadowOf(search).receiveResult(sent, 1, shadowOf(result).getResultIntent());
		((TextView) search.findViewById(R.id.input)).setText("耳机");
		click(search, R.id.search);
		SearchResult1 none = open(SearchResult1.class, nextStarted(search));
		// The product search finds this product in the full catalogue, so an empty list here shows
		// the search stayed inside the shop.
		waitFor(() -> none.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
	}

	@Test
	public void collectShopFromShopPage() throws Exception {
		loginAs("wangwu", "abc123", "123123");
		ShopDetails page = shop("shop001", "seller1");
		assertEquals("收藏", text(page, R.id.but_colshop));
		tapCollect(page);
		waitFor(() -> "收藏成功".equals(lastToast()));
		assertEquals("已收藏", text(page, R.id.but_colshop));
		assertTrue(collected("wangwu", "shop001"));
	}

	@Test
	public void collectShopRules() throws Exception {
		// logged out: login first
		ShopDetails page = shop("shop003", "seller3");
		tapCollect(page);
		// nextStarted is null until the login screen starts; the null dereference throws, and
		// waitFor retries instead of failing.
		waitFor(() -> nextStarted(page).getComponent().getClassName().equals(UserLogin.class.getName()));
		// a seller cannot save their own shop
		loginAs("seller3", "x", "");
		ShopDetails own = shop("shop003", "seller3");
		// tapCollect has already waited for the check reply, so the refusal toast is read without
		// a wait.
		tapCollect(own);
		assertEquals("不能收藏自家店铺", lastToast());
		assertFalse(collected("seller3", "shop003"));
		// a saved shop shows as saved and ignores the tap
		loginAs("test", "123456", "888888");
		ShopDetails saved = shop("shop002", "seller2");
		// test already has shop002 in shopcollect, so the button turns to saved with no tap.
		// tapCollect, which waits for FALSE, cannot be used here.
		waitFor(() -> "已收藏".equals(text(saved, R.id.but_colshop)));
		int toasts = ShadowToast.shownToastCount();
		click(saved, R.id.but_colshop);
		// The tap must show no toast and start no screen.
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertNull(nextStarted(saved));
	}

	@Test
	public void shopInfoShowsDetailsCollectsAndMaps() throws Exception {
		loginAs("wangwu", "abc123", "123123");
		ShopDetails page = shop("shop002", "seller2");
		click(page, R.id.but_tolshop);
		ShopInfo info = open(ShopInfo.class, nextStarted(page));
		waitFor(() -> !text(info, R.id.textView1).isEmpty());
		assertEquals("3", text(info, R.id.all));
		assertEquals("好评率：95.00%", text(info, R.id.textView2));
		assertEquals("4.9   高于同行20.00%", text(info, R.id.textView3));
		assertEquals("广州市天河区天河路208号", text(info, R.id.textView7));
		assertEquals("13712345678", text(info, R.id.textView9));
		// The second button shows for a shop with a mobile number; shop003, without one, keeps it
		// invisible below.
		assertEquals(View.VISIBLE, info.findViewById(R.id.imgbtn2).getVisibility());
		tapCollect(info);
		waitFor(() -> "已收藏".equals(text(info, R.id.but_colshop)));
		assertTrue(collected("wangwu", "shop002"));

		click(info, R.id.limgmap);
		MapActivity map = open(MapActivity.class, nextStarted(info));
		assertEquals("数码生活馆", text(map, R.id.text_name));
		assertEquals("13712345678", text(map, R.id.text_phone));
		BaiduMap baidu = ((MapView) map.findViewById(R.id.bmapView)).getMap();
		// A single overlay, the shop's marker, shows the map has finished setting up.
		waitFor(() -> baidu.getOverlays().size() == 1);
		assertEquals(23.1372, baidu.getMapStatus().target.latitude, 1e-6);
		assertEquals(113.3245, baidu.getMapStatus().target.longitude, 1e-6);
		assertEquals(18f, baidu.getMapStatus().zoom, 0f);
		// The marker stands at the same longitude as the map centre.
		assertEquals(113.3245, ((MarkerOptions) baidu.getOverlays().get(0).options).position.longitude, 1e-6);
		// the menu opens centred on the screen
		click(map, R.id.more);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup's content has no width until the main looper has run its layout.
		shadowOf(Looper.getMainLooper()).idle();
		int menu = pop.getContentView().findViewById(R.id.linearLayout).getWidth();
		assertTrue(menu > 0);
		// The menu's left edge must sit at half the spare width: a 480-pixel display with a
		// 200-pixel menu gives (480 - 200) / 2 = 140.
		assertEquals((map.getWindowManager().getDefaultDisplay().getWidth() - menu) / 2,
				((WindowManager.LayoutParams) pop.getContentView().getRootView().getLayoutParams()).x);
	}

	@Test
	public void shopWithoutPositionOrMobile() throws Exception {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ShopInfo.class).putExtra("shopid", "shop003");
		ShopInfo info = Robolectric.buildActivity(ShopInfo.class, it).setup().get();
		waitFor(() -> "老街小吃铺".equals(text(info, R.id.text_name)));
		assertEquals(View.INVISIBLE, info.findViewById(R.id.imgbtn2).getVisibility());
		click(info, R.id.limgmap);
		MapActivity map = open(MapActivity.class, nextStarted(info));
		// The toast appears as the map opens, before any map state is read.
		assertEquals("暂无该店铺地图信息", lastToast());
		BaiduMap baidu = ((MapView) map.findViewById(R.id.bmapView)).getMap();
		waitFor(() -> baidu.getMapStatus() != null);
		// With no stored position the map keeps a centre at latitude 0.
		assertEquals(0.0, baidu.getMapStatus().target.latitude, 0);
	}

	@Test
	public void bannerTurnsItsPagesAndStopsWhenLeft() throws Exception {
		// Only the shop id is passed; the banner test needs no owner.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ShopDetails.class).putExtra("shopid", "shop001");
		ActivityController<ShopDetails> c = Robolectric.buildActivity(ShopDetails.class, it).setup();
		ViewPager pager = (ViewPager) c.get().findViewById(R.id.gallerya);
		// Until the pager has a width its pages have no positions to compare.
		waitFor(() -> pager.getAdapter() != null && pager.getWidth() > 0);
		// on to page 3 and back to 2: page 2 still shows
		for (int i : new int[] {1, 2, 3, 2}) {
			pager.setCurrentItem(i, false);
			shadowOf(Looper.getMainLooper()).idle();
		}
		boolean shown = false;
		// Page 2 counts as shown when some child starts exactly at the pager's current scroll
		// offset.
		for (int k = 0; k < pager.getChildCount(); k++)
			shown |= pager.getChildAt(k).getLeft() == pager.getScrollX();
		assertTrue(shown);
		// left with back: the banner stops turning
		c.pause().stop().destroy();
		int at = pager.getCurrentItem();
		// Advancing the main looper's clock by 11 seconds runs any pending banner turn; an
		// unchanged page shows the destroyed screen no longer turns it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(at, pager.getCurrentItem());
	}

	@Test
	public void shopWithoutGoodsShowsItsPage() throws Exception {
		// A copy of the third shop with new ids and no goods; deepCopy leaves the original row
		// unchanged.
		JsonObject empty = server.table("shops").get(2).getAsJsonObject().deepCopy();
		empty.addProperty("ShopID", "shop009");
		empty.addProperty("MemLoginID", "seller9");
		server.table("shops").add(empty);
		try {
			ShopDetails page = shop("shop009", "seller9");
			assertEquals("0", text(page, R.id.all));
			assertNotNull(((ViewPager) page.findViewById(R.id.gallerya)).getAdapter());
		} finally {
			// The removal runs in finally under the server's monitor, so the added shop does not
			// outlive this test even when an assertion fails.
			synchronized (server) {
				server.table("shops").remove(empty);
			}
		}
	}
}
