// Stand-in for the CRM server (stubs/, see README): module EmailModule. E-mail sender accounts ("emailSenders"),
// formats and texts ("emailTemplates"), and sent e-mails ("emails") with one row per recipient ("emailRecipients").
// Sending stores the e-mail and its recipients; no mail leaves this machine.
package crmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public final class EmailModule implements Module {
	static final String SENDERS = "emailSenders";
	static final String TEMPLATES = "emailTemplates";
	static final String EMAILS = "emails";
	static final String RECIPIENTS = "emailRecipients";
	/** Recipient status: 1 draft, 2 ready, 3 sent, 4 end-send, 5 unfinished; end status: 1 pending, 2 received, 3 not sent. */
	static final int STATUS_SENT = 3, STATUS_UNFINISHED = 5, END_RECEIVED = 2, END_NOT_SENT = 3;

	private CrmServer server;

	@Override
	public void register(CrmServer server) {
		this.server = server;
		server.action("RVCRM_08_02", this::senders);
		server.action("RVCRM_08_03", req -> saveSender(req, false));
		server.action("RVCRM_08_13", req -> saveSender(req, true));
		server.action("RVCRM_08_04", req -> deleteSender(req, SENDERS, "emailId"));
		server.action("RVCRM_08_05", req -> templates(req, "format"));
		server.action("RVCRM_08_06", req -> templates(req, "text"));
		server.action("RVCRM_08_07", req -> templateContent(req, TEMPLATES, "html"));
		server.action("RVCRM_08_08", this::send);
		server.action("RVCRM_08_09", this::send);
		server.action("RVCRM_08_10", this::list);
		server.action("RVCRM_08_11", this::details);
		server.action("RVCRM_08_12", req -> Reply.ok(null, String.valueOf(CustomerModule.allowed(req, "emailAccess"))));
		server.page("/files/email/", (path, query) -> CustomerModule.filePage(server.store(), path));
	}

	/** The sender text of an e-mail: its sender name, else the address. */
	static String from(JsonObject email) {
		String name = Json.str(email, "senderName");
		return name.isEmpty() ? Json.str(email, "from") : name;
	}

	/** True when the customer row holds the address (key "email") or number (key "mobile"): the customer id a
	 * recipient comes with (a link's recipient comes with 1) counts only then, else the contact finds the customer. */
	static boolean hasContact(JsonObject customer, String key, String value) {
		for (String s : CustomerModule.strings(customer, key))
			if (s.trim().equalsIgnoreCase(value.trim()))
				return true;
		return false;
	}

	/** The customer of a recipient (e-mail and SMS): the one it comes with when that one holds the contact, else the one the contact finds. */
	static int recipientCustomer(Store store, String domain, int custCode, String key, String contact) {
		if (!hasContact(CustomerModule.customer(store, domain, custCode), key, contact))
			custCode = CustomerModule.customerByContact(store, domain, key, contact);
		return custCode;
	}

	// ---- what the e-mail and SMS modules share ----

	/** The request domain's rows of the table that pass the test, by id. */
	static List<JsonObject> domainRows(Request req, String table, Predicate<JsonObject> test) {
		String domain = req.domain();
		List<JsonObject> list = req.store().rows(table, r -> domain.equals(Json.str(r, "domain")) && test.test(r));
		list.sort(Comparator.comparingInt(r -> Json.integer(r, "id", 0)));
		return list;
	}

	/** The request domain's row of the table with that id, or null. */
	static JsonObject domainRow(Request req, String table, String id) {
		JsonObject row = req.store().find(table, "id", id);
		return row != null && req.domain().equals(Json.str(row, "domain")) ? row : null;
	}

	/** The domain's senders the user may use: all but other users' personal ones (use_in 1 personal, 2 system, 3 all users). */
	static List<JsonObject> visibleSenders(Request req, String table) {
		String user = CustomerModule.userCode(req);
		return domainRows(req, table, r -> !Json.str(r, "use_in").equals("1") || user.equals(Json.str(r, "owner")));
	}

	/** Under the store's lock: the sender row a save writes (insert when id is not above 0, or for a duplicate; else the
	 * domain's row of id, null when there is none), with its name (else the contact), use and owner of a personal one. */
	static JsonObject senderRow(Request req, String table, int id, boolean duplicate, JsonObject in, String contact, String ownerKey) {
		Store store = req.store();
		JsonObject row = null;
		if (!duplicate && id > 0) {
			row = domainRow(req, table, String.valueOf(id));
			if (row == null)
				return null;
		}
		if (row == null) {
			row = Json.obj("id", store.nextId(table, "id"), "domain", req.domain());
			store.table(table).add(row);
		}
		String name = Json.str(in, "NameSender").trim();
		String useIn = Json.str(in, "AllowUsed");
		row.addProperty("name", name.isEmpty() ? contact : name);
		row.addProperty("use_in", useIn.isEmpty() ? "3" : useIn);
		row.addProperty("owner", useIn.equals("1") ? Json.str(in, ownerKey) : "");
		return row;
	}

	static String senderNotFound(Request req) {
		return Json.tr(req, "The sender was not found.", "فرستنده پیدا نشد.");
	}

	/** Deletes the domain's sender whose id the request names in idParam. */
	static Reply deleteSender(Request req, String table, String idParam) {
		String domain = req.domain();
		int id = req.intParam(idParam, 0);
		Store store = req.store();
		synchronized (store.lock()) {
			if (store.rows(table, r -> Json.integer(r, "id", 0) == id && domain.equals(Json.str(r, "domain"))).isEmpty())
				return Reply.error(senderNotFound(req));
			store.remove(table, r -> Json.integer(r, "id", 0) == id && domain.equals(Json.str(r, "domain")));
		}
		return Reply.ok(null);
	}

	/** Data = [the template's content field, its name]. */
	static Reply templateContent(Request req, String table, String field) {
		JsonObject t = domainRow(req, table, req.param("id", ""));
		if (t == null)
			return Reply.error(Json.tr(req, "The template was not found.", "قالب پیدا نشد."));
		return Reply.ok(Json.array(List.of(Json.str(t, field), Json.str(t, "name"))));
	}

	/** Sorts the list rows newest first (their "sort" date, then idKey) and drops the "sort" field. */
	static void newestFirst(List<JsonObject> rows, String idKey) {
		rows.sort(Comparator.comparing((JsonObject r) -> Json.str(r, "sort")).thenComparingInt(r -> Json.integer(r, idKey, 0)).reversed());
		for (JsonObject r : rows)
			r.remove("sort");
	}

	/** The body HTML, with a link to the attached file if any. */
	static String bodyWithAttachment(CrmServer server, JsonObject email) {
		String attach = Json.str(email, "attach");
		if (attach.isEmpty())
			return Json.str(email, "body");
		String url = server.url() + (attach.startsWith("../") ? attach.substring(3) : attach);
		return Json.str(email, "body") + "<p><a href=\"" + CrmServer.escape(url) + "\">"
				+ CrmServer.escape(attach.substring(attach.lastIndexOf('/') + 1)) + "</a></p>";
	}

	private static String noAccess(Request req) {
		return Json.tr(req, "You have no access to e-mail.", "شما به ایمیل دسترسی ندارید.");
	}

	// ---- senders ----

	private Reply senders(Request req) {
		boolean access = CustomerModule.allowed(req, "emailAccess");
		JsonArray data = new JsonArray();
		if (access)
			for (JsonObject s : visibleSenders(req, SENDERS))
				data.add(Json.obj("ID", Json.str(s, "id"), "server", Json.str(s, "server"), "port", Json.str(s, "port"),
						"Email", Json.str(s, "email"), "pass", Json.str(s, "pass"), "SSL", String.valueOf(Json.bool(s, "ssl")),
						"name", Json.str(s, "name"), "email_address", Json.str(s, "email"), "use_in", Json.str(s, "use_in"),
						"owner", Json.str(s, "owner")));
		return Reply.ok(data, String.valueOf(access));
	}

	/** 08_03: insert (Id -1 or 0) or update by Id; 08_13: insert a copy. Data = the sender's id. */
	private Reply saveSender(Request req, boolean duplicate) {
		if (!CustomerModule.allowed(req, "emailAccess"))
			return Reply.error(noAccess(req));
		JsonObject in = JsonParser.parseString(req.param("emailSender", "{}")).getAsJsonObject();
		String email = Json.str(in, "Email").trim();
		if (email.isEmpty() || Json.str(in, "ServerAddress").trim().isEmpty())
			return Reply.error(Json.tr(req, "The e-mail address and the server are required.", "آدرس ایمیل و سرور را وارد کنید."));
		synchronized (req.store().lock()) {
			JsonObject row = senderRow(req, SENDERS, Json.integer(in, "Id", 0), duplicate, in, email, "owner");
			if (row == null)
				return Reply.error(senderNotFound(req));
			row.addProperty("email", email);
			row.addProperty("server", Json.str(in, "ServerAddress").trim());
			row.addProperty("port", Json.str(in, "ServerPort").trim());
			row.addProperty("ssl", Json.bool(in, "ssl"));
			row.addProperty("pass", Json.str(in, "Password"));
			return Reply.ok(new JsonPrimitive(Json.integer(row, "id", 0)));
		}
	}

	// ---- formats and texts (one id space) ----

	private Reply templates(Request req, String kind) {
		JsonArray data = new JsonArray();
		for (JsonObject t : domainRows(req, TEMPLATES, r -> kind.equals(Json.str(r, "kind")))) {
			JsonObject row = Json.obj("ID", Json.str(t, "id"), "name", Json.str(t, "name"));
			if (kind.equals("text"))
				row.addProperty("parent", Json.str(t, "parent"));
			data.add(row);
		}
		return Reply.ok(data);
	}

	// ---- 08_08 / 08_09: send ----

	private Reply send(Request req) {
		if (!CustomerModule.allowed(req, "emailAccess"))
			return Reply.error(noAccess(req));
		JsonObject in = JsonParser.parseString(req.param("email", "{}")).getAsJsonObject();
		JsonArray to = Json.array(in, "emails");
		if (to.isEmpty())
			return Reply.error(Json.tr(req, "No recipient.", "گیرنده‌ای انتخاب نشده است."));
		Store store = req.store();
		String domain = req.domain();
		// the body: the typed text (editorChange), a duplicate's HTML body, or the format with the text put in
		// place of #email_text#
		String body;
		String formatId = Json.str(in, "template"), textId = Json.str(in, "templateText");
		if (formatId.isEmpty() && textId.isEmpty()) {
			body = Json.bool(in, "editorChange") ? CustomerModule.html(Json.str(in, "body")) : Json.str(in, "body");
		} else {
			JsonObject format = formatId.isEmpty() ? null : domainRow(req, TEMPLATES, formatId);
			JsonObject text = textId.isEmpty() ? null : domainRow(req, TEMPLATES, textId);
			if (!formatId.isEmpty() && format == null || !textId.isEmpty() && text == null)
				return Reply.error(Json.tr(req, "The template was not found.", "قالب پیدا نشد."));
			String textHtml = Json.str(text, "html");
			String formatHtml = format == null ? "#email_text#" : Json.str(format, "html");
			body = formatHtml.contains("#email_text#") ? formatHtml.replace("#email_text#", textHtml) : formatHtml + textHtml;
		}
		JsonObject sender = null;
		for (JsonObject s : visibleSenders(req, SENDERS))
			if (Json.str(s, "id").equals(Json.str(in, "sender")))
				sender = s;
		synchronized (store.lock()) {
			int id = store.nextId(EMAILS, "id");
			String attach = "";
			if (!req.files().isEmpty()) {
				Upload file = CustomerModule.upload(req);
				attach = CustomerModule.keepFile(store, "files/email/" + id + "/" + CustomerModule.safeName(file.fileName()), file);
			}
			String now = Json.now();
			store.table(EMAILS).add(Json.obj("id", id, "domain", domain, "userCode", CustomerModule.userCode(req),
					"senderId", sender == null ? -1 : Json.integer(sender, "id", 0),
					"senderName", sender == null ? Json.str(in, "senderName") : Json.str(sender, "name"),
					"from", Json.str(sender, "email"), "subject", Json.str(in, "subject"), "body", body,
					"template", formatId, "templateText", textId, "attach", attach,
					"sendType", Json.str(in, "type").isEmpty() ? "to" : Json.str(in, "type"), "date", now));
			for (JsonElement e : to) {
				JsonArray pair = e.getAsJsonArray();
				String address = pair.get(0).getAsString().trim();
				int custCode = recipientCustomer(store, domain, pair.size() > 1 ? Json.integer(Json.obj("v", pair.get(1)), "v", 0) : 0, "email", address);
				store.table(RECIPIENTS).add(Json.obj("id", store.nextId(RECIPIENTS, "id"), "emailId", id, "domain", domain,
						"address", address, "custCode", custCode,
						"status", sender == null ? STATUS_UNFINISHED : STATUS_SENT,
						"endStatus", sender == null ? END_NOT_SENT : END_RECEIVED, "endDate", now));
				if (custCode != 0 && sender != null) // the activity log: mode 6 e-mail sent, link 3 e-mail
					CustomerModule.log(req, custCode, 6, Json.tr(req, "E-mail sent", "ارسال ایمیل"), Json.str(in, "subject"), 3, id);
			}
			return Reply.ok(new JsonPrimitive(id), String.valueOf(id));
		}
	}

	// ---- 08_10: the page of sent e-mails, one row per recipient; 08_11: details ----

	private Reply list(Request req) {
		Store store = req.store();
		String domain = req.domain();
		boolean access = CustomerModule.allowed(req, "emailAccess");
		String search = req.param("serch", "").trim();
		String type = req.param("type", "");
		String today = Json.today();
		List<JsonObject> rows = new ArrayList<>();
		if (access)
			for (JsonObject r : store.rows(RECIPIENTS, r -> domain.equals(Json.str(r, "domain")))) {
				JsonObject email = store.find(EMAILS, "id", Json.str(r, "emailId"));
				if (email == null || "today".equals(type) && !Json.str(email, "date").startsWith(today))
					continue;
				int custCode = Json.integer(r, "custCode", 0);
				String customerName = CustomerModule.customerName(store, domain, custCode);
				if (customerName.isEmpty())
					custCode = 0;
				String date = Json.str(email, "date");
				JsonObject row = Json.obj("ID", Json.integer(email, "id", 0), "email_To_id", Json.integer(r, "id", 0),
						"user", Json.str(email, "userCode"), "from", Json.str(email, "from"), "from_name", from(email),
						"to_", Json.str(r, "address"), "cc", "", "subject", Json.str(email, "subject"),
						"send_type", Json.str(email, "sendType"), "create_date", CustomerModule.clientDate(date, Json.lang(req)),
						"create_time", CustomerModule.clientTime(date), "customerName", customerName, "customerid", custCode,
						"toStatus", Json.integer(r, "status", STATUS_SENT), "toEndStatus", Json.integer(r, "endStatus", END_RECEIVED));
				row.addProperty("sort", date);
				if (Json.matches(row, search, "subject", "to_", "customerName", "from_name"))
					rows.add(row);
			}
		newestFirst(rows, "email_To_id");
		int pageNum = req.intParam("pageNum", 0), pageSize = req.intParam("pageSize", 10);
		if (pageNum > 0 && pageNum * pageSize >= rows.size())
			return Reply.error("end");
		JsonArray page = new JsonArray();
		page.add(pageNum);
		page.add(Json.page(rows, pageNum, pageSize));
		JsonArray data = new JsonArray();
		data.add(page);
		data.add(access);
		return Reply.ok(data, String.valueOf(rows.size()));
	}

	private Reply details(Request req) {
		Store store = req.store();
		String domain = req.domain();
		JsonObject email = domainRow(req, EMAILS, req.param("id", ""));
		if (email == null)
			return Reply.error(Json.tr(req, "The e-mail was not found.", "ایمیل پیدا نشد."));
		JsonArray data = new JsonArray();
		for (JsonObject r : store.rows(RECIPIENTS, r -> Json.str(r, "emailId").equals(Json.str(email, "id")))) {
			int custCode = Json.integer(r, "custCode", 0);
			String name = CustomerModule.customerName(store, domain, custCode);
			data.add(Json.obj("to_", Json.str(r, "address"), "customer_Id", name.isEmpty() ? 0 : custCode, "customer_name", name,
					"id", Json.integer(r, "id", 0), "status", Json.integer(r, "status", STATUS_SENT),
					"end_status", Json.integer(r, "endStatus", END_RECEIVED)));
		}
		return Reply.ok(data, bodyWithAttachment(server, email));
	}
}
