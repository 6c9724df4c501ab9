// Stand-in for the CRM server (stubs/, see README): JSON helpers for the modules (paging, fields, dates).
package crmserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class Json {
	public static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

	private Json() {
	}

	/** One page of rows: page = 0-based page index (the client's "page"/"pageNum"), pageSize rows (<= 0: all). */
	public static JsonArray page(List<JsonObject> rows, int page, int pageSize) {
		JsonArray out = new JsonArray();
		int from = pageSize <= 0 ? 0 : Math.max(0, page) * pageSize;
		int to = pageSize <= 0 ? rows.size() : Math.min(rows.size(), from + pageSize);
		for (int i = from; i < to; i++)
			out.add(rows.get(i).deepCopy());
		return out;
	}

	/** The request's page of rows, read from "page" (or "pageNum") and "pageSize" (default 20). */
	public static JsonArray page(List<JsonObject> rows, Request req) {
		int page = req.has("page") ? req.intParam("page", 0) : req.intParam("pageNum", 0);
		return page(rows, page, req.intParam("pageSize", 20));
	}

	/** The string form of a field; "" when absent or null. */
	public static String str(JsonObject o, String field) {
		if (o == null)
			return "";
		JsonElement e = o.get(field);
		if (e == null || e.isJsonNull())
			return "";
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	public static int integer(JsonObject o, String field, int def) {
		try {
			return (int) Double.parseDouble(str(o, field));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static boolean bool(JsonObject o, String field) {
		String s = str(o, field);
		return s.equalsIgnoreCase("true") || s.equals("1");
	}

	/** Case-insensitive "contains"; an empty or null needle matches everything. */
	public static boolean contains(String text, String needle) {
		if (needle == null || needle.isEmpty())
			return true;
		return text != null && text.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
	}

	/** True when search is empty or one of the fields contains it. */
	public static boolean matches(JsonObject o, String search, String... fields) {
		if (search == null || search.isEmpty())
			return true;
		for (String f : fields)
			if (contains(str(o, f), search))
				return true;
		return false;
	}

	/** An object from key/value pairs: values may be String, Number, Boolean, Character, JsonElement or null. */
	public static JsonObject obj(Object... keyValues) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < keyValues.length; i += 2)
			o.add((String) keyValues[i], value(keyValues[i + 1]));
		return o;
	}

	public static JsonElement value(Object v) {
		if (v == null)
			return JsonNull.INSTANCE;
		if (v instanceof JsonElement e)
			return e;
		if (v instanceof Number n)
			return new JsonPrimitive(n);
		if (v instanceof Boolean b)
			return new JsonPrimitive(b);
		return new JsonPrimitive(v.toString());
	}

	/** A copy holding only the named fields (absent ones as null). */
	public static JsonObject copy(JsonObject o, String... fields) {
		JsonObject out = new JsonObject();
		for (String f : fields)
			out.add(f, o.has(f) ? o.get(f).deepCopy() : JsonNull.INSTANCE);
		return out;
	}

	/** The array field; an empty array when absent or not an array. */
	public static JsonArray array(JsonObject o, String field) {
		return o.has(field) && o.get(field).isJsonArray() ? o.getAsJsonArray(field) : new JsonArray();
	}

	public static JsonArray array(Collection<?> values) {
		JsonArray a = new JsonArray();
		for (Object v : values)
			a.add(value(v));
		return a;
	}

	/** The client's language: the third part of its appTime ("localTime,summerTime,language"), default "fa". */
	public static String lang(Request req) {
		String[] parts = req.param("appTime", "").split(",");
		return parts.length >= 3 && !parts[2].isBlank() ? parts[2].trim() : "fa";
	}

	/** The Persian text for a Persian client, else the English one. */
	public static String tr(Request req, String en, String fa) {
		return lang(req).equals("fa") ? fa : en;
	}

	/** The server's date-time text, e.g. "2024/05/01 14:30". */
	public static String now() {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date());
	}

	/** The server's date text, e.g. "2024/05/01". */
	public static String today() {
		return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
	}
}
