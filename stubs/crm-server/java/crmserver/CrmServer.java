// Stand-in for the CRM server (stubs/, see README): plain JDK HTTP server on 127.0.0.1 answering the app's
// POSTs to pages/Mobile_CRM2.aspx, the URL shortener and the server pages/files, from an in-memory Store.
package crmserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CrmServer {
	/** Every module of the server; each server registers fresh instances of these classes (modules may keep fields). */
	public static final List<Module> MODULES = List.of(
			new SessionModule(), new GroupModule(), new AreaModule(), new PlaceModule(), new CartableModule(),
			new LogModule(), new UserModule(), new CustomerModule(), new EmailModule(), new SmsModule(),
			new FormModule(), new EventModule(), new ReportModule());

	public static final String SERVICE_PATH = "pages/Mobile_CRM2.aspx";
	public static final String SHORTENER_PATH = "UrlShorterService.asmx/SaveUrl_";
	/** The app versions this server serves: below MIN_VERSION -> error_update_app, above MAX_VERSION -> error_update_server. */
	public static final int MIN_VERSION = 1;
	public static final int MAX_VERSION = 10;
	/** This server's own range (a test may narrow it to see the app's update messages). */
	public volatile int minVersion = MIN_VERSION, maxVersion = MAX_VERSION;
	/** Actions answered without a session (log in, the accounts server, feedback). */
	public static final Set<String> NO_SESSION_ACTIONS = Set.of(
			"RVCRM_01_01", "RVCRM_01_05", "RVCRM_01_06", "RVCRM_01_07", "RVCRM_01_08", "RVCRM_01_09", "RVCRM_00_01");

	private final HttpServer http;
	private final ExecutorService executor;
	private final Store store;
	private final Map<String, Action> actions = new ConcurrentHashMap<>();
	private final Map<String, PageHandler> pages = new ConcurrentHashMap<>();

	private CrmServer(int port) throws IOException {
		store = new Store();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		page("/s/", this::shortPage);
		for (Module m : MODULES) {
			try {
				m.getClass().getDeclaredConstructor().newInstance().register(this);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("module " + m.getClass().getSimpleName() + " needs a no-argument constructor", e);
			}
		}
	}

	public static CrmServer start(int port) throws IOException {
		CrmServer server = new CrmServer(port);
		server.http.start();
		return server;
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public Store store() {
		return store;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public void action(String name, Action action) {
		actions.put(name, action);
	}

	public void page(String prefix, PageHandler handler) {
		pages.put(prefix, handler);
	}

	public static void main(String[] args) throws IOException {
		CrmServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
		System.out.println(server.url());
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
				byte[] body = ex.getRequestBody().readAllBytes();
				if (path.endsWith(SERVICE_PATH)) {
					send(ex, 200, "application/json; charset=utf-8", dispatch(ex, body).toString().getBytes(StandardCharsets.UTF_8));
					return;
				}
				if (path.endsWith(SHORTENER_PATH)) {
					send(ex, 200, "application/json; charset=utf-8", shorten(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
					return;
				}
				send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			String prefix = null;
			for (String p : pages.keySet())
				if (path.startsWith(p) && (prefix == null || p.length() > prefix.length()))
					prefix = p;
			Page page = prefix == null ? null : pages.get(prefix).get(path, parseForm(ex.getRequestURI().getRawQuery()));
			if (page == null)
				send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, page.contentType(), page.body());
		} catch (Exception e) {
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private Reply dispatch(HttpExchange ex, byte[] body) {
		try {
			Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
			Map<String, Upload> files = new LinkedHashMap<>();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data"))
				parseMultipart(type, body, params, files);
			else
				params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
			return dispatch(params, files);
		} catch (Exception e) {
			return Reply.error(e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	/** The frame rules (version, ended domain, session), then the action. */
	Reply dispatch(Map<String, String> params, Map<String, Upload> files) throws Exception {
		String action = params.getOrDefault("action", "");
		String version = params.get("version");
		if (version != null && !version.isBlank()) {
			int v = Integer.parseInt(version.trim());
			if (v < minVersion)
				return Reply.error("error_update_app");
			if (v > maxVersion)
				return Reply.error("error_update_server");
		}
		JsonObject session = null;
		String loginId = params.get("loginId");
		if (loginId != null && !loginId.isEmpty()) {
			JsonObject s = store.find("sessions", "loginId", loginId);
			if (s != null && Json.bool(s, "active"))
				session = s;
		}
		String domain = session != null ? Json.str(session, "domain") : params.get("domain");
		if (domain != null && domainEnded(domain))
			return Reply.error("error_end_domain_time");
		Request req = new Request(action, params, files, store, session);
		if (session == null && !NO_SESSION_ACTIONS.contains(action))
			return Reply.error(Json.tr(req, "Your session has ended, please sign in again", "نشست شما به پایان رسیده است، لطفا دوباره وارد شوید"));
		Action a = actions.get(action);
		if (a == null)
			return Reply.error("unknown action");
		try {
			Reply reply = a.handle(req);
			return reply == null ? Reply.ok(null) : reply;
		} catch (Exception e) {
			return Reply.error(e.getMessage() == null ? e.toString() : e.getMessage());
		}
	}

	/** A domain of table "domains" whose endDate ("yyyy/MM/dd" or "yyyy-MM-dd") is past, missing or unreadable. */
	public boolean domainEnded(String domain) {
		JsonObject d = store.find("domains", "domain", domain);
		if (d == null)
			return false;
		Date end = parseDate(Json.str(d, "endDate"));
		return end == null || end.before(new Date());
	}

	public static Date parseDate(String text) {
		if (text == null || text.isEmpty())
			return null;
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
			String t = text.replace('-', '/');
			return f.parse(t.length() <= 10 ? t + " 23:59" : t);
		} catch (ParseException e) {
			return null;
		}
	}

	static Map<String, String> parseForm(String text) {
		Map<String, String> map = new LinkedHashMap<>();
		if (text == null || text.isEmpty())
			return map;
		for (String pair : text.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}

	static void parseMultipart(String contentType, byte[] body, Map<String, String> params, Map<String, Upload> files) {
		String boundary = null;
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase(Locale.ROOT).startsWith("boundary="))
				boundary = part.substring(9).replace("\"", "");
		}
		if (boundary == null)
			throw new IllegalArgumentException("multipart without boundary");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start = skipLineEnd(body, start);
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
				end -= 2;
			else if (end >= 1 && body[end - 1] == '\n')
				end -= 1;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int dataStart = headerEnd + 4;
			if (headerEnd < 0 || headerEnd > end) {
				headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
				dataStart = headerEnd + 2;
			}
			if (headerEnd >= 0 && headerEnd <= end) {
				String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
				String name = null, fileName = null, type = "application/octet-stream";
				for (String line : headers.split("\r?\n")) {
					String lower = line.toLowerCase(Locale.ROOT);
					if (lower.startsWith("content-disposition:")) {
						name = headerParam(line, "name");
						fileName = headerParam(line, "filename");
					} else if (lower.startsWith("content-type:")) {
						type = line.substring(13).trim();
					}
				}
				byte[] data = java.util.Arrays.copyOfRange(body, Math.min(dataStart, end), end);
				if (name != null) {
					if (fileName != null)
						files.put(name, new Upload(fileName, type, data));
					else
						params.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String headerParam(String line, String key) {
		for (String part : line.split(";")) {
			part = part.trim();
			int eq = part.indexOf('=');
			if (eq > 0 && part.substring(0, eq).trim().equalsIgnoreCase(key)) {
				String v = part.substring(eq + 1).trim();
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2)
					v = v.substring(1, v.length() - 1);
				return v;
			}
		}
		return null;
	}

	private static int skipLineEnd(byte[] b, int i) {
		if (i < b.length && b[i] == '\r')
			i++;
		if (i < b.length && b[i] == '\n')
			i++;
		return i;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---- the URL shortener (UrlShortener: JSON {LongUrl, WishUrl, AllowDuplicate, Mode} -> {"d":{status,url,message}}) ----

	private String shorten(String body) {
		JsonObject d = new JsonObject();
		try {
			JsonObject in = JsonParser.parseString(body).getAsJsonObject();
			String longUrl = Json.str(in, "LongUrl");
			String wish = Json.str(in, "WishUrl");
			boolean allowDuplicate = Json.bool(in, "AllowDuplicate");
			if (longUrl.isEmpty())
				throw new IllegalArgumentException("LongUrl is empty");
			JsonObject row;
			synchronized (store.lock()) {
				row = allowDuplicate ? null : store.find("shortUrls", "longUrl", longUrl);
				if (row == null) {
					if (!wish.isEmpty() && store.find("shortUrls", "code", wish) != null) {
						d.addProperty("status", "error");
						d.addProperty("url", "");
						d.addProperty("message", "the wished address is taken");
						return wrap(d);
					}
					String code = wish;
					while (code.isEmpty() || store.find("shortUrls", "code", code) != null)
						code = UUID.randomUUID().toString().replace("-", "").substring(0, 6);
					row = Json.obj("code", code, "longUrl", longUrl, "mode", Json.integer(in, "Mode", 0), "date", Json.now());
					store.table("shortUrls").add(row);
				}
			}
			d.addProperty("status", "success");
			d.addProperty("url", url() + "s/" + Json.str(row, "code"));
			d.addProperty("message", "");
		} catch (Exception e) {
			d.addProperty("status", "error");
			d.addProperty("url", "");
			d.addProperty("message", e.getMessage() == null ? e.toString() : e.getMessage());
		}
		return wrap(d);
	}

	private static String wrap(JsonObject d) {
		JsonObject o = new JsonObject();
		o.add("d", d);
		return Json.GSON.toJson(o);
	}

	/** GET s/<code>: a page naming the long URL; Redirect (0) and IFrame (1) also redirect/embed it. */
	private Page shortPage(String path, Map<String, String> query) {
		JsonObject row = store.find("shortUrls", "code", path.substring("/s/".length()));
		if (row == null)
			return null;
		String longUrl = escape(Json.str(row, "longUrl"));
		int mode = Json.integer(row, "mode", 0);
		String head = mode == 0 ? "<meta http-equiv=\"refresh\" content=\"0; url=" + longUrl + "\">" : "";
		String body = mode == 1 ? "<iframe src=\"" + longUrl + "\" style=\"width:100%;height:90vh;border:0\"></iframe>"
				: mode == 2 ? "<p>Open this address on a computer:</p>" : "<p>Redirecting to</p>";
		return Page.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + longUrl + "</title>" + head
				+ "</head><body>" + body + "<p><a href=\"" + longUrl + "\">" + longUrl + "</a></p></body></html>");
	}

	public static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
