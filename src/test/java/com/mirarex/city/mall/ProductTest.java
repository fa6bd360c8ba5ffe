/*
 * Walks the product screens the way a user reaches them, from the home screen's search box or its
 * flash-sale and group-buy entries, and checks what they show, which Intents they send onward and
 * what rows end up in the test server's tables. The helpers build on one another: open sets an
 * activity up, product and searched both return a ProductDetails whose name has loaded, row and t
 * read list items through the adapter, and started or cartCount check where a step led. Plain,
 * flash-sale and group-buy purchases differ in the OrderType they pass to ConfirmOrder, and the
 * last test repeats the list screens inside offline blocks.
 */
package com.mirarex.city.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mirarex.city.mall.expandlistview.ChildView;

/** The product page, its description and related goods, flash sale and group buy. */
public class ProductTest extends ServerTestBase {

	/**
	 * setup takes the activity through create, start and resume, so its views exist before the
	 * caller looks them up.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Row i of a list as its adapter draws it. */
	static View row(ListView lv, int i) {
		// Passing null as the recycled view makes the adapter build a new row, so this reads the
		// adapter's current data whether or not the ListView has laid out its children.
		return lv.getAdapter().getView(i, null, lv);
	}

	static String t(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static ProductDetails product(String guid) throws Exception {
		Robolectric.buildActivity(MainActivity.class).setup(); // the app's start
		Intent it = new Intent().putExtra("guid", guid);
		ProductDetails p = open(ProductDetails.class, it);
		// An empty product name means the details have not arrived yet, so waiting for text is how
		// callers know the page has loaded.
		waitFor(() -> text(p, R.id.productname).length() > 0);
		return p;
	}

	private static Intent started(Activity a, Class<?> screen) throws Exception {
		Intent[] it = new Intent[1];
		// Like PaymentTest.startedNext, but it also asserts which screen the Intent opens, so a
		// wrong screen fails here rather than later.
		waitFor(() -> (it[0] = nextStarted(a)) != null);
		assertEquals(screen.getName(), it[0].getComponent().getClassName());
		return it[0];
	}

	private static int cartCount(String member, String guid) {
		int n = 0;
		// Sums BuyNumber over every matching cart row, so two rows for the same member and product
		// count together; no match gives 0.
		for (JsonElement e : server.table("carts")) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("MemLoginID").getAsString().equals(member) && c.get("ProductGuid").getAsString().equals(guid)) {
				n += c.get("BuyNumber").getAsInt();
			}
		}
		return n;
	}

	/** A product found through the home screen's search box, as a new user finds it. */
	private static ProductDetails searched(String text) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.search);
		SearchActivity search = open(SearchActivity.class, nextStarted(main));
		((TextView) search.findViewById(R.id.input)).setText(text);
		click(search, R.id.ll_search);
		SearchResult1 result = open(SearchResult1.class, nextStarted(search));
		ListView lv = (ListView) result.findViewById(R.id.listview);
		// The search must return exactly one hit, which is then clicked with its own row view as
		// the clicked item.
		waitFor(() -> lv.getAdapter().getCount() == 1);
		lv.performItemClick(row(lv, 0), 0, 0);
		ProductDetails p = open(ProductDetails.class, nextStarted(result));
		waitFor(() -> text(p, R.id.productname).length() > 0);
		return p;
	}

	/** Quantity 2 (minus stops at 1) and one value of each spec, as the buyer sets them. */
	private static void twoOf(ProductDetails p, String colour, String size) {
		// Minus at quantity 1 stays at 1, so pressing it first pins the starting value; plus then
		// makes it 2.
		click(p, R.id.dialog_jian);
		assertEquals("1", text(p, R.id.dialog_edit));
		click(p, R.id.dialog_jia);
		// grid1 takes the colour and grid2 the size: twoOf(p, "黑色", "L") clicks the button reading
		// 黑色 in grid1 and the one reading L in grid2, and a value with no button clicks nothing.
		for (int grid : new int[] {R.id.grid1, R.id.grid2}) {
			RadioGroup g = (RadioGroup) p.findViewById(grid);
			for (int i = 0; i < g.getChildCount(); i++) {
				RadioButton b = (RadioButton) g.getChildAt(i);
				if (b.getText().toString().equals(grid == R.id.grid1 ? colour : size)) b.performClick();
			}
		}
	}

	static Bitmap picture(Activity a, int id) {
		Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
		// A drawable that is not a BitmapDrawable, or no drawable at all, gives null, since
		// instanceof is false for null.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Test
	public void productPageShowsProductAndAddsToCart() throws Exception {
		loginAs("wangwu", "abc123", "123123");
		ProductDetails p = searched("T恤");
		assertEquals("纯棉T恤", text(p, R.id.productname));
		assertEquals("￥59.00", text(p, R.id.newprice));
		assertEquals("￥99.00", text(p, R.id.oldprice));
		assertEquals("库存：100", text(p, R.id.new_textview1));
		assertEquals("潮流服饰旗舰店", text(p, R.id.store_name));
		waitFor(() -> picture(p, R.id.imageView1).getWidth() == 96); // the server's picture, not the placeholder
		assertEquals("颜色", text(p, R.id.name1));
		assertEquals("尺码", text(p, R.id.name2));
		// Only two spec names are shown, so the third label stays hidden.
		assertEquals(View.GONE, p.findViewById(R.id.name3).getVisibility());

		twoOf(p, "黑色", "L");
		click(p, R.id.add);
		waitFor(() -> "加入购物车成功".equals(lastToast()));
		// The quantity of 2 set by twoOf ends up as BuyNumber 2 in the carts table.
		assertEquals(2, cartCount("wangwu", "P001"));
		CartActivity2 cart = CartTest.openCart("wangwu");
		ChildView line = (ChildView) CartTest.row(cart, 1);
		// In the cart the spec values are joined by a space, while the buy-now Intent below joins
		// them with a semicolon.
		assertEquals("颜色:黑色 尺码:L", line.getS_N().getText().toString());
		assertEquals("2", line.getNumber().getText().toString());
	}

	@Test
	public void buyTwoWithASpecReachesConfirmOrderAndTheOrder() throws Exception {
		loginAs("test", "123456", "888888");
		ProductDetails p = searched("T恤");
		waitFor(() -> picture(p, R.id.imageView1).getWidth() == 96);
		twoOf(p, "白色", "XL");
		click(p, R.id.buy);
		Intent it = started(p, ConfirmOrder.class);
		// OrderType is 0 for a plain purchase, against 2 for the flash sale and 1 for the group
		// buy in the tests below.
		assertEquals("0", it.getStringExtra("OrderType"));
		assertEquals("P001", it.getStringExtra("guid"));
		assertEquals("纯棉T恤", it.getStringExtra("name"));
		assertEquals("59.00", it.getStringExtra("price"));
		assertEquals("潮流服饰旗舰店", it.getStringExtra("shopname"));
		assertEquals("2", it.getStringExtra("num"));
		assertEquals("颜色:白色;尺码:XL", it.getStringExtra("specname"));

		ConfirmOrder co = open(ConfirmOrder.class, it);
		// Two at 59.00 come to 118.00, so the total should start with ￥1; the wait checks only
		// that prefix, together with textView1.
		waitFor(() -> text(co, R.id.textView1).equals("张三") && text(co, R.id.total).startsWith("￥1"));
		assertEquals("2", text(co, R.id.textView6));
		assertEquals("颜色:白色;尺码:XL", text(co, R.id.textView7));
		assertEquals(96, picture(co, R.id.imageView2).getWidth());
		click(co, R.id.commit);
		// The next Intent's OrderNumber extra names the order just placed, which
		// CheckoutTest.order then looks up to read its first product line.
		JsonObject line = CheckoutTest.order(PaymentTest.startedNext(co).getStringExtra("OrderNumber"))
				.getAsJsonArray("ProductList").get(0).getAsJsonObject();
		assertEquals(2, line.get("BuyNumber").getAsInt());
		assertEquals("颜色:白色;尺码:XL", line.get("SpecificationName").getAsString());
		assertEquals(1, cartCount("test", "P001")); // buying now leaves the cart as it was
	}

	@Test
	public void collectAddsToFavouritesOnce() throws Exception {
		loginAs("wangwu", "abc123", "123123");
		ProductDetails p = product("P006");
		click(p, R.id.collect);
		waitFor(() -> "收藏成功".equals(lastToast()));
		assertEquals("已收藏", text(p, R.id.collect_textview));
		// Counts the favourite rows for wangwu and P006; exactly one must exist after the first
		// collect.
		int n = 0;
		for (JsonElement e : server.table("productcollect")) {
			JsonObject f = e.getAsJsonObject();
			n += f.get("MemLoginID").getAsString().equals("wangwu") && f.get("ProductGuid").getAsString().equals("P006") ? 1 : 0;
		}
		assertEquals(1, n);

		// On a freshly opened page for the same product, pressing collect again reports it as
		// already collected.
		p = product("P006");
		click(p, R.id.collect);
		waitFor(() -> "已收藏".equals(lastToast()));
	}

	@Test
	public void memberActionsNeedLoginAndStock() throws Exception {
		ProductDetails p = product("P001");
		// With no one logged in, each of add, buy and collect sends the user to UserLogin.
		for (int id : new int[] {R.id.add, R.id.buy, R.id.collect}) {
			click(p, id);
			assertEquals(UserLogin.class.getName(), nextStarted(p).getComponent().getClassName());
		}

		loginAs("wangwu", "abc123", "123123");
		ProductDetails none = product("P003");
		assertEquals("库存：0", text(none, R.id.new_textview1));
		click(none, R.id.add);
		waitFor(() -> "库存不足".equals(lastToast()));
		assertEquals(0, cartCount("wangwu", "P003"));
		// Exactly one toast so far; because buy repeats the same text, the count reaching 2 is
		// what tells its toast apart from the first.
		assertEquals(1, ShadowToast.shownToastCount());
		click(none, R.id.buy);
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("库存不足", lastToast());
		// Out of stock, buy opens no next screen.
		assertNull(nextStarted(none));
	}

	@Test
	public void descriptionShowsIntroduce() throws Exception {
		ProductDetails p = product("P001");
		click(p, R.id.productinfo);
		Intent it = started(p, ProductInfo2.class);
		assertTrue(it.getStringExtra("Introduce").contains("100%纯棉"));
		ProductInfo2 info = open(ProductInfo2.class, it);
		assertEquals("本单详细", text(info, R.id.title));
		WebView wv = (WebView) info.findViewById(R.id.webview);
		// the page is HTML as given, not URL-encoded data where a % or # breaks it
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.contains("100%纯棉"));
		assertEquals(View.GONE, info.findViewById(R.id.nocontent).getVisibility());

		// An empty Introduce shows the nocontent view instead.
		info = open(ProductInfo2.class, new Intent().putExtra("Introduce", ""));
		assertEquals(View.VISIBLE, info.findViewById(R.id.nocontent).getVisibility());
	}

	@Test
	public void relatedGoodsListAndOpenProduct() throws Exception {
		ProductDetails p = product("P001");
		click(p, R.id.moreinfo);
		Intent it = started(p, NewGoodsMoreActivity.class);
		assertEquals("P001", it.getStringExtra("guid"));
		// The related list is requested with both the product guid and its shop id.
		assertEquals("shop001", it.getStringExtra("shopid"));
		NewGoodsMoreActivity more = open(NewGoodsMoreActivity.class, it);
		ListView lv = (ListView) more.findViewById(R.id.listview);
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("修身牛仔裤", t(row(lv, 0), R.id.textView1));
		assertEquals("￥129.00", t(row(lv, 0), R.id.textView2));
		// The second related product opens its own details page, passing its guid, P003.
		lv.performItemClick(null, 1, 1);
		assertEquals("P003", started(more, ProductDetails.class).getStringExtra("guid"));
	}

	@Test
	public void flashSaleFromHomeOpensFlashPriceProduct() throws Exception {
		loginAs("wangwu", "abc123", "123123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.panic_shop);
		PanicResult list = open(PanicResult.class, started(main, PanicResult.class));
		assertEquals("抢购列表", text(list, R.id.title));
		ListView lv = (ListView) list.findViewById(R.id.listview);
		waitFor(() -> lv.getAdapter().getCount() == 3);
		View first = row(lv, 0);
		assertEquals("10000毫安充电宝", t(first, R.id.textView1));
		assertEquals("￥59.00", t(first, R.id.textView2));
		// textView2 carries the flash price and textView22 the former price.
		assertEquals("￥89.00", t(first, R.id.textView22));
		lv.performItemClick(first, 0, 0);

		PanicProductDetails p = open(PanicProductDetails.class, started(list, PanicProductDetails.class));
		waitFor(() -> text(p, R.id.productname).length() > 0);
		assertEquals("抢购详情", text(p, R.id.title));
		assertEquals("￥59.00", text(p, R.id.newprice));
		click(p, R.id.buy);
		Intent it = started(p, ConfirmOrder.class);
		// 2 marks a flash-sale order, and the price passed on is the flash price.
		assertEquals("2", it.getStringExtra("OrderType"));
		assertEquals("59.00", it.getStringExtra("price"));
	}

	@Test
	public void groupBuyFromHomeSortsFiltersAndOpensGroupPriceProduct() throws Exception {
		loginAs("wangwu", "abc123", "123123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.group_shop);
		GroupResult list = open(GroupResult.class, started(main, GroupResult.class));
		ListView lv = (ListView) list.findViewById(R.id.listview);
		waitFor(() -> lv.getAdapter().getCount() == 3);
		// Clicking linearLayout2 reorders the list so that 蓝牙耳机 at 159.00 comes first and a 19.90
		// item comes last.
		click(list, R.id.linearLayout2);
		waitFor(() -> "蓝牙耳机".equals(t(row(lv, 0), R.id.textView1)));
		assertEquals("￥159.00", t(row(lv, 0), R.id.textView2));
		assertEquals("￥19.90", t(row(lv, 2), R.id.textView2));
		assertEquals("0", t(row(lv, 2), R.id.textView3));

		click(list, R.id.linearLayout4);
		// linearLayout4 opens the category list; row 1, 数码, filters the group buys down to a
		// single item.
		ListView cats = (ListView) list.findViewById(R.id.listviewselect);
		waitFor(() -> cats.getAdapter().getCount() == 3);
		assertEquals("数码", t(row(cats, 1), R.id.textview));
		cats.performItemClick(null, 1, 1);
		laidOutBeforeNotice(lv);
		waitFor(() -> lv.getAdapter().getCount() == 1);
		assertEquals("蓝牙耳机", t(row(lv, 0), R.id.textView1));
		lv.performItemClick(null, 0, 0);

		GroupProductDetails p = open(GroupProductDetails.class, started(list, GroupProductDetails.class));
		waitFor(() -> text(p, R.id.productname).length() > 0);
		assertEquals("团购详情", text(p, R.id.title));
		assertEquals("￥159.00", text(p, R.id.newprice));
		click(p, R.id.buy);
		Intent it = started(p, ConfirmOrder.class);
		// 1 marks a group-buy order, and the price passed on is the group price.
		assertEquals("1", it.getStringExtra("OrderType"));
		assertEquals("159.00", it.getStringExtra("price"));
	}

	@Test
	public void flashSaleAndGroupBuyOffline() throws Exception {
		// Inside the offline block the flash-sale screen ends on its nocontent view instead of a
		// list.
		offline(() -> {
			PanicResult flash = open(PanicResult.class, new Intent().putExtra("MemLoginID", "").putExtra("ProductCategoryCode", ""));
			waitFor(() -> flash.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
			return null;
		});
		// The group list loads while online first, so only the category request made below meets
		// the offline server.
		GroupResult group = open(GroupResult.class, new Intent().putExtra("searchstr", ""));
		ListView lv = (ListView) group.findViewById(R.id.listview);
		waitFor(() -> lv.getAdapter().getCount() == 3);
		offline(() -> {
			click(group, R.id.linearLayout4);
			// When the category request fails, the nocontent view is shown.
			waitFor(() -> group.findViewById(R.id.nocontent).getVisibility() == View.VISIBLE);
			return null;
		});
	}
}
