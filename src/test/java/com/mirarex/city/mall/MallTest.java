/*
 * Tests the personal centre (MallActivity) and the screens its rows open: order tabs, favourites,
 * addresses, settings, account editing and the wallet, plus the province, city and district
 * pickers. openMall reaches the centre from the home screen's third button, and clickOpens asserts
 * which screen a click starts. pick taps a named item once the picker's list holds it. Results are
 * handed back with receiveResult, so the caller's handling runs as it would after the picker
 * finishes.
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

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.mirarex.city.mall.util.ImplementDao;
import com.nostra13.universalimageloader.core.ImageLoader;

/** The personal centre, its rows, settings, the withdrawal account and the region pickers. */
public class MallTest extends ServerTestBase {

	private static MallActivity openMall() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.imagebutton3);
		Intent it = nextStarted(main);
		// The centre is started with the very Intent the home screen sent.
		assertEquals(MallActivity.class.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(MallActivity.class, it).setup().get();
	}

	private static Intent clickOpens(Activity a, int id, Class<?> screen) {
		click(a, id);
		Intent it = nextStarted(a);
		assertEquals(screen.getName(), it.getComponent().getClassName());
		return it;
	}

	private static int indexOf(ListView lv, String name) {
		// A missing adapter counts as an empty list, giving -1.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			// Items are compared with name.equals, so only items equal to the String match.
			if (name.equals(lv.getAdapter().getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	private static void pick(ListView lv, String name) throws Exception {
		waitFor(() -> indexOf(lv, name) >= 0);
		// Clicked with id 0; the pickers in these tests go by position.
		lv.performItemClick(null, indexOf(lv, name), 0);
	}

	/** The latest popup menu stands in the middle of the screen's width. */
	static void assertPopupCentred(Activity a) throws Exception {
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The popup's width is known only after layout, so the wait comes before reading it.
		waitFor(() -> menu.getWidth() > 0);
		int x = ((WindowManager.LayoutParams) menu.getRootView().getLayoutParams()).x;
		// The window's x offset must equal half the leftover width: on a 480-pixel display a
		// 200-pixel menu sits at x = (480 − 200) / 2 = 140.
		assertEquals((a.getWindowManager().getDefaultDisplay().getWidth() - menu.getWidth()) / 2, x);
	}

	@Test
	public void mallShowsMemberBalanceAndOpensItsRows() throws Exception {
		loginAs("test", "123456", "888888");
		MallActivity mall = openMall();
		assertEquals("test", text(mall, R.id.username));
		waitFor(() -> text(mall, R.id.money).equals("￥1000.00"));

		// The three arrays pair up by index: each row opens OrderAll with its type code and title.
		int[] tabs = { R.id.relativeLayout2, R.id.linearLayout1, R.id.linearLayout2, R.id.linearLayout3, R.id.linearLayout4 };
		String[] types = { "0", "1", "2", "3", "8" };
		String[] titles = { "全部订单", "待付款订单", "待发货订单", "待收货订单", "待评价订单" };
		for (int i = 0; i < tabs.length; i++) {
			Intent it = clickOpens(mall, tabs[i], OrderAll.class);
			assertEquals(types[i], it.getStringExtra("type"));
			assertEquals(titles[i], it.getStringExtra("title"));
		}
		clickOpens(mall, R.id.relativeLayout3, Collect.class);
		clickOpens(mall, R.id.relativeLayout4, DeliveryAddress.class);
		clickOpens(mall, R.id.relativeLayout5, SafeManager.class);
		clickOpens(mall, R.id.set, Setting.class);
		clickOpens(mall, R.id.relativeLayout6, EditAccount.class);
		Intent wallet = clickOpens(mall, R.id.My_wallet, WithDrawl.class);
		// The wallet screen built from the row's Intent shows 个人中心 as its title.
		assertEquals("个人中心", text(Robolectric.buildActivity(WithDrawl.class, wallet).setup().get(), R.id.title));

		// The personal centre's own bottom bar: home, shops, cart.
		clickOpens(mall, R.id.imagebutton1, MainActivity.class);
		clickOpens(mall, R.id.imagebutton2, EntityshopActivity.class);
		clickOpens(mall, R.id.imagebutton3, CartActivity2.class);
	}

	@Test
	public void settingKeepsNoImageModeAndOpensAbout() throws Exception {
		loginAs("test", "123456", "888888");
		Setting setting = Robolectric.buildActivity(Setting.class, clickOpens(openMall(), R.id.set, Setting.class)).setup().get();
		CheckBox check = (CheckBox) setting.findViewById(R.id.check);
		assertTrue(!check.isChecked());
		check.performClick();
		// Checking the box stores isdown_img in the default shared preferences at once, and a
		// fresh Setting reads it back as checked.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("isdown_img", false));
		Setting again = Robolectric.buildActivity(Setting.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.check)).isChecked());

		// 清除缓存 empties the picture caches: ImageLoader's and the cart's image.db
		Bitmap img = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		// Fills three caches with the same bitmap: the app's image table, ImageLoader's memory
		// cache under a key with a size suffix, and its disk cache.
		ImplementDao dao = new ImplementDao(RuntimeEnvironment.getApplication());
		dao.imgInsert("proimage", "/img/P001.png", img);
		ImageLoader.getInstance().getMemoryCache().put("/img/P001.png_8x8", img);
		ImageLoader.getInstance().getDiskCache().save("/img/P001.png", img);
		click(setting, R.id.clear);
		assertEquals("清除缓存成功", lastToast());
		// After 清除缓存, none of the three still holds the picture.
		assertNull(dao.imgQuery("proimage", "/img/P001.png"));
		assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());
		assertFalse(ImageLoader.getInstance().getDiskCache().get("/img/P001.png").exists());

		Intent about = clickOpens(setting, R.id.about, AboutActivity.class);
		Robolectric.buildActivity(AboutActivity.class, about).setup().get();

		// the popup menu, centred below the title row, leads a logged-in member back to the personal centre
		click(setting, R.id.more);
		assertPopupCentred(setting);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.menu2).performClick();
		assertEquals(MallActivity.class.getName(), nextStarted(setting).getComponent().getClassName());
	}

	@Test
	public void editAccountTakesProvinceThenItsCity() throws Exception {
		loginAs("test", "123456", "888888");
		EditAccount edit = Robolectric.buildActivity(EditAccount.class,
				clickOpens(openMall(), R.id.relativeLayout6, EditAccount.class)).setup().get();
		// The city row refuses until a province is chosen.
		click(edit, R.id.relativalayout2);
		assertEquals("请先选择省份", lastToast());

		Intent toProvince = clickOpens(edit, R.id.relativalayout1, DeliveryProvince.class);
		// With tag "1" the province picker finishes with the chosen province instead of going on
		// to cities, as the untagged picker below does.
		assertEquals("1", toProvince.getStringExtra("tag"));
		DeliveryProvince province = Robolectric.buildActivity(DeliveryProvince.class, toProvince).setup().get();
		pick((ListView) province.findViewById(R.id.listview), "广东省");
		assertEquals(1, shadowOf(province).getResultCode());
		assertEquals("440", shadowOf(province).getResultIntent().getStringExtra("id"));
		// The picker's own result Intent is handed back, so EditAccount reads the id 440 it
		// carries.
		shadowOf(edit).receiveResult(toProvince, 1, shadowOf(province).getResultIntent());
		assertEquals("广东省", text(edit, R.id.textView1));

		Intent toCity = clickOpens(edit, R.id.relativalayout2, DeliveryCity.class);
		// The city picker is started with the chosen province's id.
		assertEquals("440", toCity.getStringExtra("id"));
		DeliveryCity city = Robolectric.buildActivity(DeliveryCity.class, toCity).setup().get();
		pick((ListView) city.findViewById(R.id.listview), "深圳市");
		assertEquals(2, shadowOf(city).getResultCode());
		shadowOf(edit).receiveResult(toCity, 2, shadowOf(city).getResultIntent());
		assertEquals("深圳市", text(edit, R.id.textView2));		// a province chosen again: its city is to be chosen anew
		shadowOf(edit).receiveResult(toProvince, 1, shadowOf(province).getResultIntent());
		assertEquals("城市", text(edit, R.id.textView2));
	}

	@Test
	public void provinceWithoutTagGoesOnToDistrict() throws Exception {
		// DeliveryUpdate's region row starts it without extras
		Intent it = new Intent(RuntimeEnvironment.getApplication(), DeliveryProvince.class);
		// With no tag, one picker walks province, city and district, retitling itself at each
		// level.
		DeliveryProvince p = Robolectric.buildActivity(DeliveryProvince.class, it).setup().get();
		ListView lv = (ListView) p.findViewById(R.id.listview);
		assertEquals("选择省份", text(p, R.id.title));
		pick(lv, "广东省");
		assertEquals("选择城市", text(p, R.id.title));
		pick(lv, "深圳市");
		assertEquals("选择区县", text(p, R.id.title));
		pick(lv, "南山区");
		assertTrue(p.isFinishing());
		assertEquals(1, shadowOf(p).getResultCode());
		// The result carries the district's id and the three names joined by commas.
		assertEquals("440001001", shadowOf(p).getResultIntent().getStringExtra("id"));
		assertEquals("广东省,深圳市,南山区", shadowOf(p).getResultIntent().getStringExtra("name"));
	}
}
