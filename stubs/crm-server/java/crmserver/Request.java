// Stand-in for the CRM server (stubs/, see README): one POST to pages/Mobile_CRM2.aspx, with its session.
package crmserver;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.Map;

public final class Request {
	public final String action;
	private final Map<String, String> params;
	private final Map<String, Upload> files;
	private final Store store;
	private final JsonObject session;

	Request(String action, Map<String, String> params, Map<String, Upload> files, Store store, JsonObject session) {
		this.action = action;
		this.params = Collections.unmodifiableMap(params);
		this.files = Collections.unmodifiableMap(files);
		this.store = store;
		this.session = session;
	}

	public String param(String name) {
		return params.get(name);
	}

	public String param(String name, String def) {
		String v = params.get(name);
		return v == null ? def : v;
	}

	public int intParam(String name, int def) {
		String v = params.get(name);
		if (v == null || v.isBlank())
			return def;
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean has(String name) {
		return params.containsKey(name);
	}

	public Map<String, String> params() {
		return params;
	}

	public Map<String, Upload> files() {
		return files;
	}

	/** The live session row of table "sessions" (loginId, domain, usercode, userId, active), null if none. */
	public JsonObject session() {
		return session;
	}

	/** The signed-in user's row of table "users", null if no live session. */
	public JsonObject user() {
		if (session == null)
			return null;
		return store.find("users", "userId", Json.str(session, "userId"));
	}

	/** The session's domain; without a session the "domain" field. */
	public String domain() {
		return session != null ? Json.str(session, "domain") : param("domain");
	}

	public Store store() {
		return store;
	}
}
