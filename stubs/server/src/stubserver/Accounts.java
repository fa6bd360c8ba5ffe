// Stand-in for the shop backend: the app talks to it in tests and through the README's start command.
package stubserver;

import static stubserver.ShopServer.obj;
import static stubserver.ShopServer.ret;
import static stubserver.ShopServer.s;
import static stubserver.ShopServer.text;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Members, passwords, verification codes, delivery addresses and regions.
 * Status codes used here: "200" done, "400" a field missing or malformed, "401" wrong password or
 * name taken, "404" unknown member or record (the client only compares with its success value).
 */
final class Accounts {
	private static final String MOBILE = "^1[34578]\\d{9}$";
	private static final String EMAIL = "^([a-zA-Z0-9_\\.\\-])+\\@(([a-zA-Z0-9\\-])+\\.)+([a-zA-Z0-9]{2,4})+$";
	private final ShopServer s;

	Accounts(ShopServer s) { this.s = s; }

	void register() {
		s.route("/api/account/login", r -> {
			JsonObject m = s.member(r.p("MemLoginID"));
			String pwd = r.p("Pwd");
			if (m == null || pwd.isEmpty() || !pwd.equals(s(m, "Pwd"))) return ret("404");
			m.addProperty("LastLoginTime", ShopServer.now());
			return ret("200");
		});
		s.route("/api/account/userexist/*", r -> ret(s.member(r.seg(3)) != null ? "true" : "false"));
		s.route("/api/account/regist", r -> {
			String name = r.p("MemLoginID").trim();
			String pwd = r.p("Pwd");
			String mobile = r.p("mobile").trim();
			if (name.isEmpty() || name.equalsIgnoreCase("null") || pwd.isEmpty() || pwd.equals("null")) return ret("400");
			if (s.member(name) != null) return ret("401");
			if (!mobile.isEmpty() && byMobile(mobile) != null) return ret("402");
			s.t("members").add(obj("MemLoginID", name, "Pwd", pwd, "PayPwd", "", "Mobile", mobile, "Email", "",
					"AdvancePayment", 0, "Score", 0, "RealName", name, "Photo", "/img/head_" + name + ".png",
					"ThirdId", "", "RegisterTime", ShopServer.now()));
			return ret("202");
		});
		s.route("/api/account/*", r -> {
			JsonObject m = s.member(r.seg(2));
			if (m == null) return obj("return", "404", "AccoutInfo", null);
			return obj("return", "200", "AccoutInfo", obj("MemLoginID", s(m, "MemLoginID"), "RealName", s(m, "RealName"),
					"Mobile", s(m, "Mobile"), "Email", s(m, "Email"), "PayPwd", s(m, "PayPwd").isEmpty() ? "" : "******",
					"AdvancePayment", ShopServer.round2(ShopServer.d(m, "AdvancePayment")), "Score", ShopServer.i(m, "Score"),
					"Photo", s(m, "Photo")));
		});
		s.route("/api/threelogincheck2", r -> {
			String id = r.p("LogingId", "LoginId").trim();
			String type = r.p("type").trim();
			if (id.isEmpty() || !(type.equals("0") || type.equals("1") || type.equals("2"))) return ret("417");
			String third = type + ":" + id;
			JsonObject m = s.row("members", "ThirdId", third);
			if (m == null) {
				String base = new String[] {"qq_", "wx_", "wb_"}[Integer.parseInt(type)]
						+ id.replaceAll("[^A-Za-z0-9]", "");
				base = base.substring(0, Math.min(base.length(), 16));
				String name = base;
				for (int n = 2; s.member(name) != null; n++) name = base + n;
				String nick = r.p("nickName");
				m = obj("MemLoginID", name, "Pwd", "", "PayPwd", "", "Mobile", "", "Email", "", "AdvancePayment", 0,
						"Score", 0, "RealName", nick.isEmpty() ? name : nick, "Photo", "/img/head_" + name + ".png",
						"ThirdId", third, "RegisterTime", ShopServer.now());
				s.t("members").add(m);
			}
			return ret(s(m, "MemLoginID"));
		});
		s.route("/api/updateloginpwd", r -> {
			JsonObject m = s.member(r.p("MemLoginID"));
			String old = r.p("oldPwd");
			String pwd = r.p("newPwd");
			if (m == null) return ret("404");
			if (pwd.isEmpty()) return ret("400");
			if (!old.equals("cancelold") && !old.equals(s(m, "Pwd"))) return ret("401");
			m.addProperty("Pwd", pwd);
			return ret("200");
		});
		s.route("/api/updatepaypwd", r -> {
			JsonObject m = s.member(r.p("MemLoginID"));
			if (m == null) return ret("404");
			if (r.p("PayPwd").isEmpty()) return ret("400");
			m.addProperty("PayPwd", r.p("PayPwd"));
			return ret("200");
		});
		s.route("/api/checkpaypwdisnull", r -> {
			JsonObject m = s.member(r.p("MemLoginID"));
			return ret(m == null ? "404" : s(m, "PayPwd").isEmpty() ? "is null" : "not null");
		});
		s.route("/api/checkequalpaypwd", r -> {
			JsonObject m = s.member(r.p("MemLoginID"));
			boolean ok = m != null && !s(m, "PayPwd").isEmpty() && s(m, "PayPwd").equals(r.p("PayPwd"));
			return ret(ok ? "200" : "404");
		});
		s.route("/api/checkinfo.ashx", r -> text(checkInfo(r)));
		s.route("/api/checkinfomobile.ashx", r -> {
			JsonObject m = s.member(r.p("memid", "MemLoginID"));
			boolean ok = m != null && !r.p("mobile").isEmpty() && s(m, "Mobile").equals(r.p("mobile").trim());
			return obj("returnstate", ok ? "1" : "0");
		});

		s.route("/api/getmemberaddressisdefault", r -> {
			JsonObject m = s.member(r.p("MemLoginID"));
			for (JsonObject a : addresses(m)) if (ShopServer.i(a, "IsDefault") == 1) return obj("return", "1", "Data", view(a));
			return obj("return", "0", "Data", null);
		});
		s.route("/api/address/list", r -> {
			JsonObject m = s.member(r.p("MemLoginID"));
			if (m == null) return obj("return", "404", "Count", 0, "Data", new JsonArray());
			JsonArray data = new JsonArray();
			for (int pass = 1; pass >= 0; pass--) {
				for (JsonObject a : addresses(m)) if ((ShopServer.i(a, "IsDefault") == 1) == (pass == 1)) data.add(view(a));
			}
			return obj("return", "200", "Count", data.size(), "Data", data);
		});
		s.route("/api/address/add", r -> {
			JsonObject m = s.member(r.p("MemLoginID"));
			if (m == null) return ret("404");
			JsonObject a = obj("Guid", ShopServer.guid(), "MemLoginID", s(m, "MemLoginID"), "IsDefault", 0);
			if (!fill(a, r)) return ret("400");
			boolean first = addresses(m).isEmpty();
			s.t("addresses").add(a);
			if (first || r.p("IsDefault").equals("1")) makeDefault(m, a);
			JsonObject out = ret("201");
			out.addProperty("Guid", s(a, "Guid"));
			return out;
		});
		s.route("/api/address/del/*", r -> {
			JsonObject m = s.member(r.p("MemLoginID"));
			JsonObject a = own(m, r.seg(3));
			if (a == null) return ret("404");
			if (r.p("t").equals("2")) {
				makeDefault(m, a);
				return ret("201");
			}
			if (!r.p("t").equals("1")) return ret("400");
			s.t("addresses").remove(a);
			if (ShopServer.i(a, "IsDefault") == 1 && !addresses(m).isEmpty()) makeDefault(m, addresses(m).get(0));
			return ret("201");
		});
		s.route("/api/address", r -> {
			JsonObject m = s.member(r.p("MemLoginID"));
			JsonObject a = own(m, r.p("guid", "id"));
			if (a == null) return ret("404");
			JsonObject copy = a.deepCopy();
			if (!fill(copy, r)) return ret("400");
			for (String k : copy.keySet()) a.add(k, copy.get(k));
			return ret("201");
		});
		s.route("/api/region/*", r -> {
			String parent = r.seg(2).trim();
			JsonArray data = new JsonArray();
			for (JsonElement e : s.t("regions")) {
				JsonObject g = e.getAsJsonObject();
				if (s(g, "ParentCode").equals(parent)) data.add(g);
			}
			return obj("Count", data.size(), "Data", data);
		});
		s.route("/api/agreement", r -> {
			JsonObject a = s.row("texts", "Key", "agreement");
			return obj("return", a == null ? "404" : "200", "Title", s(a, "Title"), "Content", s(a, "Content"));
		});
	}

	/**
	 * The plain-text verification-code service, "1" when the step succeeds, else "0". Types: 1 the
	 * mobile is free; 2 and 16 send an SMS code; 3 checks it; 13 checks it and binds the mobile; 4
	 * and 15 send an e-mail code; 5 checks it and binds the e-mail.
	 */
	private String checkInfo(ShopServer.Req r) {
		String type = r.p("type").trim();
		String mobile = r.p("mobile").trim();
		String email = r.p("Email", "email").trim();
		String key = r.p("key").trim();
		JsonObject m = s.member(r.p("mid", "MemID", "memloginid"));
		switch (type) {
		case "1": return byMobile(mobile) != null ? "0" : "1";
		case "2":
		case "16": {
			if (!mobile.matches(MOBILE)) return "0";
			JsonObject holder = byMobile(mobile);
			if (m != null && holder != null && holder != m) return "0";
			s.sendCode(mobile, type.equals("16"));
			return "1";
		}
		case "3": return s.codeMatches(mobile, key) ? "1" : "0";
		case "13": {
			JsonObject holder = byMobile(mobile);
			if (m == null || !s.codeMatches(mobile, key) || (holder != null && holder != m)) return "0";
			m.addProperty("Mobile", mobile);
			return "1";
		}
		case "4":
		case "15": {
			if (!email.matches(EMAIL)) return "0";
			if (m != null) {
				String bound = s(m, "Email");
				if (!bound.isEmpty() && !bound.equalsIgnoreCase(email)) return "0";
			} else if (byEmail(email) == null) {
				return "0";
			}
			s.sendCode(email, type.equals("15"));
			return "1";
		}
		case "5": {
			if (m == null || !s.codeMatches(email, key)) return "0";
			String bound = s(m, "Email");
			if (!bound.isEmpty() && !bound.equalsIgnoreCase(email)) return "0";
			JsonObject holder = byEmail(email);
			if (holder != null && holder != m) return "0";
			m.addProperty("Email", email);
			return "1";
		}
		default: return "0";
		}
	}

	private JsonObject byMobile(String mobile) { return mobile.isEmpty() ? null : s.row("members", "Mobile", mobile); }

	private JsonObject byEmail(String email) {
		for (JsonElement e : s.t("members"))
			if (!email.isEmpty() && s(e.getAsJsonObject(), "Email").equalsIgnoreCase(email)) return e.getAsJsonObject();
		return null;
	}

	private List<JsonObject> addresses(JsonObject m) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : s.t("addresses"))
			if (m != null && s(e.getAsJsonObject(), "MemLoginID").equalsIgnoreCase(s(m, "MemLoginID")))
				out.add(e.getAsJsonObject());
		return out;
	}

	private JsonObject own(JsonObject m, String guid) {
		for (JsonObject a : addresses(m)) if (s(a, "Guid").equals(guid.trim())) return a;
		return null;
	}

	private void makeDefault(JsonObject m, JsonObject a) {
		for (JsonObject x : addresses(m)) x.addProperty("IsDefault", x == a ? 1 : 0);
	}

	/** Copies the form fields into the address; false when a required one is missing. */
	private static boolean fill(JsonObject a, ShopServer.Req r) {
		String name = r.p("NAME", "Name").trim();
		String mobile = r.p("Mobile").trim();
		String street = r.p("Address").trim();
		String region = r.p("AddressValue").trim();
		String code = r.p("Addresscode", "AddressCode").trim();
		if (name.isEmpty() || mobile.isEmpty() || street.isEmpty() || region.isEmpty() || code.length() < 3) return false;
		a.addProperty("NAME", name);
		a.addProperty("Mobile", mobile);
		a.addProperty("Address", street);
		a.addProperty("AddressValue", region);
		a.addProperty("AddressCode", code);
		a.addProperty("Email", r.p("Email").trim());
		a.addProperty("Postalcode", r.p("Postalcode").trim());
		return true;
	}

	/** An address as the client reads it; Area is the region and the street joined with commas. */
	static JsonObject view(JsonObject a) {
		String region = s(a, "AddressValue");
		return obj("Guid", s(a, "Guid"), "NAME", s(a, "NAME"), "Email", s(a, "Email"), "AddressValue", region,
				"Address", s(a, "Address"), "Area", region + (region.endsWith(",") ? "" : ",") + s(a, "Address"),
				"Mobile", s(a, "Mobile"), "Postalcode", s(a, "Postalcode"), "AddressCode", s(a, "AddressCode"),
				"IsDefault", ShopServer.i(a, "IsDefault"), "MemLoginID", s(a, "MemLoginID"));
	}
}
