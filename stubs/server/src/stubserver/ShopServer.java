// Stand-in for the shop backend: the app talks to it in tests and through the README's start command.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The shop backend's replacement: a plain {@link HttpServer}, all state in memory, seeded from
 * {@code /seed.json} on the class path (stubs/server/data/seed.json).
 *
 * <p>State: {@link #table(String)} gives the live {@link JsonArray} of one seed table (members,
 * shops, products, categories, groupbuy, flashsale, payments, regions, feetemplates, carts,
 * addresses, shopcollect, productcollect, orders, refunds, comments, predeposits (balance log),
 * texts). Requests run
 * one at a time while holding this object's monitor, so a test that reads state while the app may
 * still be talking to the server can do so inside {@code synchronized (server) { ... }}.
 * {@link #lastCode(String)} is the last verification code "sent" (printed) to a phone or e-mail,
 * {@link #uploads()} the multipart uploads received.
 *
 * <p>Matching: paths case-insensitively with an optional trailing slash; parameter names
 * case-insensitively, values percent-decoded as UTF-8 (raw UTF-8 too), from the query and from a
 * form body alike, and any path answers GET and POST. Known paths answer HTTP 200 with a JSON body
 * whose status strings say how it went; unknown paths answer 404. Image fields are absolute URLs
 * of this server ({@code <base>/img/<name>.png}, a generated solid-colour PNG), except the two
 * fields the client prefixes with a host of its own (flash-sale OriginalImage, showloveproduct
 * originalimage), which stay relative ("/img/...").
 *
 * <p>Further paths (product page, cart, favourites, addresses, regions, receipt, agreement, images,
 * upload):
 * <ul>
 * <li>{@code /api/product/{guid}}: {"return":"200","Product":{Guid, Name, ShopID, ShopName,
 *     ShopMemLoginID, ShopPhone, ShopAddress, Longitude, Latitude, MarketPrice, ShopPrice,
 *     RepertoryCount (int), SaleNumber, OriginalImage, SmallImage, Images[], Introduce (HTML),
 *     Specs[{Name, Values[]}], CategoryCode, SubstationID, CollectCount, CommentCount,
 *     Group{GroupPrice, GroupCount, Aname, StartTime, EndTime} or null, Flash{FlashPrice, StartTime,
 *     EndTime} or null}}; unknown guid: {"return":"404"}.</li>
 * <li>{@code /api/shoppingcart/add?MemLoginID=&ProductGuid=&BuyNumber=&SpecificationName=}: adds
 *     to (or increases) the member's cart line; {"return":"200","Guid":line,"BuyNumber":n,
 *     "CartCount":shops,"shoppingCart":[line]}; "401" unknown member, "404" unknown product, "400"
 *     bad number or spec, "409" over stock.</li>
 * <li>{@code /api/shoppingcart/buynow?MemLoginID=&ProductGuid=&BuyNumber=&SpecificationName=&OrderType=}:
 *     same checks and reply, cart untouched: the {"shoppingCart":[line]} object ConfirmOrder takes
 *     as its "result" extra. OrderType 1 prices at the group-buy price, 2 at the flash-sale price.</li>
 * <li>{@code /api/mycollect/add?MemLoginID=&ProductGuid=}: "200" added, "409" already there, "404"
 *     unknown product, "401" unknown member.</li>
 * <li>{@code /api/address/list?MemLoginID=}: {"return":"200","Count":n,"Data":[{Guid, NAME, Email,
 *     AddressValue, Address, Area, Mobile, Postalcode, AddressCode, IsDefault (int)}]}, default
 *     first; {@code /api/address/add?NAME=&Email=&AddressValue=&Address=&Mobile=&Postalcode=&Addresscode=&MemLoginID=[&IsDefault=1]}:
 *     {"return":"201","Guid":...}, "400" when a field is missing.</li>
 * <li>{@code /api/region/{parentCode}} (0 = provinces): {"Data":[{Code, Name, ParentCode}]}.</li>
 * <li>{@code /api/order/confirmgoods/{order Guid or number}?MemLoginID=}: confirm receipt, status
 *     2 to 3; "200", "404" unknown, "409" wrong state or a return in progress.</li>
 * <li>{@code /api/agreement}: {"return":"200","Title":...,"Content":...}.</li>
 * <li>{@code /img/<name>.png} and {@code /ImgUpload/...}: generated PNGs.</li>
 * <li>{@code POST /ExampleService/server/accident}: multipart upload, kept in {@link #uploads()}.</li>
 * </ul>
 */
public class ShopServer {

	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private final int requestedPort;
	private HttpServer server;
	private ExecutorService executor;
	private final Map<String, JsonArray> tables = new LinkedHashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final List<Upload> uploads = new ArrayList<>();
	private final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private final List<Route> routes = new ArrayList<>();
	final SecureRandom random = new SecureRandom();
	private int orderSeq;

	/** port 0 takes a free port. Loads the seed; {@link #start()} opens the socket. */
	public ShopServer(int port) {
		this.requestedPort = port;
		JsonObject seed = loadSeed();
		for (Map.Entry<String, JsonElement> e : seed.entrySet())
			if (e.getValue().isJsonArray()) tables.put(e.getKey(), e.getValue().getAsJsonArray());
		for (String name : Arrays.asList("members", "shops", "products", "categories", "groupbuy", "flashsale",
				"payments", "regions", "feetemplates", "carts", "addresses", "shopcollect", "productcollect",
				"orders", "refunds", "comments", "predeposits", "texts")) {
			tables.putIfAbsent(name, new JsonArray());
		}
		new Accounts(this).register();
		new Orders(this).register();
		new Catalog(this).register();
		route("/img/**", r -> image(r.seg.get(r.seg.size() - 1)));
		route("/imgupload/**", r -> image(r.seg.get(r.seg.size() - 1)));
		route("/exampleservice/server/accident", this::upload);
		for (JsonElement o : t("orders")) Orders.normalize(this, o.getAsJsonObject());
	}

	public synchronized ShopServer start() {
		try {
			System.setProperty("java.awt.headless", "true");
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
			executor = Executors.newCachedThreadPool(r -> {
				Thread th = new Thread(r, "shop-server");
				th.setDaemon(true);
				return th;
			});
			server.setExecutor(executor);
			server.createContext("/", this::handle);
			server.start();
			return this;
		} catch (IOException e) {
			throw new IllegalStateException("cannot start the shop server", e);
		}
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	public int port() { return server.getAddress().getPort(); }

	/** "http://127.0.0.1:&lt;port&gt;" */
	public String baseUrl() { return "http://127.0.0.1:" + port(); }

	/** The live rows of one seed table (see the class comment); an empty array for an unknown name. */
	public synchronized JsonArray table(String name) {
		JsonArray a = tables.get(name);
		return a == null ? new JsonArray() : a;
	}

	/** The last verification code sent to this phone number or e-mail address, or null. */
	public synchronized String lastCode(String target) { return codes.get(key(target)); }

	/** The multipart uploads received at /ExampleService/server/accident, oldest first. */
	public synchronized List<Upload> uploads() { return new ArrayList<>(uploads); }

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		ShopServer s = new ShopServer(port).start();
		System.out.println("[ShopServer] listening on " + s.baseUrl());
		Thread.currentThread().join();
	}

	/** One multipart upload: its text fields, and the file part picPath. */
	public static final class Upload {
		public final Map<String, String> fields;
		public final String fileName;
		public final String fileContentType;
		public final byte[] file;

		Upload(Map<String, String> fields, String fileName, String fileContentType, byte[] file) {
			this.fields = Collections.unmodifiableMap(fields);
			this.fileName = fileName;
			this.fileContentType = fileContentType;
			this.file = file;
		}
	}

	// ---------------------------------------------------------------- request plumbing

	interface Handler {
		Object handle(Req r) throws Exception;
	}

	private static final class Route {
		final String[] parts;
		final Handler h;

		Route(String pattern, Handler h) {
			this.parts = trimSlashes(pattern.toLowerCase(Locale.ROOT)).split("/");
			this.h = h;
		}

		boolean matches(List<String> seg) {
			for (int i = 0; i < parts.length; i++) {
				if (parts[i].equals("**")) return seg.size() > i;
				if (i >= seg.size() || !(parts[i].equals("*") || parts[i].equals(seg.get(i).toLowerCase(Locale.ROOT))))
					return false;
			}
			return parts.length == seg.size();
		}
	}

	/** Registers a path pattern: "*" is one segment, a trailing "**" one or more. First match wins. */
	void route(String pattern, Handler h) { routes.add(new Route(pattern, h)); }

	/** One request: decoded path segments (original case), parameters by lower-case name, raw body. */
	static final class Req {
		final List<String> seg = new ArrayList<>();
		final Map<String, String> params = new HashMap<>();
		byte[] body = new byte[0];
		String contentType = "";
		String base;

		/** The first non-empty value among these parameter names, or "". */
		String p(String... names) {
			for (String n : names) {
				String v = params.get(n.toLowerCase(Locale.ROOT));
				if (v != null && !v.isEmpty()) return v;
			}
			return "";
		}

		String seg(int i) { return i < seg.size() ? seg.get(i) : ""; }

		int pInt(String name, int def) {
			try {
				return (int) Double.parseDouble(p(name).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	/** A finished reply. */
	static final class Res {
		final int status;
		final String type;
		final byte[] body;

		Res(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Res res;
		try {
			Req r = new Req();
			String host = ex.getRequestHeaders().getFirst("Host");
			r.base = host == null || host.isEmpty() ? baseUrl() : "http://" + host;
			String path = trimSlashes(ex.getRequestURI().getRawPath());
			if (!path.isEmpty()) {
				for (String s : path.split("/")) r.seg.add(decode(s, false));
			}
			try (InputStream in = ex.getRequestBody()) {
				r.body = in.readAllBytes();
			}
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			r.contentType = ct == null ? "" : ct;
			parseForm(ex.getRequestURI().getRawQuery(), r.params);
			if (!r.contentType.toLowerCase(Locale.ROOT).startsWith("multipart/"))
				parseForm(new String(r.body, StandardCharsets.ISO_8859_1), r.params);
			res = dispatch(r);
		} catch (Exception e) {
			e.printStackTrace();
			res = new Res(500, "text/plain; charset=utf-8", ("server error: " + e).getBytes(StandardCharsets.UTF_8));
		}
		ex.getResponseHeaders().set("Content-Type", res.type);
		ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(res.body);
		}
	}

	private Res dispatch(Req r) throws Exception {
		for (Route route : routes) {
			if (route.matches(r.seg)) {
				synchronized (this) {
					Object out = route.h.handle(r);
					return out instanceof Res ? (Res) out : json(expand((JsonElement) out, r.base));
				}
			}
		}
		return new Res(404, "text/plain; charset=utf-8", ("no such path: /" + String.join("/", r.seg)).getBytes(StandardCharsets.UTF_8));
	}

	static Res json(JsonElement e) {
		return new Res(200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
	}

	/** A bare text body, exactly as given (no newline). */
	static Res text(String s) { return new Res(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

	/** {"return": code} */
	static JsonObject ret(String code) { return obj("return", code); }

	/** A copy in which "/img/..." strings become absolute and "{BASE}" inside text becomes the base. */
	static JsonElement expand(JsonElement e, String base) {
		if (e == null || e.isJsonNull()) return JsonNull.INSTANCE;
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement x : e.getAsJsonArray()) a.add(expand(x, base));
			return a;
		}
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) o.add(x.getKey(), expand(x.getValue(), base));
			return o;
		}
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isString()) {
			String s = p.getAsString();
			if (s.startsWith("/img/")) return new JsonPrimitive(base + s);
			if (s.contains("{BASE}")) return new JsonPrimitive(s.replace("{BASE}", base));
		}
		return p;
	}

	static String trimSlashes(String s) { return s.replaceAll("^/+|/+$", ""); }

	/** Adds a=b&c=d pairs to the map under lower-case names; the first value of a name wins. */
	static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq), true).trim().toLowerCase(Locale.ROOT);
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
			if (!k.isEmpty()) into.putIfAbsent(k, v);
		}
	}

	/**
	 * Percent-decodes as UTF-8. Characters up to U+00FF are taken as bytes (that is how a raw UTF-8
	 * byte arrives through the request line or a body read as ISO-8859-1); a '%' that starts no
	 * escape stays as it is; '+' becomes a space when plus is true.
	 */
	static String decode(String s, boolean plus) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
				b.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
				i += 2;
			} else if (c == '+' && plus) {
				b.write(' ');
			} else if (c < 0x100) {
				b.write(c);
			} else {
				int cp = s.codePointAt(i);
				byte[] u = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
				b.write(u, 0, u.length);
				i += Character.charCount(cp) - 1;
			}
		}
		return new String(b.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(char c) { return Character.digit(c, 16); }

	// ---------------------------------------------------------------- state helpers

	JsonArray t(String name) { return table(name); }

	/** The first row whose field equals value (exactly), or null. */
	JsonObject row(String table, String field, String value) {
		for (JsonElement e : t(table)) if (s(e.getAsJsonObject(), field).equals(value)) return e.getAsJsonObject();
		return null;
	}

	/** The member with this login id, compared case-insensitively and trimmed, or null. */
	JsonObject member(String id) {
		if (id == null || id.trim().isEmpty()) return null;
		for (JsonElement e : t("members"))
			if (s(e.getAsJsonObject(), "MemLoginID").equalsIgnoreCase(id.trim())) return e.getAsJsonObject();
		return null;
	}

	/** The shop with this ShopID, or else the shop whose keeper has this login id, or null. */
	JsonObject shop(String id) {
		JsonObject s = row("shops", "ShopID", id);
		if (s == null && !id.isEmpty()) {
			for (JsonElement e : t("shops"))
				if (s(e.getAsJsonObject(), "MemLoginID").equalsIgnoreCase(id)) return e.getAsJsonObject();
		}
		return s;
	}

	JsonObject product(String guid) { return row("products", "Guid", guid); }

	/** A field as text: "" when missing or null. */
	static String s(JsonObject o, String k) {
		if (o == null) return "";
		JsonElement e = o.get(k);
		if (e == null || e.isJsonNull()) return "";
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static double d(JsonObject o, String k) {
		try {
			return Double.parseDouble(s(o, k).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static int i(JsonObject o, String k) { return (int) Math.round(d(o, k)); }

	static boolean flag(JsonObject o, String k) {
		String v = s(o, k);
		return v.equals("1") || v.equalsIgnoreCase("true");
	}

	static double round2(double v) { return Math.round(v * 100.0) / 100.0; }

	static String money(double v) { return String.format(Locale.ROOT, "%.2f", v); }

	static String now() { return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ROOT).format(new Date()); }

	static String guid() { return UUID.randomUUID().toString(); }

	/** An object from key, value pairs; a null value becomes JSON null. */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int k = 0; k + 1 < kv.length; k += 2) o.add((String) kv[k], el(kv[k + 1]));
		return o;
	}

	static JsonElement el(Object v) {
		if (v == null) return JsonNull.INSTANCE;
		if (v instanceof JsonElement) return (JsonElement) v;
		if (v instanceof Number) return new JsonPrimitive((Number) v);
		if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
		return new JsonPrimitive(v.toString());
	}

	/** {"Count": total, "Data": one page} with a 1-based page index. */
	static JsonObject page(List<JsonObject> all, int pageIndex, int pageCount) {
		JsonArray data = new JsonArray();
		int from = Math.max(0, (Math.max(1, pageIndex) - 1) * Math.max(1, pageCount));
		for (int k = from; k < all.size() && k < from + Math.max(1, pageCount); k++) data.add(all.get(k));
		return obj("Count", all.size(), "Data", data);
	}

	/** A fresh order number: yyyyMMddHHmmss and four digits. */
	String nextOrderNumber() {
		orderSeq = (orderSeq + 1) % 10000;
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date())
				+ String.format(Locale.ROOT, "%04d", orderSeq);
	}

	/** Makes a new six-digit code for a phone or e-mail address and "sends" it by logging it. */
	String sendCode(String target, boolean reuse) {
		String k = key(target);
		String code = codes.get(k);
		if (!reuse || code == null) {
			code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
			codes.put(k, code);
		}
		System.out.println("[ShopServer] verification code for " + target.trim() + ": " + code);
		return code;
	}

	boolean codeMatches(String target, String code) {
		String c = codes.get(key(target));
		return c != null && c.equals(code == null ? "" : code.trim());
	}

	private static String key(String target) { return target == null ? "" : target.trim().toLowerCase(Locale.ROOT); }

	// ---------------------------------------------------------------- seed, images, upload

	private static JsonObject loadSeed() {
		try (InputStream in = ShopServer.class.getResourceAsStream("/seed.json")) {
			if (in != null) {
				try (Reader rd = new InputStreamReader(in, StandardCharsets.UTF_8)) {
					return JsonParser.parseReader(rd).getAsJsonObject();
				}
			}
			for (String f : new String[] {"stubs/server/data/seed.json", "data/seed.json", "main/stubs/server/data/seed.json"}) {
				Path p = Paths.get(f);
				if (Files.exists(p))
					return JsonParser.parseString(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)).getAsJsonObject();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read seed.json", e);
		}
		throw new IllegalStateException("seed.json is neither on the class path nor in stubs/server/data");
	}

	/** A 96x96 PNG in a colour taken from the name, the same bytes for the same name. */
	private Res image(String name) throws IOException {
		String key = name.replaceAll("\\.[A-Za-z]+$", "");
		byte[] png = images.get(key);
		if (png == null) {
			BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			float hue = (key.hashCode() & 0xffff) / 65535f;
			g.setColor(Color.getHSBColor(hue, 0.55f, 0.85f));
			g.fillRect(0, 0, 96, 96);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			png = out.toByteArray();
			images.put(key, png);
		}
		return new Res(200, "image/png", png);
	}

	/** multipart/form-data split by its boundary: text parts become fields, picPath the file. */
	private Res upload(Req r) {
		String ct = r.contentType;
		int bi = ct.toLowerCase(Locale.ROOT).indexOf("boundary=");
		if (bi < 0)
			return new Res(400, "application/json; charset=utf-8", "{\"result\":\"not multipart\"}".getBytes(StandardCharsets.UTF_8));
		String boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new LinkedHashMap<>();
		String fileName = null;
		String fileType = null;
		byte[] file = null;
		int pos = indexOf(r.body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < r.body.length && r.body[start] == '-' && r.body[start + 1] == '-') break;
			start += 2; // CRLF after the boundary
			int next = indexOf(r.body, delim, start);
			if (next < 0) break;
			int headEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next) break;
			String head = new String(r.body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(r.body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = headerParam(head, "name");
			String fn = headerParam(head, "filename");
			if (fn != null) {
				fileName = fn;
				file = content;
				fileType = "application/octet-stream";
				for (String line : head.split("\r\n"))
					if (line.toLowerCase(Locale.ROOT).startsWith("content-type:")) fileType = line.substring(13).trim();
			} else if (name != null) {
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
		if (file == null)
			return new Res(400, "application/json; charset=utf-8", "{\"result\":\"no file part picPath\"}".getBytes(StandardCharsets.UTF_8));
		uploads.add(new Upload(fields, fileName, fileType, file));
		String label = fields.containsKey("picName") ? fields.get("picName") : fileName;
		return json(obj("result", "received " + label + " (" + file.length + " bytes)"));
	}

	private static String headerParam(String head, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[;\\s]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int k = Math.max(0, from); k <= hay.length - needle.length; k++) {
			for (int j = 0; j < needle.length; j++) if (hay[k + j] != needle[j]) continue outer;
			return k;
		}
		return -1;
	}
}
