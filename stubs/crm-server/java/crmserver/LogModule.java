// Stand-in for the CRM server (stubs/, see README): the activity log of customers (RVCRM_04_01 page, 04_02 add).
// Table logs {id, domain, mode, title, text, date, userCode, custCode, customerName, linkCode, linkType, isSystem};
// user and customer names/pictures come from tables users and customers when they hold the row.
package crmserver;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

public final class LogModule implements Module {

	@Override
	public void register(CrmServer server) {
		Store store = server.store();

		server.action("RVCRM_04_01", req -> {
			String domain = req.domain();
			int custCode = req.intParam("custCode", 0);
			String userCode = req.param("userCode", ""), search = req.param("searchKey", "");
			List<JsonObject> rows;
			synchronized (store.lock()) {
				List<JsonObject> logs = store.rows("logs", l -> Json.str(l, "domain").equals(domain)
						&& (custCode <= 0 || Json.integer(l, "custCode", 0) == custCode)
						&& (userCode.isEmpty() || Json.str(l, "userCode").equalsIgnoreCase(userCode))
						&& Json.matches(l, search, "title", "text"));
				logs.sort(Comparator.comparingInt((JsonObject l) -> Json.integer(l, "id", 0)).reversed());
				rows = logs.stream().map(l -> row(store, domain, l)).toList();
			}
			return Reply.ok(Json.page(rows, req), String.valueOf(rows.size()));
		});

		server.action("RVCRM_04_02", req -> {
			String date = (req.param("date", "").trim() + " " + req.param("time", "").trim()).trim();
			int id;
			synchronized (store.lock()) {
				id = store.nextId("logs", "id");
				int custCode = req.intParam("custCode", 0);
				JsonObject customer = customer(store, req.domain(), custCode);
				store.table("logs").add(Json.obj("id", id, "domain", req.domain(), "mode", req.intParam("mode", 0),
						"title", req.param("title", ""), "text", req.param("comment", ""), "date", date.isEmpty() ? Json.now() : date,
						"userCode", Json.str(req.user(), "usercode"), "custCode", custCode,
						"customerName", Json.str(customer, "name"), "linkCode", "", "linkType", 0, "isSystem", false));
			}
			return Reply.ok(Json.value(id));
		});
	}

	private static JsonObject row(Store store, String domain, JsonObject l) {
		JsonObject user = SessionModule.findUser(store, domain, Json.str(l, "userCode"));
		JsonObject customer = customer(store, domain, Json.integer(l, "custCode", 0));
		return Json.obj("id", Json.integer(l, "id", 0), "mode", Json.integer(l, "mode", 0), "title", Json.str(l, "title"),
				"text", Json.str(l, "text"), "date", Json.str(l, "date"), "userCode", Json.str(l, "userCode"),
				"userPicture", Json.str(user, "picture"), "userName", user != null ? Json.str(user, "name") : Json.str(l, "userName"),
				"customerCode", Json.str(l, "custCode"), "customerPicture", Json.str(customer, "picture"),
				"customerName", customer != null ? Json.str(customer, "name") : Json.str(l, "customerName"),
				"linkCode", Json.str(l, "linkCode"), "linkType", Json.integer(l, "linkType", 0), "isSystem", Json.bool(l, "isSystem"));
	}

	/** The customer row of table customers by id (of this domain when the row names one), null if none. */
	static JsonObject customer(Store store, String domain, int id) {
		if (id <= 0)
			return null;
		for (JsonObject c : store.rows("customers", c -> Json.integer(c, "id", 0) == id
				&& (!c.has("domain") || Json.str(c, "domain").equals(domain))))
			return c;
		return null;
	}
}
