// Stand-in for the shop backend: the app talks to it in tests and through the README's start command.
package stubserver;

import static stubserver.ShopServer.d;
import static stubserver.ShopServer.flag;
import static stubserver.ShopServer.i;
import static stubserver.ShopServer.obj;
import static stubserver.ShopServer.ret;
import static stubserver.ShopServer.s;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Shops, products, categories, group-buy and flash-sale lists, favourites.
 * /api/shops sort tab OderStatus: 1 rating (HaoPingLV), 2 sales (sum of SaleNumber), 3 popularity
 * (favourites plus visits); IsASC=false sorts high to low. product1/type: 1 new, 2 hot, 3 special
 * offer, 4 recommended; an empty shopid means every shop (the home page's sections).
 */
final class Catalog {
	private final ShopServer s;

	Catalog(ShopServer s) { this.s = s; }

	void register() {
		s.route("/api/shopsinfo/*", r -> {
			JsonObject shop = s.shop(r.seg(2));
			return shop == null ? obj("return", "404", "Shop", null) : obj("return", "200", "Shop", shopInfo(shop));
		});
		s.route("/api/shopcollect/check", r -> ret(shopFav(s.member(r.p("memLoginID")), r.p("shopid")) != null ? "true" : "false"));
		s.route("/api/shopcollect/add", r -> {
			JsonObject m = s.member(r.p("memLoginID"));
			JsonObject shop = s.row("shops", "ShopID", r.p("shopid").trim());
			if (m == null) return ret("401");
			if (shop == null) return ret("404");
			if (s(shop, "MemLoginID").equalsIgnoreCase(s(m, "MemLoginID"))) return ret("403");
			if (shopFav(m, s(shop, "ShopID")) != null) return ret("409");
			s.t("shopcollect").add(obj("Guid", ShopServer.guid(), "MemLoginID", s(m, "MemLoginID"), "ShopID", s(shop, "ShopID"),
					"CreateTime", ShopServer.now()));
			return ret("200");
		});
		s.route("/api/shopcollect/delete", r -> ret(remove("shopcollect", r.p("Guid"), s.member(r.p("MemLoginID"))) ? "200" : "404"));
		s.route("/api/shopcollectlist", r -> {
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject f : mine("shopcollect", s.member(r.p("MemLoginID")))) {
				JsonObject shop = s.shop(s(f, "ShopID"));
				if (shop != null) list.add(obj("Guid", s(f, "Guid"), "ShopID", s(shop, "ShopID"), "ShopName", s(shop, "ShopName"),
							"MemLoginID2", s(shop, "MemLoginID"), "CollectCount", count("shopcollect", "ShopID", s(shop, "ShopID")),
							"Banner", s(shop, "Banner")));
			}
			return ShopServer.page(list, r.pInt("pageIndex", 1), r.pInt("pageCount", 10));
		});
		s.route("/api/collectlist", r -> {
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject f : mine("productcollect", s.member(r.p("MemLoginID")))) {
				JsonObject p = s.product(s(f, "ProductGuid"));
				if (p != null) list.add(obj("Guid", s(f, "Guid"), "ProductGuid", s(p, "Guid"), "Name", s(p, "Name"),
							"ShopPrice", ShopServer.money(d(p, "ShopPrice")), "SmallImage", s(p, "SmallImage")));
			}
			return ShopServer.page(list, r.pInt("pageIndex", 1), r.pInt("pageCount", 10));
		});
		s.route("/api/mycollect/delete", r -> ret(remove("productcollect", r.p("Guid"), s.member(r.p("MemLoginID"))) ? "200" : "404"));
		s.route("/api/mycollect/add", r -> {
			JsonObject m = s.member(r.p("MemLoginID"));
			JsonObject p = s.product(r.p("ProductGuid").trim());
			if (m == null) return ret("401");
			if (p == null) return ret("404");
			if (productFav(m, s(p, "Guid")) != null) return ret("409");
			s.t("productcollect").add(obj("Guid", ShopServer.guid(), "MemLoginID", s(m, "MemLoginID"), "ProductGuid", s(p, "Guid"),
					"CreateTime", ShopServer.now()));
			return ret("200");
		});
		s.route("/api/shopgglistnew/**", r -> {
			String id = r.seg(2);
			JsonObject shop = s.shop(id);
			JsonArray ads = shop != null && shop.has("Ads") ? shop.getAsJsonArray("Ads") : new JsonArray();
			int max = r.seg(3).isEmpty() ? 5 : Math.max(0, (int) d(obj("n", r.seg(3)), "n"));
			JsonArray list = new JsonArray();
			for (JsonElement e : ads)
				if (list.size() < max)
					list.add(obj("Value", e.isJsonObject() ? s(e.getAsJsonObject(), "Value") : e.getAsString()));
			return obj("ImageList", list);
		});
		s.route("/api/shopclickcount/updatecount", r -> {
			JsonObject shop = null;
			for (JsonElement e : s.t("shops"))
				if (s(e.getAsJsonObject(), "MemLoginID").equalsIgnoreCase(r.p("memloginid").trim())) shop = e.getAsJsonObject();
			if (shop == null) return ret("404");
			shop.addProperty("ClickCount", i(shop, "ClickCount") + 1);
			return ret("200");
		});
		s.route("/api/product/list/*", r -> {
			String cat = r.seg(3).trim();
			String name = r.p("name").trim().toLowerCase(Locale.ROOT);
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject p : products(r.p("shopid"))) {
				boolean inCat = cat.isEmpty() || cat.equals("-1") || cat.equals("0") || s(p, "CategoryCode").startsWith(cat);
				if (inCat && (name.isEmpty() || s(p, "Name").toLowerCase(Locale.ROOT).contains(name))) list.add(productRow(p));
			}
			sort(list, r.p("sorts"), r.p("isASC"));
			return ShopServer.page(list, r.pInt("pageIndex", 1), r.pInt("pageCount", 20));
		});
		s.route("/api/product1/type", r -> {
			String flag = new String[] {"", "IsNew", "IsHot", "IsSpecial", "IsRecommend"}[Math.max(0, Math.min(4, r.pInt("type", 0)))];
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject p : products(r.p("shopid"))) if (flag.isEmpty() || flag(p, flag)) list.add(productRow(p));
			sort(list, r.p("sorts"), r.p("isASC"));
			return ShopServer.page(list, r.pInt("pageIndex", 1), r.pInt("pageCount", 6));
		});
		s.route("/api/product/*", r -> {
			JsonObject p = s.product(r.seg(2).trim());
			return p == null ? ret("404") : obj("return", "200", "Product", productDetail(p));
		});
		s.route("/api/shops", r -> {
			String key = r.p("keyKeyword").replace(" ", "").toLowerCase(Locale.ROOT);
			List<JsonObject> list = new ArrayList<>();
			for (JsonElement e : s.t("shops")) {
				JsonObject shop = e.getAsJsonObject();
				String text = (s(shop, "ShopName") + s(shop, "Name") + s(shop, "AddressValue") + s(shop, "MainGoods")).toLowerCase(Locale.ROOT);
				if (text.contains(key) && inCity(shop, r.p("CityDomainName"))) {
					JsonObject info = shopInfo(shop);
					list.add(obj("ShopID", s(shop, "ShopID"), "MemLoginID", s(shop, "MemLoginID"), "ShopName", s(shop, "ShopName"),
							"Name", s(shop, "Name"), "AddressValue", s(shop, "AddressValue"), "Address", s(shop, "Address"),
							"Banner", s(shop, "Banner"), "Pic", s(shop, "Pic"), "Phone", s(shop, "Phone"),
							"Longitude", s(shop, "Longitude"), "Latitude", s(shop, "Latitude"), "HaoPingLV", d(info, "HaoPingLV"),
							"SaleNumber", i(info, "SaleNumber"), "Popularity", i(info, "CollectCount") + i(shop, "ClickCount")));
				}
			}
			String by = new String[] {"HaoPingLV", "HaoPingLV", "SaleNumber", "Popularity"}[Math.max(0, Math.min(3, r.pInt("OderStatus", 1)))];
			sort(list, by, r.p("IsASC"));
			return ShopServer.page(list, r.pInt("pageIndex", 1), r.pInt("pageCount", 100));
		});
		s.route("/api/groupproductlist", r -> {
			String key = r.p("ShopName").trim();
			boolean isCat = s.row("categories", "Code", key) != null;
			List<JsonObject> list = new ArrayList<>();
			for (JsonElement e : s.t("groupbuy")) {
				JsonObject g = e.getAsJsonObject();
				JsonObject p = s.product(s(g, "ProductGuid"));
				JsonObject shop = p == null ? null : s.shop(s(p, "ShopID"));
				if (p == null || active(s, "groupbuy", s(p, "Guid")) != g || !inCity(shop, r.p("CityDomainName"))) continue;
				String text = (s(p, "Name") + s(g, "Aname") + s(shop, "ShopName")).toLowerCase(Locale.ROOT);
				if (isCat ? s(p, "CategoryCode").startsWith(key) : text.contains(key.toLowerCase(Locale.ROOT)))
					list.add(obj("Guid", s(g, "Guid"), "ProductGuId", s(p, "Guid"), "Name", s(p, "Name"), "ShopPrice", d(p, "ShopPrice"),
							"MarketPrice", d(p, "MarketPrice"), "GroupPrice", d(g, "GroupPrice"),
							"GroupCount", g.get("GroupCount") == null || g.get("GroupCount").isJsonNull() ? null : i(g, "GroupCount"),
							"GroupImg", s(p, "OriginalImage"), "Aname", s(g, "Aname"), "ShopID", s(shop, "ShopID"),
							"ShopName", s(shop, "ShopName"), "StartTime", s(g, "StartTime"), "EndTime", s(g, "EndTime"),
							"CreateTime", s(g, "CreateTime"), "RepertoryCount", i(p, "RepertoryCount")));
			}
			String by = r.p("sorts").equalsIgnoreCase("GroupPrice") ? "GroupPrice"
					: r.p("sorts").equalsIgnoreCase("CreateTime") ? "CreateTime" : "GroupCount";
			sort(list, by, r.p("isASC"));
			return ShopServer.page(list, r.pInt("pageIndex", 1), r.pInt("pageSize", 500));
		});
		s.route("/api/productcatagory/*", r -> {
			JsonArray list = new JsonArray();
			for (JsonElement e : s.t("categories")) if (s(e.getAsJsonObject(), "ParentCode").equals(r.seg(2).trim())) list.add(e);
			return obj("productcatagory", list);
		});
		s.route("/api/flashsaleproductlist", r -> {
			String owner = r.p("MemLoginID").trim();
			boolean byShop = !owner.isEmpty() && s.shop(owner) != null;
			List<JsonObject> list = new ArrayList<>();
			for (JsonElement e : s.t("flashsale")) {
				JsonObject f = e.getAsJsonObject();
				JsonObject p = s.product(s(f, "ProductGuid"));
				JsonObject shop = p == null ? null : s.shop(s(p, "ShopID"));
				if (p == null || active(s, "flashsale", s(p, "Guid")) != f || !inCity(shop, r.p("CityDomainName"))
						|| (byShop && shop != s.shop(owner)) || !s(p, "CategoryCode").startsWith(r.p("ProductCategoryCode").trim())) {
					continue;
				}
				list.add(obj("Guid", s(p, "Guid"), "FlashGuid", s(f, "Guid"), "Name", s(p, "Name"), "MarketPrice", d(p, "ShopPrice"),
						"ShopPrice", d(f, "FlashPrice"), "RepertoryCount", String.valueOf(i(p, "RepertoryCount")),
						"Instruction", s(p, "Introduce").replace("{BASE}", r.base), "OriginalImage", s(p, "OriginalImage"),
						"ShopID", s(shop, "ShopID"), "ShopName", s(shop, "ShopName"), "StartTime", s(f, "StartTime"),
						"EndTime", s(f, "EndTime")));
			}
			return ShopServer.json(ShopServer.page(list, r.pInt("pageIndex", 1), r.pInt("pageSize", 500)));
		});
		s.route("/api/shop/showloveproduct.ashx", r -> {
			JsonObject self = s.product(r.p("guid").trim());
			String shopId = r.p("shopid").trim().isEmpty() ? s(self, "ShopID") : r.p("shopid").trim();
			JsonArray out = new JsonArray();
			for (int pass = 0; pass < 2 && out.size() == 0; pass++) {
				for (JsonElement e : s.t("products")) {
					JsonObject p = e.getAsJsonObject();
					boolean near = pass == 0 ? s.shop(shopId) != null && s.shop(shopId) == s.shop(s(p, "ShopID"))
							: self != null && s(p, "CategoryCode").regionMatches(0, s(self, "CategoryCode"), 0, 3);
					if (near && p != self) out.add(obj("guid", s(p, "Guid"), "name", s(p, "Name"), "shopprice", d(p, "ShopPrice"),
								"marketprice", d(p, "MarketPrice"), "originalimage", s(p, "OriginalImage")));
				}
			}
			return ShopServer.json(out);
		});
	}

	/** The Shop object of shopsinfo, ratings worked out from the reviews recorded so far. */
	private JsonObject shopInfo(JsonObject shop) {
		int n = i(shop, "RateCount");
		double good = n == 0 ? 100 : 100.0 * i(shop, "RateGood") / n;
		int sales = 0;
		int count = 0;
		for (JsonObject p : products(s(shop, "ShopID"))) {
			sales += i(p, "SaleNumber");
			count++;
		}
		return obj("ShopID", s(shop, "ShopID"), "MemLoginID", s(shop, "MemLoginID"), "ShopName", s(shop, "ShopName"),
				"Name", s(shop, "Name"), "HaoPingLV", ShopServer.round2(good),
				"ShopCharacter", avg(shop, "SumCharacter"), "CharacterBL", d(shop, "CharacterBL"),
				"ShopAttitude", avg(shop, "SumAttitude"), "AttitudeBL", d(shop, "AttitudeBL"),
				"ShopSpeed", avg(shop, "SumSpeed"), "SpeedBL", d(shop, "SpeedBL"),
				"Address", s(shop, "Address"), "AddressValue", s(shop, "AddressValue"), "Phone", s(shop, "Phone"),
				"Tel", s(shop, "Tel"), "Longitude", s(shop, "Longitude"), "Latitude", s(shop, "Latitude"),
				"Banner", s(shop, "Banner"), "Pic", s(shop, "Pic"), "ClickCount", i(shop, "ClickCount"),
				"CollectCount", count("shopcollect", "ShopID", s(shop, "ShopID")), "SaleNumber", sales, "ProductCount", count);
	}

	private static String avg(JsonObject shop, String sum) {
		int n = i(shop, "RateCount");
		return String.format(Locale.ROOT, "%.1f", n == 0 ? 5.0 : d(shop, sum) / n);
	}

	/** The products of a shop (by ShopID or keeper id), or of every shop when shopid is empty. */
	private List<JsonObject> products(String shopid) {
		JsonObject shop = shopid.trim().isEmpty() ? null : s.shop(shopid.trim());
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : s.t("products"))
			if (shopid.trim().isEmpty() || (shop != null && s(e.getAsJsonObject(), "ShopID").equals(s(shop, "ShopID"))))
				out.add(e.getAsJsonObject());
		return out;
	}

	private JsonObject productRow(JsonObject p) {
		JsonObject shop = s.shop(s(p, "ShopID"));
		return obj("Guid", s(p, "Guid"), "Name", s(p, "Name"), "ShopID", s(p, "ShopID"), "ShopName", s(shop, "ShopName"),
				"MemLoginID", s(shop, "MemLoginID"), "MarketPrice", d(p, "MarketPrice"), "ShopPrice", d(p, "ShopPrice"),
				"RepertoryCount", i(p, "RepertoryCount"), "SaleNumber", i(p, "SaleNumber"), "OriginalImage", s(p, "OriginalImage"),
				"SmallImage", s(p, "SmallImage"), "CategoryCode", s(p, "CategoryCode"), "ModifyTime", s(p, "ModifyTime"));
	}

	private JsonObject productDetail(JsonObject p) {
		JsonObject v = productRow(p);
		JsonObject shop = s.shop(s(p, "ShopID"));
		JsonArray images = new JsonArray();
		images.add(s(p, "OriginalImage"));
		images.add("/img/" + s(p, "Guid") + "_2.png");
		images.add("/img/" + s(p, "Guid") + "_3.png");
		JsonObject g = active(s, "groupbuy", s(p, "Guid"));
		JsonObject f = active(s, "flashsale", s(p, "Guid"));
		int comments = 0;
		for (JsonElement e : s.t("comments")) comments += s(e.getAsJsonObject(), "ProductGuid").equals(s(p, "Guid")) ? 1 : 0;
		for (Object[] kv : new Object[][] {{"ShopMemLoginID", s(shop, "MemLoginID")}, {"ShopPhone", s(shop, "Phone")},
				{"ShopAddress", s(shop, "Address")}, {"Longitude", s(shop, "Longitude")}, {"Latitude", s(shop, "Latitude")},
				{"RepertoryNumber", s(p, "RepertoryNumber")}, {"Images", images}, {"Introduce", s(p, "Introduce")},
				{"Specs", p.has("Specs") ? p.get("Specs") : new JsonArray()}, {"SubstationID", s(p, "SubstationID")},
				{"CollectCount", count("productcollect", "ProductGuid", s(p, "Guid"))}, {"CommentCount", comments},
				{"Group", g == null ? null : obj("GroupPrice", d(g, "GroupPrice"), "GroupCount", i(g, "GroupCount"),
						"Aname", s(g, "Aname"), "StartTime", s(g, "StartTime"), "EndTime", s(g, "EndTime"))},
				{"Flash", f == null ? null : obj("FlashPrice", d(f, "FlashPrice"), "StartTime", s(f, "StartTime"),
						"EndTime", s(f, "EndTime"))}}) {
			v.add((String) kv[0], ShopServer.el(kv[1]));
		}
		return v;
	}

	/** The running group-buy or flash-sale row of a product, or null. */
	static JsonObject active(ShopServer s, String table, String productGuid) {
		String now = ShopServer.now();
		for (JsonElement e : s.t(table)) {
			JsonObject g = e.getAsJsonObject();
			if (s(g, "ProductGuid").equals(productGuid) && s(g, "StartTime").compareTo(now) <= 0
					&& (s(g, "EndTime").isEmpty() || s(g, "EndTime").compareTo(now) >= 0)) {
				return g;
			}
		}
		return null;
	}

	/** "颜色:白色;尺码:L": every pair must name one of the product's specs and one of its values. */
	static boolean specOk(JsonObject p, String spec) {
		if (spec.isEmpty()) return true;
		for (String pair : spec.split(";")) {
			String[] kv = pair.split(":", 2);
			boolean ok = false;
			if (kv.length == 2 && p.has("Specs")) {
				for (JsonElement e : p.getAsJsonArray("Specs")) {
					JsonObject sp = e.getAsJsonObject();
					if (s(sp, "Name").equals(kv[0].trim())) {
						for (JsonElement v : sp.getAsJsonArray("Values")) ok |= v.getAsString().equals(kv[1].trim());
					}
				}
			}
			if (!ok) return false;
		}
		return true;
	}

	private boolean inCity(JsonObject shop, String city) {
		String c = city.trim();
		return c.isEmpty() || (shop != null && (s(shop, "CityDomainName").equalsIgnoreCase(c) || s(shop, "AddressValue").contains(c)));
	}

	/** Sorts by a field, numerically when both values are numbers; "true" ascending, else descending. */
	private static void sort(List<JsonObject> list, String field, String asc) {
		if (field.isEmpty()) return;
		String f = field;
		if (!list.isEmpty()) {
			for (String k : list.get(0).keySet()) f = k.equalsIgnoreCase(field) ? k : f;
		}
		final String key = f;
		Comparator<JsonObject> c = (a, b) -> {
			String x = s(a, key);
			String y = s(b, key);
			try {
				return Double.compare(Double.parseDouble(x.isEmpty() ? "0" : x), Double.parseDouble(y.isEmpty() ? "0" : y));
			} catch (NumberFormatException e) {
				return x.compareTo(y);
			}
		};
		list.sort(asc.equalsIgnoreCase("true") ? c : c.reversed());
	}

	private JsonObject shopFav(JsonObject m, String shopId) {
		for (JsonObject f : mine("shopcollect", m)) if (s(f, "ShopID").equals(shopId.trim())) return f;
		return null;
	}

	private JsonObject productFav(JsonObject m, String guid) {
		for (JsonObject f : mine("productcollect", m)) if (s(f, "ProductGuid").equals(guid.trim())) return f;
		return null;
	}

	/** The member's rows of a favourites table, newest first. */
	private List<JsonObject> mine(String table, JsonObject m) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : s.t(table))
			if (m != null && s(e.getAsJsonObject(), "MemLoginID").equalsIgnoreCase(s(m, "MemLoginID")))
				out.add(0, e.getAsJsonObject());
		return out;
	}

	private boolean remove(String table, String guid, JsonObject m) {
		for (JsonObject f : mine(table, m)) {
			if (s(f, "Guid").equals(guid.trim())) {
				s.t(table).remove(f);
				return true;
			}
		}
		return false;
	}

	private int count(String table, String field, String value) {
		int n = 0;
		for (JsonElement e : s.t(table)) n += s(e.getAsJsonObject(), field).equals(value) ? 1 : 0;
		return n;
	}
}
