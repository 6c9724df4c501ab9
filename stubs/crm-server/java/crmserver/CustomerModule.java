// Stand-in for the CRM server (stubs/, see README): module CustomerModule. Customers (persons and companies) of table
// "customers" with their form (table "customerFields"), pictures, attachments, invoices, lead sources, the bodies of
// the e-mails and SMS a customer card lists, and the pages the customer screens open (files, invoice view, workflow).
package crmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CustomerModule implements Module {
	static final String CUSTOMERS = "customers";
	static final String FIELDS = "customerFields";
	static final String ATTACHMENTS = "customerAttachments";
	static final String INVOICES = "invoices";
	static final String LEAD_SOURCES = "leadSources";
	static final String VIEWS = "customerViews";
	static final String WORKFLOWS = "workflows";
	static final String FILES = "files";
	/** The keys of the contact values a customer holds as lists (field modes 1..8). */
	static final Set<String> CONTACT_KEYS = Set.of("telephone", "fax", "post", "email", "website", "address", "other", "mobile");

	private CrmServer server;

	@Override
	public void register(CrmServer server) {
		this.server = server;
		server.action("RVCRM_06_01", this::form);
		server.action("RVCRM_06_02", this::list);
		server.action("RVCRM_06_03", this::save);
		server.action("RVCRM_06_04", this::related);
		server.action("RVCRM_06_05", this::listMini);
		server.action("RVCRM_06_07", this::uploadPicture);
		server.action("RVCRM_06_08", this::deletePicture);
		server.action("RVCRM_06_09", this::attachments);
		server.action("RVCRM_06_10", this::deleteAttachment);
		server.action("RVCRM_06_11", this::uploadAttachment);
		server.action("RVCRM_06_12", this::invoices);
		server.action("RVCRM_06_13", this::delete);
		server.action("RVCRM_06_14", this::emails);
		server.action("RVCRM_06_15", this::smsList);
		server.action("RVCRM_06_16", req -> Reply.ok(leadSourceList(req)));
		server.action("RVCRM_08_01", this::emailBody);
		server.action("RVCRM_09_01", this::smsBody);
		server.page("/files/customer/", (path, query) -> filePage(server.store(), path));
		server.page("/factor/view", this::invoicePage);
		server.page("/pages/mobile_wf_show.aspx", this::workflowPage);
	}

	// ---- helpers shared by the customer, e-mail and SMS modules ----

	/** A row's text field for the client's language: field + "_fa" for Persian when present. */
	static String trField(Request req, JsonObject row, String field) {
		String fa = Json.str(row, field + "_fa");
		return Json.lang(req).equals("fa") && !fa.isEmpty() ? fa : Json.str(row, field);
	}

	/** The current user's usercode ("" without a session). */
	static String userCode(Request req) {
		return Json.str(req.user(), "usercode");
	}

	/** A user flag of table "users" (e.g. emailAccess); true unless the row sets it false. */
	static boolean allowed(Request req, String flag) {
		JsonObject user = req.user();
		return user != null && (!user.has(flag) || Json.bool(user, flag));
	}

	/** The date part of a stored "yyyy/MM/dd HH:mm" as the client's short date ("fa": Persian yyyy/MM/dd, else MM/dd/yyyy). */
	static String clientDate(String stored, String lang) {
		LocalDate d = storedDate(stored);
		if (d == null)
			return "";
		if (lang.equals("fa")) {
			int[] j = toJalali(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
			return String.format(Locale.US, "%d/%02d/%02d", j[0], j[1], j[2]);
		}
		return String.format(Locale.US, "%02d/%02d/%d", d.getMonthValue(), d.getDayOfMonth(), d.getYear());
	}

	/** The time part ("HH:mm") of a stored date-time. */
	static String clientTime(String stored) {
		return stored != null && stored.length() >= 16 ? stored.substring(11, 16) : "";
	}

	static LocalDate storedDate(String stored) {
		try {
			String[] p = stored.substring(0, 10).split("[/-]");
			return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A client short date: Persian "yyyy/MM/dd" (year below 1700), Gregorian "yyyy/MM/dd" or "MM/dd/yyyy"; null if unreadable. */
	static LocalDate parseClientDate(String text) {
		try {
			String[] p = text.trim().split("/");
			int a = Integer.parseInt(p[0]), b = Integer.parseInt(p[1]), c = Integer.parseInt(p[2]);
			if (a > 31) {
				if (a < 1700) {
					int[] g = toGregorian(a, b, c);
					return LocalDate.of(g[0], g[1], g[2]);
				}
				return LocalDate.of(a, b, c);
			}
			return LocalDate.of(c, a, b);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Gregorian to Persian (solar hijri) calendar date. */
	static int[] toJalali(int gy, int gm, int gd) {
		int[] monthStart = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
		int gy2 = gm > 2 ? gy + 1 : gy;
		int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + monthStart[gm - 1];
		int jy = -1595 + 33 * (days / 12053);
		days %= 12053;
		jy += 4 * (days / 1461);
		days %= 1461;
		if (days > 365) {
			jy += (days - 1) / 365;
			days = (days - 1) % 365;
		}
		if (days < 186)
			return new int[]{jy, 1 + days / 31, 1 + days % 31};
		return new int[]{jy, 7 + (days - 186) / 30, 1 + (days - 186) % 30};
	}

	/** Persian (solar hijri) to Gregorian calendar date. */
	static int[] toGregorian(int jy, int jm, int jd) {
		jy += 1595;
		int days = -355668 + 365 * jy + (jy / 33) * 8 + ((jy % 33) + 3) / 4 + jd + (jm < 7 ? (jm - 1) * 31 : (jm - 7) * 30 + 186);
		int gy = 400 * (days / 146097);
		days %= 146097;
		if (days > 36524) {
			gy += 100 * (--days / 36524);
			days %= 36524;
			if (days >= 365)
				days++;
		}
		gy += 4 * (days / 1461);
		days %= 1461;
		if (days > 365) {
			gy += (days - 1) / 365;
			days = (days - 1) % 365;
		}
		int gd = days + 1;
		boolean leap = (gy % 4 == 0 && gy % 100 != 0) || gy % 400 == 0;
		int[] monthDays = {0, 31, leap ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		int gm = 0;
		while (gm < 12 && gd > monthDays[gm + 1]) {
			gm++;
			gd -= monthDays[gm];
		}
		return new int[]{gy, gm + 1, gd};
	}

	/** The customer with this id in the domain, null if none. */
	static JsonObject customer(Store store, String domain, int id) {
		for (JsonObject c : store.rows(CUSTOMERS, r -> Json.integer(r, "id", 0) == id && domain.equals(Json.str(r, "domain"))))
			return c;
		return null;
	}

	static String customerName(Store store, String domain, int id) {
		return id == 0 ? "" : Json.str(customer(store, domain, id), "name");
	}

	/** A list field of a row as strings ([] when absent). */
	static List<String> strings(JsonObject row, String field) {
		List<String> list = new ArrayList<>();
		if (row != null && row.has(field) && row.get(field).isJsonArray())
			for (JsonElement e : row.getAsJsonArray(field))
				list.add(e.isJsonPrimitive() ? e.getAsString() : e.toString());
		return list;
	}

	static String first(JsonObject row, String field) {
		List<String> list = strings(row, field);
		return list.isEmpty() ? "" : list.get(0);
	}

	/** The domain's customer holding this contact value (mobile, email...), 0 if none. */
	static int customerByContact(Store store, String domain, String key, String value) {
		String v = value.trim();
		for (JsonObject c : store.rows(CUSTOMERS, r -> domain.equals(Json.str(r, "domain"))))
			for (String s : strings(c, key))
				if (s.trim().equalsIgnoreCase(v))
					return Json.integer(c, "id", 0);
		return 0;
	}

	/** Keeps an uploaded file in table "files" under path (no leading "/"); returns "../" + path, as the app stores paths. */
	static String keepFile(Store store, String path, Upload upload) {
		synchronized (store.lock()) {
			store.remove(FILES, r -> path.equals(Json.str(r, "path")));
			store.table(FILES).add(Json.obj("path", path, "contentType", upload.contentType(),
					"data", Base64.getEncoder().encodeToString(upload.data())));
		}
		return "../" + path;
	}

	static void dropFile(Store store, String relPath) {
		String path = relPath.startsWith("../") ? relPath.substring(3) : relPath;
		store.remove(FILES, r -> path.equals(Json.str(r, "path")));
	}

	/** GET of a kept file: the row of table "files" whose path is the request path. */
	static Page filePage(Store store, String path) {
		JsonObject row = store.find(FILES, "path", path.startsWith("/") ? path.substring(1) : path);
		if (row == null)
			return null;
		String type = Json.str(row, "contentType");
		return new Page(type.isEmpty() ? "application/octet-stream" : type, Base64.getDecoder().decode(Json.str(row, "data")));
	}

	/** The single uploaded file of a multipart request, or an error. */
	static Upload upload(Request req) {
		if (req.files().isEmpty())
			throw new IllegalArgumentException("no file");
		return req.files().values().iterator().next();
	}

	/** A file name safe in a path: letters, digits, dot, dash and underscore kept. */
	static String safeName(String name) {
		String n = name == null ? "" : name.replaceAll(".*[/\\\\]", "").replaceAll("[^\\p{L}\\p{N}._-]", "_");
		return n.isEmpty() ? "file" : n;
	}

	/** Persian and Arabic digits as ASCII: the form's text boxes hand back numbers as the client shows them. */
	static String latinDigits(String text) {
		StringBuilder sb = new StringBuilder(text);
		for (int i = 0; i < sb.length(); i++) {
			char ch = sb.charAt(i);
			if (ch >= '\u06f0' && ch <= '\u06f9' || ch >= '\u0660' && ch <= '\u0669')
				sb.setCharAt(i, (char) ('0' + (ch & 0xf)));
		}
		return sb.toString();
	}

	static String html(String text) {
		return CrmServer.escape(text == null ? "" : text).replace("\r\n", "\n").replace("\n", "<br />");
	}

	/** Adds a system row to the customer's activity log (table "logs" of LogModule). */
	static void log(Request req, int custCode, int mode, String title, String text, int linkType, int linkCode) {
		Store store = req.store();
		synchronized (store.lock()) {
			store.table("logs").add(Json.obj("id", store.nextId("logs", "id"), "domain", req.domain(), "mode", mode,
					"title", title, "text", text, "date", Json.now(), "userCode", userCode(req), "custCode", custCode,
					"customerName", customerName(store, req.domain(), custCode), "linkCode", String.valueOf(linkCode),
					"linkType", linkType, "isSystem", true));
		}
	}

	// ---- RVCRM_06_01: the form / card of a person or company ----

	private Reply form(Request req) {
		Store store = req.store();
		String domain = req.domain();
		int custCode = req.intParam("custCode", 0);
		int mode = req.intParam("mode", 0); // 0 view, 1 edit, 2 insert
		boolean isCompany = "true".equalsIgnoreCase(req.param("isCompany", "false"));
		JsonObject c = null;
		if (mode != 2) {
			c = customer(store, domain, custCode);
			if (c == null)
				return Reply.error(Json.tr(req, "The customer was not found.", "مشتری پیدا نشد."));
			isCompany = Json.bool(c, "isCompany");
		}
		if (mode == 0)
			recordView(req, custCode);
		JsonArray fields = new JsonArray();
		List<JsonObject> defs = store.rows(FIELDS, null);
		defs.sort(Comparator.comparingInt(d -> Json.integer(d, "id", 0)));
		for (JsonObject def : defs) {
			String forWhom = Json.str(def, "for");
			if (forWhom.equals("person") && isCompany || forWhom.equals("company") && !isCompany)
				continue;
			if (Json.str(def, "show").equals("view") && mode != 0)
				continue;
			addField(req, fields, def, c, mode);
		}
		JsonArray data = new JsonArray();
		data.add(fields);
		data.add(allowed(req, "customerDelete"));
		data.add(allowed(req, "customerEdit"));
		return Reply.ok(data);
	}

	private void recordView(Request req, int custCode) {
		String user = userCode(req);
		Store store = req.store();
		synchronized (store.lock()) {
			store.remove(VIEWS, r -> user.equals(Json.str(r, "userCode")) && Json.integer(r, "custCode", 0) == custCode);
			store.table(VIEWS).add(Json.obj("domain", req.domain(), "userCode", user, "custCode", custCode, "date", Json.now()));
		}
	}

	private static JsonObject field(JsonObject def, String title, String value, String valueCode, boolean duplicate) {
		JsonObject f = Json.obj("id", Json.integer(def, "id", 0), "code", Json.integer(def, "code", Json.integer(def, "id", 0)),
				"title", title, "mode", Json.integer(def, "mode", 7), "type", Json.integer(def, "type", 1),
				"required", Json.bool(def, "required"), "value", value, "valueCode", valueCode, "isDuplicate", duplicate);
		f.add("list", new JsonArray());
		f.add("selectedList", new JsonArray());
		return f;
	}

	private static JsonArray pairs(List<String[]> items) {
		JsonArray a = new JsonArray();
		for (String[] item : items)
			a.add(Json.array(Arrays.asList(item)));
		return a;
	}

	/** The [code, label] list of a field definition for the client's language. */
	private static List<String[]> defList(Request req, JsonObject def) {
		String key = Json.lang(req).equals("fa") && def.has("list_fa") ? "list_fa" : "list";
		List<String[]> list = new ArrayList<>();
		if (def.has(key))
			for (JsonElement e : def.getAsJsonArray(key))
				list.add(new String[]{e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray().get(1).getAsString()});
		return list;
	}

	private void addField(Request req, JsonArray fields, JsonObject def, JsonObject c, int mode) {
		Store store = req.store();
		String domain = req.domain();
		String key = Json.str(def, "key");
		String title = trField(req, def, "title");
		int type = Json.integer(def, "type", 1);
		JsonObject f;
		switch (key) {
			case "prefix" -> {
				String code = Json.str(c, "prefix");
				String label = "";
				for (String[] item : defList(req, def))
					if (item[0].equals(code))
						label = item[1];
				f = field(def, title, label, label.isEmpty() ? "" : code, false);
				f.add("list", pairs(defList(req, def)));
			}
			case "name", "title", "comment" -> f = field(def, title, Json.str(c, key), "", false);
			case "company" -> {
				int companyId = Json.integer(c, "companyId", 0);
				String name = customerName(store, domain, companyId);
				f = field(def, title, name, name.isEmpty() ? "" : String.valueOf(companyId), false);
			}
			case "group" -> {
				f = field(def, title, "", "", false);
				f.add("selectedList", pairs(named(store, domain, strings(c, "groups"), "groups")));
			}
			case "activity" -> {
				f = field(def, title, "", "", false);
				f.add("selectedList", pairs(named(store, domain, strings(c, "areas"), "areas")));
			}
			case "leadSources" -> {
				f = field(def, title, "", "", false);
				List<String[]> all = new ArrayList<>();
				Map<String, String> names = new LinkedHashMap<>();
				for (JsonElement e : leadSourceList(req)) {
					String[] item = {e.getAsJsonArray().get(0).getAsString(), e.getAsJsonArray().get(1).getAsString()};
					all.add(item);
					names.put(item[0], item[1]);
				}
				f.add("list", pairs(all));
				List<String[]> selected = new ArrayList<>();
				if (c != null && c.has("leadSources"))
					for (JsonElement e : c.getAsJsonArray("leadSources")) {
						JsonArray s = e.getAsJsonArray();
						String code = s.get(0).getAsString();
						String extra = s.size() > 1 ? s.get(1).getAsString() : "";
						String name = names.getOrDefault(code, code);
						selected.add(extra.isEmpty() ? new String[]{code, name} : new String[]{code, name, extra});
					}
				f.add("selectedList", pairs(selected));
			}
			case "place" -> {
				String code = Json.str(c, "placeCode");
				String number = Json.str(c, "placeNumber");
				String name = code.isEmpty() ? "" : placeName(store, domain, code, Json.str(c, "placeName"));
				f = field(def, title, name.isEmpty() ? "" : name + (number.isEmpty() ? "" : "(" + number + ")"),
						code.isEmpty() ? "" : code + (number.isEmpty() ? "" : "," + number), false);
			}
			case "rating" -> {
				int rating = Json.integer(c, "rating", 0);
				f = field(def, title, rating == 0 ? "" : String.valueOf(rating), "", false);
			}
			case "creator" -> {
				JsonObject user = store.find("users", "usercode", Json.str(c, "creator"));
				f = field(def, title, Json.str(user, "name"), user == null ? "" : Json.str(user, "custCode"), false);
			}
			case "createDate" -> f = field(def, title, clientDate(Json.str(c, "createDate"), Json.lang(req)), "", false);
			case "user" -> f = field(def, title, linkedUser(store, domain, Json.integer(c, "id", 0)), "", false);
			case "picture" -> f = field(def, title, Json.str(c, "picture"), "", false);
			case "subCustomer" -> {
				f = field(def, title, "", "", false);
				List<String[]> people = new ArrayList<>();
				int id = Json.integer(c, "id", 0);
				for (JsonObject p : store.rows(CUSTOMERS, r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "companyId", 0) == id))
					people.add(new String[]{Json.str(p, "id"), Json.str(p, "name"), Json.str(p, "title"), Json.str(p, "picture")});
				f.add("selectedList", pairs(people));
			}
			case "lastInvoice" -> {
				JsonObject inv = null;
				for (JsonObject i : invoicesOf(store, domain, Json.integer(c, "id", 0)))
					inv = i;
				f = field(def, title, inv == null ? "" : invoiceType(req, Json.integer(inv, "typeId", 3)) + " " + Json.str(inv, "code"),
						inv == null ? "" : Json.str(inv, "id"), false);
			}
			default -> {
				if (CONTACT_KEYS.contains(key)) {
					List<String> values = mode == 2 ? List.of() : strings(c, key);
					if (values.isEmpty())
						fields.add(field(def, title, "", "", false));
					for (int i = 0; i < values.size(); i++)
						fields.add(field(def, title, values.get(i), "", i > 0));
					return;
				}
				// a custom field: a list of [value, valueCode]
				List<String[]> values = new ArrayList<>();
				JsonObject custom = c != null && c.has("custom") ? c.getAsJsonObject("custom") : new JsonObject();
				if (mode != 2 && custom.has(key))
					for (JsonElement e : custom.getAsJsonArray(key))
						values.add(new String[]{e.getAsJsonArray().get(0).getAsString(),
								e.getAsJsonArray().size() > 1 ? e.getAsJsonArray().get(1).getAsString() : ""});
				if (values.isEmpty())
					values.add(new String[]{"", ""});
				for (int i = 0; i < values.size(); i++) {
					String value = values.get(i)[0], valueCode = values.get(i)[1];
					if (type == 9 && !valueCode.isEmpty()) // customerLink_: the linked customer's current name
						value = customerName(store, domain, Integer.parseInt(valueCode));
					if (type == 5 && storedDate(value) != null) // date_: kept as yyyy/MM/dd, sent as the client's short date
						value = clientDate(value, Json.lang(req));
					if (type == 8 && !valueCode.isEmpty()) // list_: the label of the picked code
						for (String[] item : defList(req, def))
							if (item[0].equals(valueCode))
								value = item[1];
					if (type == 4 && mode == 0 && !value.isEmpty()) // boolean_ shown as text on the card
						value = value.equals("1") ? Json.tr(req, "Yes", "بله") : Json.tr(req, "No", "خیر");
					JsonObject row = field(def, title, value, valueCode, i > 0);
					row.add("list", pairs(defList(req, def)));
					fields.add(row);
				}
				return;
			}
		}
		fields.add(f);
	}

	/** [code, name] pairs of codes looked up in a lookup table (groups, areas) of the domain. */
	private static List<String[]> named(Store store, String domain, List<String> codes, String table) {
		List<String[]> list = new ArrayList<>();
		for (String code : codes) {
			JsonObject row = lookup(store, table, domain, code);
			list.add(new String[]{code, row == null ? code : Json.str(row, "name")});
		}
		return list;
	}

	private static JsonObject lookup(Store store, String table, String domain, String code) {
		for (JsonObject r : store.rows(table, r -> code.equals(Json.str(r, "code"))
				&& (!r.has("domain") || domain.equals(Json.str(r, "domain")))))
			return r;
		return null;
	}

	private static String placeName(Store store, String domain, String code, String fallback) {
		JsonObject row = lookup(store, "places", domain, code);
		return row == null ? fallback : Json.str(row, "name");
	}

	/** The usercode of the domain's user whose own customer record this is ("" if none). */
	static String linkedUser(Store store, String domain, int custCode) {
		for (JsonObject u : store.rows("users", r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "custCode", 0) == custCode))
			return Json.str(u, "usercode");
		return "";
	}

	// ---- RVCRM_06_03: insert or update from the posted fields ----

	private Reply save(Request req) {
		Store store = req.store();
		String domain = req.domain();
		int custCode = req.intParam("custCode", 0);
		boolean isCompany = "true".equalsIgnoreCase(req.param("isCompany", "false"));
		JsonArray posted = JsonParser.parseString(req.param("fields", "[]")).getAsJsonArray();
		Map<Integer, JsonObject> defs = new LinkedHashMap<>();
		for (JsonObject d : store.rows(FIELDS, null))
			defs.put(Json.integer(d, "id", 0), d);
		// the posted rows per field key, duplicates after their original
		Map<String, List<JsonObject>> byKey = new LinkedHashMap<>();
		Map<String, JsonObject> defByKey = new LinkedHashMap<>();
		for (JsonElement e : posted) {
			JsonObject f = e.getAsJsonObject();
			JsonObject def = defs.get(Json.integer(f, "id", 0));
			if (def == null || Json.str(def, "show").equals("view"))
				continue;
			String key = Json.str(def, "key");
			byKey.computeIfAbsent(key, k -> new ArrayList<>()).add(f);
			defByKey.put(key, def);
			boolean empty = List.of("group", "activity", "leadSources").contains(key)
					? !f.has("selectedList") || f.getAsJsonArray("selectedList").isEmpty() : Json.str(f, "value").trim().isEmpty();
			if (Json.bool(def, "required") && empty && !Json.bool(f, "isDuplicate"))
				return Reply.error(Json.tr(req, "Please fill in " + Json.str(def, "title") + ".", "لطفا " + Json.str(def, "title_fa") + " را وارد کنید."));
		}
		synchronized (store.lock()) {
			JsonObject c;
			if (custCode == 0) {
				if (byKey.get("name") == null)
					return Reply.error(Json.tr(req, "Please fill in the name.", "لطفا نام را وارد کنید."));
				c = Json.obj("id", store.nextId(CUSTOMERS, "id"), "domain", domain, "isCompany", isCompany,
						"creator", userCode(req), "createDate", Json.now());
			} else {
				c = customer(store, domain, custCode);
				if (c == null)
					return Reply.error(Json.tr(req, "The customer was not found.", "مشتری پیدا نشد."));
			}
			for (Map.Entry<String, List<JsonObject>> entry : byKey.entrySet()) {
				String key = entry.getKey();
				List<JsonObject> rows = entry.getValue();
				JsonObject f = rows.get(0);
				String value = Json.str(f, "value").trim();
				String valueCode = Json.str(f, "valueCode").trim();
				switch (key) {
					case "prefix" -> c.addProperty("prefix", value.isEmpty() ? "" : valueCode);
					case "name", "title", "comment" -> c.addProperty(key, value);
					case "company" -> c.addProperty("companyId", value.isEmpty() || valueCode.isEmpty() ? 0 : Integer.parseInt(valueCode));
					case "group", "activity" -> {
						List<String> codes = new ArrayList<>();
						for (JsonElement s : f.getAsJsonArray("selectedList"))
							codes.add(s.getAsJsonArray().get(0).getAsString());
						c.add(key.equals("group") ? "groups" : "areas", Json.array(codes));
					}
					case "leadSources" -> {
						JsonArray list = new JsonArray();
						for (JsonElement s : f.getAsJsonArray("selectedList")) {
							JsonArray a = s.getAsJsonArray();
							list.add(Json.array(List.of(a.get(0).getAsString(), a.size() == 3 ? a.get(2).getAsString() : "")));
						}
						c.add("leadSources", list);
					}
					case "place" -> {
						String[] code = valueCode.split(",", 2);
						c.addProperty("placeCode", value.isEmpty() ? "" : code[0]);
						c.addProperty("placeNumber", value.isEmpty() || code.length < 2 ? "" : code[1]);
						c.addProperty("placeName", value.replaceAll("\\(.*\\)$", ""));
					}
					case "rating" -> c.addProperty("rating", value.isEmpty() ? 0 : Integer.parseInt(latinDigits(value)));
					default -> {
						if (CONTACT_KEYS.contains(key)) {
							List<String> values = new ArrayList<>();
							for (JsonObject r : rows)
								if (!Json.str(r, "value").trim().isEmpty())
									values.add(latinDigits(Json.str(r, "value").trim()));
							c.add(key, Json.array(values));
						} else {
							JsonArray values = new JsonArray();
							for (JsonObject r : rows) {
								int type = Json.integer(defByKey.get(key), "type", 1);
								String v = type == 2 || type == 3 || type == 5 ? latinDigits(Json.str(r, "value").trim()) : Json.str(r, "value").trim();
								LocalDate date = type == 5 ? parseClientDate(v) : null;
								if (!v.isEmpty())
									values.add(Json.array(List.of(date == null ? v : date.toString().replace('-', '/'), Json.str(r, "valueCode").trim())));
							}
							if (!c.has("custom"))
								c.add("custom", new JsonObject());
							c.getAsJsonObject("custom").add(key, values);
						}
					}
				}
			}
			if (custCode == 0)
				store.table(CUSTOMERS).add(c);
			// the linked user's name follows the customer record
			String name = Json.str(c, "name");
			for (JsonObject u : store.rows("users", r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "custCode", 0) == Json.integer(c, "id", 0)))
				u.addProperty("name", name);
			return Reply.ok(new JsonPrimitive(Json.integer(c, "id", 0)));
		}
	}

	// ---- RVCRM_06_02 / 06_05: lists ----

	/** The row the lists send: {id, name, detail, picture, isCompany}. */
	private static JsonObject listRow(JsonObject c, int extraField) {
		boolean company = Json.bool(c, "isCompany");
		String detail;
		if (extraField == 1)
			detail = first(c, "mobile");
		else if (extraField == 2)
			detail = first(c, "email");
		else {
			detail = company ? first(c, "telephone") : first(c, "mobile");
			if (detail.isEmpty())
				detail = company ? first(c, "mobile") : first(c, "telephone");
			if (detail.isEmpty())
				detail = first(c, "email");
		}
		return Json.obj("id", Json.integer(c, "id", 0), "name", Json.str(c, "name"), "detail", detail,
				"picture", Json.str(c, "picture"), "isCompany", company);
	}

	private static List<JsonObject> newestFirst(List<JsonObject> rows) {
		rows.sort(Comparator.comparingInt((JsonObject r) -> Json.integer(r, "id", 0)).reversed());
		return rows;
	}

	private static JsonArray rows(List<JsonObject> customers, int page, int pageSize, int extraField) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject c : customers)
			out.add(listRow(c, extraField));
		return Json.page(out, page, pageSize);
	}

	private Reply list(Request req) {
		String domain = req.domain();
		int mode = req.intParam("mode", 0); // 0 both, 1 person, 2 company
		int extraField = req.intParam("extraField", 0);
		String search = req.param("searchKey", "").trim();
		LocalDate from = req.has("from_date") ? parseClientDate(req.param("from_date")) : null;
		LocalDate to = req.has("to_date") ? parseClientDate(req.param("to_date")) : null;
		String creator = req.param("create_user", "");
		List<String> areas = withChildren(req.store(), "areas", domain, codes(req.param("activity")));
		List<String> groups = withChildren(req.store(), "groups", domain, codes(req.param("group")));
		List<String> leads = codes(req.param("jazb"));
		String[] place = req.param("place", "").split(",", 2);
		List<String> places = withChildren(req.store(), "places", domain, codes(place[0]));
		String rating = req.param("rating", "");
		String company = req.param("company", "");
		Predicate<JsonObject> filter = c -> {
			if (!domain.equals(Json.str(c, "domain")))
				return false;
			boolean isCompany = Json.bool(c, "isCompany");
			if (mode == 1 && isCompany || mode == 2 && !isCompany)
				return false;
			if (!search.isEmpty() && !matchesSearch(c, search))
				return false;
			LocalDate created = storedDate(Json.str(c, "createDate"));
			if (from != null && (created == null || created.isBefore(from)))
				return false;
			if (to != null && (created == null || created.isAfter(to)))
				return false;
			if (!creator.isEmpty() && !creator.equals(Json.str(c, "creator")))
				return false;
			if (!areas.isEmpty() && strings(c, "areas").stream().noneMatch(areas::contains))
				return false;
			if (!groups.isEmpty() && strings(c, "groups").stream().noneMatch(groups::contains))
				return false;
			if (!leads.isEmpty() && !matchesLead(c, leads))
				return false;
			if (!places.isEmpty() && (!places.contains(Json.str(c, "placeCode")) || place.length > 1 && !place[1].equals(Json.str(c, "placeNumber"))))
				return false;
			if (!rating.isEmpty() && !rating.equals(String.valueOf(Json.integer(c, "rating", 0))))
				return false;
			return company.isEmpty() || company.equals(Json.str(c, "companyId"));
		};
		List<JsonObject> found = newestFirst(req.store().rows(CUSTOMERS, filter));
		return Reply.ok(rows(found, req.intParam("page", 0), req.intParam("pageSize", 20), extraField), String.valueOf(found.size()));
	}

	private static List<String> codes(String joined) {
		List<String> list = new ArrayList<>();
		if (joined != null)
			for (String s : joined.split(","))
				if (!s.isBlank())
					list.add(s.trim());
		return list;
	}

	/** The codes with every code below them in a lookup table (groups, areas, places) whose rows name a "parent". */
	private static List<String> withChildren(Store store, String table, String domain, List<String> codes) {
		List<String> all = new ArrayList<>(codes);
		for (int i = 0; i < all.size(); i++) {
			String parent = all.get(i);
			for (JsonObject r : store.rows(table, r -> parent.equals(Json.str(r, "parent")) && (!r.has("domain") || domain.equals(Json.str(r, "domain")))))
				if (!all.contains(Json.str(r, "code")))
					all.add(Json.str(r, "code"));
		}
		return all;
	}

	private static boolean matchesSearch(JsonObject c, String search) {
		if (Json.contains(Json.str(c, "name"), search) || Json.contains(Json.str(c, "title"), search))
			return true;
		for (String key : List.of("mobile", "telephone", "email"))
			for (String v : strings(c, key))
				if (Json.contains(v, search))
					return true;
		return false;
	}

	/** A lead-source filter entry is "code" or "code#extra". */
	private static boolean matchesLead(JsonObject c, List<String> leads) {
		if (!c.has("leadSources"))
			return false;
		for (JsonElement e : c.getAsJsonArray("leadSources")) {
			JsonArray s = e.getAsJsonArray();
			String code = s.get(0).getAsString();
			String extra = s.size() > 1 ? s.get(1).getAsString() : "";
			for (String lead : leads) {
				String[] p = lead.split("#", 2);
				if (p[0].equals(code) && (p.length == 1 || p[1].equals(extra)))
					return true;
			}
		}
		return false;
	}

	private Reply listMini(Request req) {
		Store store = req.store();
		String domain = req.domain();
		String mode = req.param("mode", "all");
		List<JsonObject> all = store.rows(CUSTOMERS, c -> domain.equals(Json.str(c, "domain")));
		List<JsonObject> found = new ArrayList<>();
		switch (mode) {
			case "customer" -> found = newestFirst(store.rows(CUSTOMERS, c -> domain.equals(Json.str(c, "domain")) && !Json.bool(c, "isCompany")));
			case "company" -> found = newestFirst(store.rows(CUSTOMERS, c -> domain.equals(Json.str(c, "domain")) && Json.bool(c, "isCompany")));
			case "new" -> {
				found = all;
				found.sort(Comparator.comparing((JsonObject c) -> Json.str(c, "createDate"))
						.thenComparingInt(c -> Json.integer(c, "id", 0)).reversed());
			}
			case "last_contact" -> {
				Map<Integer, String> last = lastContacts(store, domain);
				for (JsonObject c : all)
					if (last.containsKey(Json.integer(c, "id", 0)))
						found.add(c);
				found.sort(Comparator.comparing((JsonObject c) -> last.get(Json.integer(c, "id", 0))).reversed());
			}
			case "last_view" -> {
				String user = userCode(req);
				List<JsonObject> views = store.rows(VIEWS, r -> domain.equals(Json.str(r, "domain")) && user.equals(Json.str(r, "userCode")));
				views.sort(Comparator.comparing((JsonObject r) -> Json.str(r, "date")).reversed());
				for (JsonObject v : views) {
					JsonObject c = customer(store, domain, Json.integer(v, "custCode", 0));
					if (c != null)
						found.add(c);
				}
			}
			default -> found = newestFirst(all);
		}
		return Reply.ok(rows(found, req.intParam("page", 0), req.intParam("pageSize", 20), 0), String.valueOf(found.size()));
	}

	/** The latest contact time per customer: the seeded lastContact, the activity log, e-mails and SMS. */
	private static Map<Integer, String> lastContacts(Store store, String domain) {
		Map<Integer, String> last = new LinkedHashMap<>();
		for (JsonObject c : store.rows(CUSTOMERS, r -> domain.equals(Json.str(r, "domain")) && !Json.str(r, "lastContact").isEmpty()))
			last.merge(Json.integer(c, "id", 0), Json.str(c, "lastContact"), CustomerModule::later);
		for (JsonObject l : store.rows("logs", r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "custCode", 0) != 0))
			last.merge(Json.integer(l, "custCode", 0), Json.str(l, "date"), CustomerModule::later);
		for (JsonObject r : store.rows(EmailModule.RECIPIENTS, r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "custCode", 0) != 0)) {
			JsonObject email = store.find(EmailModule.EMAILS, "id", Json.str(r, "emailId"));
			if (email != null)
				last.merge(Json.integer(r, "custCode", 0), Json.str(email, "date"), CustomerModule::later);
		}
		for (JsonObject s : store.rows(SmsModule.SMS, r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "custCode", 0) != 0))
			last.merge(Json.integer(s, "custCode", 0), Json.str(s, "date"), CustomerModule::later);
		return last;
	}

	private static String later(String a, String b) {
		return a.compareTo(b) >= 0 ? a : b;
	}

	// ---- RVCRM_06_04: counts of related records ----

	private Reply related(Request req) {
		Store store = req.store();
		String domain = req.domain();
		int id = req.intParam("custCode", 0);
		Predicate<JsonObject> mine = r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "custCode", 0) == id;
		JsonArray data = new JsonArray();
		data.add(Json.obj("mode", 1, "name", Json.tr(req, "Attachments", "پیوست‌ها"), "number", store.rows(ATTACHMENTS, mine).size()));
		data.add(Json.obj("mode", 2, "name", Json.tr(req, "Sent e-mails", "ایمیل‌های ارسالی"), "number", store.rows(EmailModule.RECIPIENTS, mine).size()));
		data.add(Json.obj("mode", 3, "name", Json.tr(req, "SMS sent and received", "پیامک‌های ارسالی و دریافتی"), "number", store.rows(SmsModule.SMS, mine).size()));
		data.add(Json.obj("mode", 4, "name", Json.tr(req, "Forms", "فرم‌ها"), "number", store.rows("formValues", mine).size()));
		data.add(Json.obj("mode", 5, "name", Json.tr(req, "Invoices", "فاکتورها"), "number", invoicesOf(store, domain, id).size()));
		data.add(Json.obj("mode", 7, "name", Json.tr(req, "Events", "رویدادها"), "number", store.rows("events", mine).size()));
		return Reply.ok(data);
	}

	// ---- RVCRM_06_07 / 06_08: the picture ----

	private Reply uploadPicture(Request req) {
		Store store = req.store();
		JsonObject c = customer(store, req.domain(), req.intParam("custCode", 0));
		if (c == null)
			return Reply.error(Json.tr(req, "The customer was not found.", "مشتری پیدا نشد."));
		Upload file = upload(req);
		synchronized (store.lock()) {
			if (!Json.str(c, "picture").isEmpty())
				dropFile(store, Json.str(c, "picture"));
			String path = keepFile(store, "files/customer/" + Json.str(c, "id") + "/picture_" + System.currentTimeMillis() + ".jpg",
					new Upload(file.fileName(), "image/jpeg", file.data()));
			setPicture(store, c, path);
			return Reply.ok(new JsonPrimitive(path));
		}
	}

	private Reply deletePicture(Request req) {
		Store store = req.store();
		JsonObject c = customer(store, req.domain(), req.intParam("custCode", 0));
		if (c == null)
			return Reply.error(Json.tr(req, "The customer was not found.", "مشتری پیدا نشد."));
		synchronized (store.lock()) {
			dropFile(store, Json.str(c, "picture"));
			setPicture(store, c, "");
		}
		return Reply.ok(new JsonPrimitive(""));
	}

	/** The customer's picture, and the picture of the user whose own record it is. */
	private static void setPicture(Store store, JsonObject c, String path) {
		c.addProperty("picture", path);
		for (JsonObject u : store.rows("users", r -> Json.str(r, "domain").equals(Json.str(c, "domain"))
				&& Json.integer(r, "custCode", 0) == Json.integer(c, "id", 0)))
			u.addProperty("picture", path);
	}

	// ---- RVCRM_06_09 / 06_10 / 06_11: attachments ----

	private Reply attachments(Request req) {
		String domain = req.domain();
		int id = req.intParam("custCode", 0);
		JsonArray data = new JsonArray();
		for (JsonObject a : req.store().rows(ATTACHMENTS, r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "custCode", 0) == id))
			data.add(Json.obj("id", Json.str(a, "id"), "attach_file", Json.str(a, "attach_file"), "name", Json.str(a, "name"),
					"type", Json.integer(a, "type", 3)));
		return Reply.ok(data);
	}

	private Reply deleteAttachment(Request req) {
		Store store = req.store();
		String domain = req.domain();
		String id = req.param("id", "");
		synchronized (store.lock()) {
			JsonObject a = store.find(ATTACHMENTS, "id", id);
			if (a == null || !domain.equals(Json.str(a, "domain")))
				return Reply.error(Json.tr(req, "The attachment was not found.", "پیوست پیدا نشد."));
			dropFile(store, Json.str(a, "attach_file"));
			store.remove(ATTACHMENTS, r -> r == a);
		}
		return Reply.ok(null);
	}

	private Reply uploadAttachment(Request req) {
		Store store = req.store();
		String domain = req.domain();
		JsonObject c = customer(store, domain, req.intParam("custCode", 0));
		if (c == null)
			return Reply.error(Json.tr(req, "The customer was not found.", "مشتری پیدا نشد."));
		Upload file = upload(req);
		String fileName = safeName(file.fileName());
		String name = req.param("name", "").trim();
		synchronized (store.lock()) {
			int id = store.nextId(ATTACHMENTS, "id");
			String path = keepFile(store, "files/customer/" + Json.str(c, "id") + "/" + id + "_" + fileName, file);
			store.table(ATTACHMENTS).add(Json.obj("id", id, "domain", domain, "custCode", Json.integer(c, "id", 0),
					"name", name.isEmpty() ? fileName : name, "attach_file", path, "type", fileType(fileName), "date", Json.now()));
			return Reply.ok(new JsonPrimitive(path), String.valueOf(id));
		}
	}

	/** 1 picture, 2 sound, 4 fax, 3 any other file. */
	private static int fileType(String fileName) {
		String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
		if (List.of("jpg", "jpeg", "png", "gif", "bmp", "webp").contains(ext))
			return 1;
		if (List.of("mp3", "wav", "ogg", "m4a", "amr", "aac").contains(ext))
			return 2;
		if (List.of("tif", "tiff").contains(ext))
			return 4;
		return 3;
	}

	// ---- RVCRM_06_12: invoices, and the invoice view page ----

	private static List<JsonObject> invoicesOf(Store store, String domain, int custCode) {
		List<JsonObject> list = store.rows(INVOICES, r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "custCode", 0) == custCode);
		list.sort(Comparator.comparing((JsonObject r) -> Json.str(r, "date")).thenComparingInt(r -> Json.integer(r, "id", 0)));
		return list;
	}

	/** 1 purchase invoice, 2 pre-invoice, 3 invoice. */
	private static String invoiceType(Request req, int typeId) {
		return switch (typeId) {
			case 1 -> Json.tr(req, "Purchase invoice", "فاکتور خرید");
			case 2 -> Json.tr(req, "Pre-invoice", "پیش فاکتور");
			default -> Json.tr(req, "Invoice", "فاکتور");
		};
	}

	private static long total(JsonObject invoice) {
		long sum = 0;
		if (invoice.has("items"))
			for (JsonElement e : invoice.getAsJsonArray("items"))
				sum += (long) Json.integer(e.getAsJsonObject(), "quantity", 1) * Json.integer(e.getAsJsonObject(), "unitPrice", 0);
		return sum;
	}

	private Reply invoices(Request req) {
		Store store = req.store();
		JsonArray data = new JsonArray();
		List<JsonObject> list = invoicesOf(store, req.domain(), req.intParam("custCode", 0));
		for (int i = list.size() - 1; i >= 0; i--) {
			JsonObject inv = list.get(i);
			int typeId = Json.integer(inv, "typeId", 3);
			data.add(Json.obj("id", Json.integer(inv, "id", 0), "typeId", typeId, "type", invoiceType(req, typeId),
					"code", Json.str(inv, "code"), "date_", clientDate(Json.str(inv, "date"), Json.lang(req)),
					"time", clientTime(Json.str(inv, "date")), "price", String.format(Locale.US, "%,d", total(inv)),
					"unitprice", Json.tr(req, "Rials", "ریال"), "temp", Json.bool(inv, "final") ? Json.tr(req, "final", "قطعی") : Json.tr(req, "draft", "موقت"),
					"sellerName", Json.str(store.find("users", "usercode", Json.str(inv, "seller")), "name")));
		}
		return Reply.ok(data);
	}

	/** GET factor/view?q=: q is Base64 of 3DES-ECB (key MD5("FactorIdEncrypt"), PKCS padding) over "id,domain". */
	private Page invoicePage(String path, Map<String, String> query) throws Exception {
		String plain;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest("FactorIdEncrypt".getBytes(StandardCharsets.UTF_8));
			byte[] key = Arrays.copyOf(md5, 24);
			System.arraycopy(md5, 0, key, 16, 8);
			Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
			plain = new String(cipher.doFinal(Base64.getDecoder().decode(query.getOrDefault("q", ""))), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
		String[] parts = plain.split(",", 2);
		if (parts.length < 2)
			return null;
		Store store = server.store();
		JsonObject inv = null;
		for (JsonObject r : store.rows(INVOICES, r -> Json.str(r, "id").equals(parts[0]) && Json.str(r, "domain").equals(parts[1])))
			inv = r;
		if (inv == null)
			return null;
		String title = switch (Json.integer(inv, "typeId", 3)) {
			case 1 -> "فاکتور خرید";
			case 2 -> "پیش فاکتور";
			default -> "فاکتور";
		};
		StringBuilder rows = new StringBuilder();
		int n = 0;
		if (inv.has("items"))
			for (JsonElement e : inv.getAsJsonArray("items")) {
				JsonObject item = e.getAsJsonObject();
				long q = Json.integer(item, "quantity", 1), p = Json.integer(item, "unitPrice", 0);
				rows.append("<tr><td>").append(++n).append("</td><td>").append(CrmServer.escape(Json.str(item, "name")))
						.append("</td><td>").append(q).append("</td><td>").append(String.format(Locale.US, "%,d", p))
						.append("</td><td>").append(String.format(Locale.US, "%,d", q * p)).append("</td></tr>");
			}
		String customer = customerName(store, parts[1], Json.integer(inv, "custCode", 0));
		String seller = Json.str(store.find("users", "usercode", Json.str(inv, "seller")), "name");
		return Page.html("<!DOCTYPE html><html dir=\"rtl\" lang=\"fa\"><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + title + " " + CrmServer.escape(Json.str(inv, "code")) + "</title>"
				+ "<style>body{font-family:sans-serif;margin:16px}table{border-collapse:collapse;width:100%}td,th{border:1px solid #999;padding:4px}</style></head><body>"
				+ "<h2>" + title + " " + CrmServer.escape(Json.str(inv, "code")) + "</h2>"
				+ "<p>مشتری: " + CrmServer.escape(customer) + "</p><p>فروشنده: " + CrmServer.escape(seller) + "</p>"
				+ "<p>تاریخ: " + clientDate(Json.str(inv, "date"), "fa") + " " + clientTime(Json.str(inv, "date")) + "</p>"
				+ "<p>وضعیت: " + (Json.bool(inv, "final") ? "قطعی" : "موقت") + "</p>"
				+ "<table><tr><th>ردیف</th><th>شرح</th><th>تعداد</th><th>فی (ریال)</th><th>مبلغ (ریال)</th></tr>" + rows
				+ "<tr><th colspan=\"4\">جمع کل</th><th>" + String.format(Locale.US, "%,d", total(inv)) + "</th></tr></table></body></html>");
	}

	// ---- RVCRM_06_13: delete ----

	private Reply delete(Request req) {
		Store store = req.store();
		String domain = req.domain();
		int id = req.intParam("custCode", 0);
		boolean deleteAll = "true".equalsIgnoreCase(req.param("deleteAll", "false"));
		synchronized (store.lock()) {
			JsonObject c = customer(store, domain, id);
			if (c == null)
				return Reply.error(Json.tr(req, "The customer was not found.", "مشتری پیدا نشد."));
			if (!linkedUser(store, domain, id).isEmpty())
				return Reply.error(Json.tr(req, "This customer is a user and cannot be deleted.", "این مشتری کاربر سیستم است و حذف نمی‌شود."));
			List<Integer> ids = new ArrayList<>(List.of(id));
			for (JsonObject p : store.rows(CUSTOMERS, r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "companyId", 0) == id)) {
				int pid = Json.integer(p, "id", 0);
				if (deleteAll && linkedUser(store, domain, pid).isEmpty())
					ids.add(pid);
				else
					p.addProperty("companyId", 0);
			}
			for (int gone : ids) {
				for (JsonObject a : store.rows(ATTACHMENTS, r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "custCode", 0) == gone))
					dropFile(store, Json.str(a, "attach_file"));
				store.remove(ATTACHMENTS, r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "custCode", 0) == gone);
				store.remove(VIEWS, r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "custCode", 0) == gone);
				store.remove(CUSTOMERS, r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "id", 0) == gone);
			}
		}
		return Reply.ok(null);
	}

	// ---- RVCRM_06_14 / 08_01: the customer's e-mails; 06_15 / 09_01: the customer's SMS ----

	private Reply emails(Request req) {
		Store store = req.store();
		String domain = req.domain();
		int id = req.intParam("custCode", 0);
		List<JsonObject> list = store.rows(EmailModule.RECIPIENTS, r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "custCode", 0) == id);
		list.sort(Comparator.comparingInt((JsonObject r) -> Json.integer(r, "id", 0)).reversed());
		JsonArray data = new JsonArray();
		for (JsonObject r : list) {
			JsonObject email = store.find(EmailModule.EMAILS, "id", Json.str(r, "emailId"));
			if (email == null)
				continue;
			String end = Json.str(r, "endDate").isEmpty() ? Json.str(email, "date") : Json.str(r, "endDate");
			data.add(Json.obj("Id", Json.integer(email, "id", 0), "Email_To_id", Json.integer(r, "id", 0),
					"Subject", Json.str(email, "subject"), "Form", EmailModule.from(email), "ToEmail", Json.str(r, "address"),
					"StatusCode", Json.integer(r, "status", EmailModule.STATUS_SENT), "EndStatusCode", Json.integer(r, "endStatus", EmailModule.END_RECEIVED),
					"EndDateTime", clientDate(end, Json.lang(req)) + " " + clientTime(end)));
		}
		return Reply.ok(data);
	}

	private Reply emailBody(Request req) {
		Store store = req.store();
		JsonObject email = store.find(EmailModule.EMAILS, "id", req.param("id", ""));
		JsonObject to = store.find(EmailModule.RECIPIENTS, "id", req.param("email_To_id", ""));
		if (email == null && to != null)
			email = store.find(EmailModule.EMAILS, "id", Json.str(to, "emailId"));
		if (email == null || !req.domain().equals(Json.str(email, "domain")))
			return Reply.error(Json.tr(req, "The e-mail was not found.", "ایمیل پیدا نشد."));
		return Reply.ok(new JsonPrimitive(EmailModule.bodyWithAttachment(server, email)));
	}

	private Reply smsList(Request req) {
		Store store = req.store();
		String domain = req.domain();
		int id = req.intParam("custCode", 0);
		List<JsonObject> list = store.rows(SmsModule.SMS, r -> domain.equals(Json.str(r, "domain")) && Json.integer(r, "custCode", 0) == id);
		list.sort(Comparator.comparing((JsonObject r) -> Json.str(r, "date")).thenComparingInt(r -> Json.integer(r, "id", 0)).reversed());
		JsonArray data = new JsonArray();
		for (JsonObject s : list) {
			boolean received = Json.integer(s, "mode", SmsModule.MODE_SENT) == SmsModule.MODE_RECEIVED;
			int status = Json.integer(s, "status", 0);
			int endStatus = Json.integer(s, "endStatus", 0);
			data.add(Json.obj("id", Json.integer(s, "id", 0),
					"dateTime", clientDate(Json.str(s, "date"), Json.lang(req)) + " " + clientTime(Json.str(s, "date")),
					"smsMode", received ? 1 : 0, "subject", Json.str(s, "text"),
					"statusId", status, "status", received ? Json.tr(req, "received", "دریافت شده") : status == 1 ? Json.tr(req, "sent", "ارسال شده") : Json.tr(req, "not sent", "ارسال نشده"),
					"endStatusId", endStatus, "endStatus", received ? "" : endStatus == 1 ? Json.tr(req, "delivered", "رسیده به گوشی") : Json.tr(req, "not delivered", "نرسیده")));
		}
		return Reply.ok(data);
	}

	private Reply smsBody(Request req) {
		JsonObject s = req.store().find(SmsModule.SMS, "id", req.param("id", ""));
		if (s == null || !req.domain().equals(Json.str(s, "domain")))
			return Reply.error(Json.tr(req, "The SMS was not found.", "پیامک پیدا نشد."));
		return Reply.ok(new JsonPrimitive(html(Json.str(s, "text"))));
	}

	// ---- RVCRM_06_16: lead sources ----

	private static JsonArray leadSourceList(Request req) {
		String domain = req.domain();
		List<JsonObject> list = req.store().rows(LEAD_SOURCES, r -> domain.equals(Json.str(r, "domain")));
		list.sort(Comparator.comparingInt(r -> Json.integer(r, "code", 0)));
		JsonArray data = new JsonArray();
		for (JsonObject r : list)
			data.add(Json.array(List.of(Json.str(r, "code"), trField(req, r, "name"))));
		return data;
	}

	// ---- GET pages/mobile_wf_show.aspx: the signed-in user's workflows ----

	private Page workflowPage(String path, Map<String, String> query) {
		Store store = server.store();
		String[] appTime = query.getOrDefault("appTime", "").split(",");
		boolean fa = appTime.length < 3 || appTime[2].isBlank() || appTime[2].trim().equals("fa");
		JsonObject session = store.find("sessions", "loginId", query.getOrDefault("loginId", ""));
		String head = "<!DOCTYPE html><html dir=\"" + (fa ? "rtl" : "ltr") + "\"><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + (fa ? "گردش کار" : "Workflow") + "</title>"
				+ "<style>body{font-family:sans-serif;margin:12px}.w{border-bottom:1px solid #ccc;padding:8px 0}.s{color:#666;font-size:90%}</style></head><body>";
		if (session == null || !Json.bool(session, "active") || !Json.str(session, "domain").equals(query.getOrDefault("domain", "")))
			return Page.html(head + "<p>" + (fa ? "نشست شما معتبر نیست، دوباره وارد شوید." : "Your session is not valid; please log in again.") + "</p></body></html>");
		String domain = Json.str(session, "domain");
		String user = query.getOrDefault("userCode", Json.str(session, "usercode"));
		List<JsonObject> list = store.rows(WORKFLOWS, r -> domain.equals(Json.str(r, "domain")) && user.equals(Json.str(r, "userCode")));
		list.sort(Comparator.comparing((JsonObject r) -> Json.str(r, "date")).reversed());
		StringBuilder body = new StringBuilder("<h3>" + (fa ? "گردش کارهای من" : "My workflows") + "</h3>");
		if (list.isEmpty())
			body.append("<p>").append(fa ? "گردش کاری برای شما نیست." : "You have no workflows.").append("</p>");
		for (JsonObject w : list)
			body.append("<div class=\"w\"><b>").append(CrmServer.escape(Json.str(w, fa ? "title_fa" : "title").isEmpty() ? Json.str(w, "title") : Json.str(w, fa ? "title_fa" : "title")))
					.append("</b><div class=\"s\">").append(fa ? "مشتری: " : "Customer: ")
					.append(CrmServer.escape(customerName(store, domain, Json.integer(w, "custCode", 0))))
					.append(" | ").append(fa ? "مرحله: " : "Step: ").append(CrmServer.escape(Json.str(w, fa ? "step_fa" : "step").isEmpty() ? Json.str(w, "step") : Json.str(w, fa ? "step_fa" : "step")))
					.append(" | ").append(clientDate(Json.str(w, "date"), fa ? "fa" : "en")).append("</div></div>");
		return Page.html(head + body + "</body></html>");
	}
}
