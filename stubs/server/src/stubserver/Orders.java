// Stand-in for the shop backend: the app talks to it in tests and through the README's start command.
package stubserver;

import static stubserver.ShopServer.d;
import static stubserver.ShopServer.i;
import static stubserver.ShopServer.obj;
import static stubserver.ShopServer.ret;
import static stubserver.ShopServer.round2;
import static stubserver.ShopServer.s;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Cart, freight, orders, payment, refunds and reviews.
 * Order states (OderStatus): 0 to pay, 1 paid / to send, 2 sent / to receive, 3 done, 4 closed
 * (refunded), 6 cancelled by the buyer. RefundStatus: null none, "0" asked, "1" agreed, "2" refused.
 * Order list tab t: 0 all, 1 state 0, 2 state 1, 3 state 2, 8 state 3 not yet reviewed, 4 states 4-6.
 */
final class Orders {
	private final ShopServer s;

	Orders(ShopServer s) { this.s = s; }

	void register() {
		s.route("/api/shoppingcart2/*", r -> obj("DATA", cart(s.member(r.seg(2)))));
		s.route("/api/shoppingcart/add", r -> addToCart(r, true));
		s.route("/api/shoppingcart/buynow", r -> addToCart(r, false));
		s.route("/api/shoppingcart/*/*", r -> {
			JsonObject c = cartLine(s.member(r.seg(2)), r.seg(3));
			if (c == null) return ret("404");
			s.t("carts").remove(c);
			return ret("200");
		});
		s.route("/api/appshopfeetemplate.ashx", r -> obj("WL", fee(r.p("productguid"), r.p("code"))));
		s.route("/api/getorderno", r -> obj("OrderNumber", s.nextOrderNumber()));
		s.route("/api/ordernew", this::orderNew);
		s.route("/api/order/member/orderlist", r -> {
			List<JsonObject> list = new ArrayList<>();
			for (JsonObject o : orders(s.member(r.p("memLoginID"))))
				if (inTab(o, r.p("t").isEmpty() ? "0" : r.p("t").trim())) list.add(view(o));
			return ShopServer.page(list, r.pInt("pageIndex", 1), r.pInt("pageCount", 100));
		});
		s.route("/api/order/orderupdate/*", r -> {
			JsonObject o = order(r.seg(3));
			if (o == null) return ret("404");
			if (i(o, "OderStatus") != 0) return ret("409");
			o.addProperty("OderStatus", 6);
			o.addProperty("CloseTime", ShopServer.now());
			restock(o);
			return ret("200");
		});
		s.route("/api/order/updatepayment/**", r -> {
			JsonObject o = order(r.seg(3));
			JsonObject pay = s.row("payments", "Guid", r.seg(4));
			String who = r.seg(6);
			if (o == null || pay == null) return ret("404");
			if (!who.isEmpty() && !who.equalsIgnoreCase(s(o, "MemLoginID"))) return ret("401");
			if (i(o, "OderStatus") != 0) return ret(s(o, "PaymentGuid").equals(s(pay, "Guid")) ? "200" : "409");
			o.addProperty("PaymentGuid", s(pay, "Guid"));
			o.addProperty("PaymentName", s(pay, "NAME"));
			return ret("200");
		});
		s.route("/api/order/buyadvancepayment/*", r -> obj("RESULT", payFromBalance(s.member(r.seg(3)),
				order(r.p("OrderNumber")), r.p("PayPwd"))));
		s.route("/api/order/returnofgoods2", this::refund);
		s.route("/api/order/confirmgoods/*", r -> {
			JsonObject o = order(r.seg(3));
			String who = r.p("MemLoginID");
			if (o == null || (!who.isEmpty() && !who.equalsIgnoreCase(s(o, "MemLoginID")))) return ret("404");
			if (i(o, "OderStatus") != 2 || s(o, "RefundStatus").equals("0")) return ret("409");
			o.addProperty("OderStatus", 3);
			o.addProperty("ConfirmTime", ShopServer.now());
			JsonObject m = s.member(s(o, "MemLoginID"));
			if (m != null) m.addProperty("Score", i(m, "Score") + (int) d(o, "AlreadPayPrice"));
			return ret("200");
		});
		s.route("/api/order/*", r -> {
			JsonObject o = order(r.seg(2));
			return o == null ? obj("return", "404", "Orderinfo", null) : obj("return", "200", "Orderinfo", view(o));
		});
		s.route("/api/payment", r -> obj("PaymentList", s.t("payments")));
		s.route("/api/productcomment/add", this::comment);
	}

	// ---------------------------------------------------------------- cart

	private List<JsonObject> cartLines(JsonObject m) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : s.t("carts"))
			if (m != null && s(e.getAsJsonObject(), "MemLoginID").equalsIgnoreCase(s(m, "MemLoginID")))
				out.add(e.getAsJsonObject());
		return out;
	}

	private JsonObject cartLine(JsonObject m, String guid) {
		for (JsonObject c : cartLines(m)) if (s(c, "Guid").equals(guid.trim())) return c;
		return null;
	}

	/** The member's cart grouped by shop, as expandlistview.GroupData / ChildData. */
	private JsonArray cart(JsonObject m) {
		Map<String, JsonObject> groups = new LinkedHashMap<>();
		Map<String, Double> sums = new HashMap<>();
		for (JsonObject c : cartLines(m)) {
			JsonObject p = s.product(s(c, "ProductGuid"));
			if (p == null) continue;
			JsonObject shop = s.shop(s(p, "ShopID"));
			String id = s(p, "ShopID");
			JsonObject g = groups.get(id);
			if (g == null) {
				g = obj("Shop", s(shop, "ShopName"), "ShopID", id, "Price", "0.00", "Count", 0, "Data", new JsonArray());
				groups.put(id, g);
			}
			JsonObject line = line(c, p, ShopServer.d(p, "ShopPrice"));
			g.getAsJsonArray("Data").add(line);
			g.addProperty("Count", g.getAsJsonArray("Data").size());
			sums.merge(id, d(line, "ShopPrice") * i(line, "BuyNumber"), Double::sum);
			g.addProperty("Price", ShopServer.money(sums.get(id)));
		}
		JsonArray out = new JsonArray();
		groups.values().forEach(out::add);
		return out;
	}

	/** One line with the ChildData keys (misspellings OriginalImge, ExtensionAttriutes included). */
	private JsonObject line(JsonObject c, JsonObject p, double price) {
		JsonObject shop = s.shop(s(p, "ShopID"));
		return obj("Guid", s(c, "Guid"), "MemLoginID", s(c, "MemLoginID"), "ProductGuid", s(p, "Guid"),
				"OriginalImge", s(p, "OriginalImage"), "Name", s(p, "Name"), "RepertoryNumber", s(p, "RepertoryNumber"),
				"Attributes", "", "ExtensionAttriutes", "", "CreateTime", s(c, "CreateTime"), "ShopID", s(p, "ShopID"),
				"ShopName", s(shop, "ShopName"), "RepertoryCount", String.valueOf(i(p, "RepertoryCount")),
				"BuyNumber", i(c, "BuyNumber"), "IsJoinActivity", i(c, "IsJoinActivity"), "MarketPrice", d(p, "MarketPrice"),
				"BuyPrice", round2(price), "SpecificationName", s(c, "SpecificationName"),
				"SpecificationValue", s(c, "SpecificationValue"), "ShopPrice", round2(price),
				"SubstationID", s(p, "SubstationID"));
	}

	private Object addToCart(ShopServer.Req r, boolean keep) {
		JsonObject m = s.member(r.p("MemLoginID"));
		JsonObject p = s.product(r.p("ProductGuid", "guid").trim());
		String spec = r.p("SpecificationName").trim();
		int n = r.p("BuyNumber").isEmpty() ? 1 : r.pInt("BuyNumber", 0);
		if (m == null) return ret("401");
		if (p == null) return ret("404");
		if (n < 1 || !Catalog.specOk(p, spec)) return ret("400");
		String type = r.p("OrderType").trim();
		JsonObject c = null;
		if (keep) {
			for (JsonObject x : cartLines(m))
				if (s(x, "ProductGuid").equals(s(p, "Guid")) && s(x, "SpecificationName").equals(spec)) c = x;
		}
		int total = n + (c == null ? 0 : i(c, "BuyNumber"));
		if (total > i(p, "RepertoryCount")) return ret("409");
		if (c == null) {
			c = obj("Guid", keep ? ShopServer.guid() : "", "MemLoginID", s(m, "MemLoginID"), "ProductGuid", s(p, "Guid"),
					"BuyNumber", total, "SpecificationName", spec, "SpecificationValue", spec.replaceAll("[^;:]*:", ""),
					"IsJoinActivity", keep || type.isEmpty() || type.equals("0") ? 0 : 1, "CreateTime", ShopServer.now());
			if (keep) s.t("carts").add(c);
		}
		c.addProperty("BuyNumber", total);
		JsonArray one = new JsonArray();
		one.add(line(c, p, keep ? d(p, "ShopPrice") : unitPrice(p, type)));
		return obj("return", "200", "Guid", s(c, "Guid"), "BuyNumber", total, "CartCount", cart(m).size(), "shoppingCart", one);
	}

	/** The price of one item: group-buy price for OrderType 1, flash-sale price for 2, else ShopPrice. */
	private double unitPrice(JsonObject p, String orderType) {
		if (orderType.equals("1")) {
			JsonObject g = Catalog.active(s, "groupbuy", s(p, "Guid"));
			if (g != null) return d(g, "GroupPrice");
		}
		if (orderType.equals("2")) {
			JsonObject f = Catalog.active(s, "flashsale", s(p, "Guid"));
			if (f != null) return d(f, "FlashPrice");
		}
		return d(p, "ShopPrice");
	}

	/**
	 * Freight for "guid,count|guid,count" to the province code (first 3 characters of code): per fee
	 * template, its fee for that province (or its default) plus Add for every further item; 0 means
	 * that way is free.
	 */
	private JsonObject fee(String list, String code) {
		String province = code.trim().length() >= 3 ? code.trim().substring(0, 3) : code.trim();
		Map<String, Integer> perTemplate = new LinkedHashMap<>();
		for (String item : list.split("\\|")) {
			String[] gn = item.split(",");
			JsonObject p = s.product(gn[0].trim());
			if (p == null) continue;
			int n = 1;
			try {
				n = Math.max(1, (int) Double.parseDouble(gn.length > 1 ? gn[1].trim() : "1"));
			} catch (NumberFormatException e) {
				n = 1;
			}
			perTemplate.merge(s(p, "FeeTemplate"), n, Integer::sum);
		}
		double[] sum = new double[3];
		String[] ways = {"Express", "Ems", "Surface"};
		for (Map.Entry<String, Integer> e : perTemplate.entrySet()) {
			JsonObject tpl = s.row("feetemplates", "Id", e.getKey());
			if (tpl == null) continue;
			JsonObject regions = tpl.has("Regions") ? tpl.getAsJsonObject("Regions") : new JsonObject();
			JsonObject f = regions.has(province) ? regions.getAsJsonObject(province) : tpl.getAsJsonObject("Default");
			for (int k = 0; k < 3; k++) {
				double base = d(f, ways[k]);
				sum[k] += base == 0 ? 0 : base + d(f, "Add") * (e.getValue() - 1);
			}
		}
		return obj("Express", round2(sum[0]), "Ems", round2(sum[1]), "Surface", round2(sum[2]));
	}

	// ---------------------------------------------------------------- orders

	/** Data=[{order}] from the body: all orders are checked first, then made together. */
	private Object orderNew(ShopServer.Req r) {
		String body = new String(r.body, StandardCharsets.UTF_8);
		int k = body.toLowerCase(Locale.ROOT).indexOf("data=");
		String json = k >= 0 ? body.substring(k + 5).trim() : r.p("Data").trim();
		if (json.regionMatches(true, 0, "%5B", 0, 3)) json = ShopServer.decode(json, true);
		JsonArray list;
		try {
			JsonElement e = JsonParser.parseString(json);
			list = e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
			if (e.isJsonObject()) list.add(e);
		} catch (JsonParseException | IllegalStateException e) {
			return obj("return", "400", "message", "Data is not JSON");
		}
		if (list.size() == 0) return obj("return", "400", "message", "no order");
		List<JsonObject> made = new ArrayList<>();
		Map<String, Integer> taken = new HashMap<>();
		for (JsonElement e : list) {
			if (!e.isJsonObject()) return obj("return", "400", "message", "an order is not an object");
			Object o = build(e.getAsJsonObject(), taken, made);
			if (o instanceof String) {
				String[] cm = ((String) o).split(" ", 2);
				return obj("return", cm[0], "message", cm[1]);
			}
			made.add((JsonObject) o);
		}
		JsonArray numbers = new JsonArray();
		for (JsonObject o : made) {
			for (JsonElement pe : o.getAsJsonArray("ProductList")) {
				JsonObject line = pe.getAsJsonObject();
				JsonObject p = s.product(s(line, "ProductGuid"));
				p.addProperty("RepertoryCount", i(p, "RepertoryCount") - i(line, "BuyNumber"));
				p.addProperty("SaleNumber", i(p, "SaleNumber") + i(line, "BuyNumber"));
				JsonObject c = cartLine(s.member(s(o, "MemLoginID")), s(line, "CartGuid"));
				if (c != null) s.t("carts").remove(c);
			}
			s.t("orders").add(o);
			numbers.add(s(o, "OrderNumber"));
		}
		return obj("return", "201", "OrderNumbers", numbers);
	}

	/** A new order from one posted object, or "code message" when it can't be made. */
	private Object build(JsonObject in, Map<String, Integer> taken, List<JsonObject> made) {
		JsonObject m = s.member(s(in, "MemLoginID"));
		String no = s(in, "OrderNumber").trim();
		if (m == null) return "401 unknown member";
		if (no.isEmpty()) return "400 no OrderNumber";
		boolean dup = order(no) != null;
		for (JsonObject o : made) dup |= s(o, "OrderNumber").equals(no);
		if (dup) return "409 OrderNumber already used";
		JsonElement pl = in.get("ProductList");
		if (pl == null || !pl.isJsonArray() || pl.getAsJsonArray().size() == 0) return "400 no ProductList";
		String type = s(in, "OrderType");
		JsonObject shop = null;
		JsonArray lines = new JsonArray();
		double goods = 0;
		for (JsonElement e : pl.getAsJsonArray()) {
			JsonObject item = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
			JsonObject p = s.product(s(item, "ProductGuid"));
			if (p == null) return "404 unknown product " + s(item, "ProductGuid");
			int n = (int) d(item, "BuyNumber");
			if (n < 1) return "400 BuyNumber below 1";
			int want = taken.merge(s(p, "Guid"), n, Integer::sum);
			if (want > i(p, "RepertoryCount")) return "409 not enough stock of " + s(p, "Guid");
			JsonObject ps = s.shop(s(p, "ShopID"));
			if (shop != null && shop != ps) return "400 products of more than one shop";
			shop = ps;
			double price = unitPrice(p, type);
			goods += price * n;
			lines.add(obj("ProductGuid", s(p, "Guid"), "ProductName", s(p, "Name"), "ShopPrice", round2(price),
					"BuyPrice", round2(price), "MarketPrice", d(p, "MarketPrice"), "BuyNumber", n,
					"SpecificationName", s(item, "SpecificationName"), "ProductImg", s(p, "OriginalImage"),
					"CartGuid", s(item, "Guid")));
		}
		double dispatch = 0;
		try {
			dispatch = Math.max(0, Double.parseDouble(s(in, "DispatchPrice").replaceAll("[^0-9.]", "")));
		} catch (NumberFormatException e) {
			dispatch = 0;
		}
		JsonObject o = obj("Guid", ShopServer.guid(), "OrderNumber", no, "TradeID", s(in, "TradeID"),
				"MemLoginID", s(m, "MemLoginID"), "ShopID", s(shop, "MemLoginID"), "ShopID2", s(shop, "ShopID"),
				"ShopName", s(shop, "ShopName"), "OderStatus", 0, "PaymentGuid", "", "PaymentName", "",
				"ShouldPayPrice", round2(goods + dispatch), "AlreadPayPrice", 0.0, "DispatchPrice", round2(dispatch),
				"ProductPrice", round2(goods), "IsBuyComment", 0, "RefundStatus", null, "LogisticsCompanyCode", "",
				"ShipmentNumber", "", "CreateTime", ShopServer.now(), "PayTime", "", "Address", s(in, "Address"),
				"Name", s(in, "Name"), "Mobile", s(in, "Mobile"), "Postalcode", s(in, "Postalcode"), "Email", s(in, "Email"),
				"Tel", s(in, "Tel"), "ClientToSellerMsg", s(in, "ClientToSellerMsg"), "PostType", s(in, "PostType"),
				"OrderType", type, "IsBuyNow", i(in, "IsBuyNow"), "ProductList", lines);
		return o;
	}

	/** Fills what a seeded order leaves out, so every order has every key the screens read. */
	static void normalize(ShopServer s, JsonObject o) {
		JsonObject shop = s.shop(s(o, "ShopID2"));
		double goods = 0;
		for (JsonElement e : o.getAsJsonArray("ProductList")) {
			JsonObject line = e.getAsJsonObject();
			JsonObject p = s.product(s(line, "ProductGuid"));
			double price = line.has("BuyPrice") ? d(line, "BuyPrice") : d(p, "ShopPrice");
			defaults(line, "ProductName", s(p, "Name"), "ShopPrice", price, "BuyPrice", price, "MarketPrice",
					d(p, "MarketPrice"), "SpecificationName", "", "ProductImg", s(p, "OriginalImage"), "CartGuid", "");
			line.addProperty("BuyNumber", i(line, "BuyNumber"));
			goods += price * i(line, "BuyNumber");
		}
		double dispatch = d(o, "DispatchPrice");
		int status = i(o, "OderStatus");
		defaults(o, "Guid", ShopServer.guid(), "TradeID", "", "ShopID", s(shop, "MemLoginID"), "ShopName", s(shop, "ShopName"),
				"PaymentGuid", "", "PaymentName", "", "ShouldPayPrice", round2(goods + dispatch),
				"AlreadPayPrice", status >= 1 && status <= 4 ? round2(goods + dispatch) : 0.0, "DispatchPrice", dispatch,
				"ProductPrice", round2(goods), "IsBuyComment", 0, "RefundStatus", null, "LogisticsCompanyCode", "",
				"ShipmentNumber", "", "CreateTime", ShopServer.now(), "PayTime", "", "Address", "", "Name", "", "Mobile", "",
				"Postalcode", "", "Email", "", "Tel", "", "ClientToSellerMsg", "", "PostType", "2", "OrderType", "",
				"IsBuyNow", 0);
		o.addProperty("OderStatus", status);
		o.addProperty("IsBuyComment", i(o, "IsBuyComment"));
		if (!o.get("RefundStatus").isJsonNull()) o.addProperty("RefundStatus", s(o, "RefundStatus"));
	}

	private static void defaults(JsonObject o, Object... kv) {
		for (int k = 0; k + 1 < kv.length; k += 2) if (!o.has((String) kv[k])) o.add((String) kv[k], ShopServer.el(kv[k + 1]));
	}

	/** The order with this Guid or OrderNumber, or null. */
	private JsonObject order(String id) {
		JsonObject o = s.row("orders", "Guid", id.trim());
		return o != null ? o : s.row("orders", "OrderNumber", id.trim());
	}

	/** The member's orders, newest first. */
	private List<JsonObject> orders(JsonObject m) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : s.t("orders"))
			if (m != null && s(e.getAsJsonObject(), "MemLoginID").equalsIgnoreCase(s(m, "MemLoginID")))
				out.add(0, e.getAsJsonObject());
		out.sort((a, b) -> s(b, "CreateTime").compareTo(s(a, "CreateTime")));
		return out;
	}

	private static boolean inTab(JsonObject o, String t) {
		int st = i(o, "OderStatus");
		switch (t) {
		case "0": return true;
		case "1": return st == 0;
		case "2": return st == 1;
		case "3": return st == 2;
		case "8": return st == 3 && i(o, "IsBuyComment") == 0;
		case "4": return st >= 4;
		default: return false;
		}
	}

	/** An order as OrderList and Orderinfo give it: every stored key plus the shop's phone. */
	private JsonObject view(JsonObject o) {
		JsonObject v = o.deepCopy();
		v.addProperty("shopPhone", s(s.shop(s(o, "ShopID2")), "Phone"));
		return v;
	}

	private void restock(JsonObject o) {
		for (JsonElement e : o.getAsJsonArray("ProductList")) {
			JsonObject p = s.product(s(e.getAsJsonObject(), "ProductGuid"));
			if (p != null) {
				int n = i(e.getAsJsonObject(), "BuyNumber");
				p.addProperty("RepertoryCount", i(p, "RepertoryCount") + n);
				p.addProperty("SaleNumber", Math.max(0, i(p, "SaleNumber") - n));
			}
		}
	}

	/**
	 * RESULT "1" paid; "0" wrong pay password; "-1" unknown member or order, or not the member's;
	 * "-2" the order is not awaiting payment; "-3" the balance is too small.
	 */
	private String payFromBalance(JsonObject m, JsonObject o, String pwd) {
		if (m == null || o == null || !s(o, "MemLoginID").equalsIgnoreCase(s(m, "MemLoginID"))) return "-1";
		if (s(m, "PayPwd").isEmpty() || !s(m, "PayPwd").equals(pwd)) return "0";
		if (i(o, "OderStatus") != 0) return "-2";
		double due = d(o, "ShouldPayPrice");
		double balance = d(m, "AdvancePayment");
		if (balance + 1e-9 < due) return "-3";
		m.addProperty("AdvancePayment", round2(balance - due));
		JsonObject pay = null;
		for (JsonElement e : s.t("payments"))
			if (s(e.getAsJsonObject(), "PaymentType").equals("PreDeposits.aspx")) pay = e.getAsJsonObject();
		o.addProperty("PaymentGuid", s(pay, "Guid"));
		o.addProperty("PaymentName", s(pay, "NAME"));
		o.addProperty("AlreadPayPrice", round2(due));
		o.addProperty("OderStatus", 1);
		o.addProperty("PayTime", ShopServer.now());
		log(m, s(o, "OrderNumber"), -due, "订单支付");
		return "1";
	}

	private void log(JsonObject m, String orderNumber, double amount, String memo) {
		s.t("predeposits").add(obj("Guid", ShopServer.guid(), "MemLoginID", s(m, "MemLoginID"), "OrderNumber", orderNumber,
				"Amount", round2(amount), "Balance", d(m, "AdvancePayment"), "Memo", memo, "CreateTime", ShopServer.now()));
	}

	/** Returnofgoods2: "true" when the refund (RefundType 0, paid order) or return (1, sent order) is recorded. */
	private Object refund(ShopServer.Req r) {
		JsonObject o = order(r.p("OrderID"));
		String type = r.p("RefundType").trim();
		double money;
		try {
			money = Double.parseDouble(r.p("RefundMoney").trim());
		} catch (NumberFormatException e) {
			money = -1;
		}
		String why = null;
		if (o == null || !r.p("MemLoginID").equalsIgnoreCase(s(o, "MemLoginID"))) {
			why = "unknown order";
		} else if (!(type.equals("0") && i(o, "OderStatus") == 1) && !(type.equals("1") && i(o, "OderStatus") == 2)) {
			why = "the order is not in a state for this";
		} else if (!o.get("RefundStatus").isJsonNull()) {
			why = "already applied";
		} else if (money <= 0 || money > Math.max(d(o, "AlreadPayPrice"), d(o, "ShouldPayPrice")) + 1e-9) {
			why = "RefundMoney out of range";
		}
		if (why != null) return obj("return", "false", "message", why);
		s.t("refunds").add(obj("Guid", ShopServer.guid(), "OrderGuid", s(o, "Guid"), "OrderNumber", s(o, "OrderNumber"),
				"MemLoginID", s(o, "MemLoginID"), "ShopID", r.p("ShopID"), "RefundType", Integer.parseInt(type),
				"RefundMoney", round2(money), "RefundContent", r.p("RefundContent"), "LogisticName", r.p("LogisticName"),
				"LogisticNumber", r.p("LogisticNumber"), "Status", 0, "CreateTime", ShopServer.now()));
		o.addProperty("RefundStatus", "0");
		return ret("true");
	}

	/** ProductComment/Add: "200" recorded; the order counts as reviewed once every product has one. */
	private Object comment(ShopServer.Req r) {
		JsonObject o = order(r.p("OrderGuid"));
		String pg = r.p("ProductGuid").trim();
		int type = r.pInt("CommentType", 0);
		if (o == null) return ret("404");
		if (type != 1 && type != 3 && type != 5) return ret("400");
		boolean inOrder = false;
		for (JsonElement e : o.getAsJsonArray("ProductList")) inOrder |= s(e.getAsJsonObject(), "ProductGuid").equals(pg);
		if (!inOrder) return ret("404");
		if (i(o, "OderStatus") != 3 || commented(o, pg)) return ret("409");
		double speed = parse(r.p("Speed"));
		double attitude = parse(r.p("Attitude"));
		double character = parse(r.p("Character"));
		s.t("comments").add(obj("Guid", ShopServer.guid(), "OrderGuid", s(o, "Guid"), "OrderNumber", s(o, "OrderNumber"),
				"ProductGuid", pg, "ProductName", r.p("ProductName"), "ShopID", s(o, "ShopID2"),
				"MemLoginID", r.p("MemLoginID").isEmpty() ? "匿名" : r.p("MemLoginID"), "CommentType", type, "Speed", speed,
				"Attitude", attitude, "Character", character, "Comment", r.p("Comment"), "ProductPrice", r.p("ProductPrice"),
				"CreateTime", ShopServer.now()));
		JsonObject shop = s.shop(s(o, "ShopID2"));
		if (shop != null) {
			shop.addProperty("RateCount", i(shop, "RateCount") + 1);
			shop.addProperty("RateGood", i(shop, "RateGood") + (type == 5 ? 1 : 0));
			shop.addProperty("SumCharacter", d(shop, "SumCharacter") + character);
			shop.addProperty("SumAttitude", d(shop, "SumAttitude") + attitude);
			shop.addProperty("SumSpeed", d(shop, "SumSpeed") + speed);
		}
		boolean all = true;
		for (JsonElement e : o.getAsJsonArray("ProductList")) all &= commented(o, s(e.getAsJsonObject(), "ProductGuid"));
		if (all) o.addProperty("IsBuyComment", 1);
		return ret("200");
	}

	private boolean commented(JsonObject o, String productGuid) {
		for (JsonElement e : s.t("comments")) {
			JsonObject c = e.getAsJsonObject();
			if (s(c, "OrderGuid").equals(s(o, "Guid")) && s(c, "ProductGuid").equals(productGuid)) return true;
		}
		return false;
	}

	private static double parse(String v) {
		try {
			return Math.max(0, Math.min(5, Double.parseDouble(v.trim())));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
