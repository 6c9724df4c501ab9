// Stand-in for the CRM server (stubs/, see README): module SmsModule. SMS sender accounts ("smsSenders"), sender types
// ("smsSenderTypes"), templates ("smsTemplates") and messages ("sms", one row per receiver, rows of one send share a
// "batch"). Sending stores the messages; no SMS leaves this machine.
package crmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class SmsModule implements Module {
	static final String SENDERS = "smsSenders";
	static final String TYPES = "smsSenderTypes";
	static final String TEMPLATES = "smsTemplates";
	static final String SMS = "sms";
	/** The SmsMode the lists show: 7 sent, 1 received, 2 saved, 4 not sent. */
	static final int MODE_SENT = 7, MODE_RECEIVED = 1, MODE_FAILED = 4;

	@Override
	public void register(CrmServer server) {
		server.action("RVCRM_09_02", this::senders);
		server.action("RVCRM_09_03", req -> saveSender(req, false));
		server.action("RVCRM_09_12", req -> saveSender(req, true));
		server.action("RVCRM_09_04", req -> EmailModule.deleteSender(req, SENDERS, "SmsId"));
		server.action("RVCRM_09_05", this::templates);
		server.action("RVCRM_09_06", req -> EmailModule.templateContent(req, TEMPLATES, "text"));
		server.action("RVCRM_09_07", this::send);
		server.action("RVCRM_09_08", this::list);
		server.action("RVCRM_09_09", this::details);
		server.action("RVCRM_09_10", req -> Reply.ok(null, String.valueOf(CustomerModule.allowed(req, "smsAccess"))));
		server.action("RVCRM_09_11", this::types);
	}

	private static String noAccess(Request req) {
		return Json.tr(req, "You have no access to SMS.", "شما به پیامک دسترسی ندارید.");
	}

	// ---- senders (the shared steps in EmailModule) ----

	private Reply senders(Request req) {
		boolean access = CustomerModule.allowed(req, "smsAccess");
		JsonArray data = new JsonArray();
		if (access)
			for (JsonObject s : EmailModule.visibleSenders(req, SENDERS))
				data.add(Json.obj("id", Json.str(s, "id"), "name", Json.str(s, "name"), "sms_number", Json.str(s, "number"),
						"Use_in", Json.str(s, "use_in"), "owner_", Json.str(s, "owner"), "domain", Json.str(s, "username"),
						"pass", Json.str(s, "pass"), "mode_", Json.str(s, "mode")));
		return Reply.ok(data, String.valueOf(access));
	}

	/** 09_03: insert (Id -1 or 0) or update by Id; 09_12: insert a copy. Data = the sender's id. */
	private Reply saveSender(Request req, boolean duplicate) {
		if (!CustomerModule.allowed(req, "smsAccess"))
			return Reply.error(noAccess(req));
		JsonObject in = JsonParser.parseString(req.param("smsSender", "{}")).getAsJsonObject();
		String phone = Json.str(in, "Phone").trim();
		if (phone.isEmpty())
			return Reply.error(Json.tr(req, "The sender number is required.", "شماره فرستنده را وارد کنید."));
		synchronized (req.store().lock()) {
			JsonObject row = EmailModule.senderRow(req, SENDERS, Json.integer(in, "Id", 0), duplicate, in, phone, "Owner");
			if (row == null)
				return Reply.error(EmailModule.senderNotFound(req));
			row.addProperty("number", phone);
			row.addProperty("username", Json.str(in, "domain"));
			row.addProperty("pass", Json.str(in, "Password"));
			row.addProperty("mode", Json.str(in, "Mode"));
			return Reply.ok(new JsonPrimitive(Json.integer(row, "id", 0)));
		}
	}

	/** The sender types (labels) for the client's language. */
	private Reply types(Request req) {
		List<JsonObject> list = req.store().rows(TYPES, null);
		list.sort(Comparator.comparingInt(r -> Json.integer(r, "id", 0)));
		JsonArray data = new JsonArray();
		for (JsonObject t : list)
			data.add(CustomerModule.trField(req, t, "name"));
		return Reply.ok(data);
	}

	// ---- templates ----

	private Reply templates(Request req) {
		JsonArray data = new JsonArray();
		for (JsonObject t : EmailModule.domainRows(req, TEMPLATES, r -> true))
			data.add(Json.obj("ID", Json.str(t, "id"), "name", Json.str(t, "name")));
		return Reply.ok(data);
	}

	// ---- 09_07: send, one row per receiver "number:customerId" ----

	private Reply send(Request req) {
		if (!CustomerModule.allowed(req, "smsAccess"))
			return Reply.error(noAccess(req));
		JsonObject in = JsonParser.parseString(req.param("sms", "{}")).getAsJsonObject();
		JsonArray receivers = Json.array(in, "receiver");
		if (receivers.isEmpty())
			return Reply.error(Json.tr(req, "No receiver.", "گیرنده‌ای انتخاب نشده است."));
		if (Json.str(in, "text").trim().isEmpty())
			return Reply.error(Json.tr(req, "The text is empty.", "متن پیامک خالی است."));
		JsonObject sender = null;
		for (JsonObject s : EmailModule.visibleSenders(req, SENDERS))
			if (Json.integer(s, "id", 0) == Json.integer(in, "senderId", -1))
				sender = s;
		Store store = req.store();
		String domain = req.domain();
		List<String> ids = new ArrayList<>();
		synchronized (store.lock()) {
			int batch = store.nextId(SMS, "batch");
			String now = Json.now();
			for (JsonElement e : receivers) {
				String receiver = e.getAsString();
				int colon = receiver.lastIndexOf(':');
				String tel = (colon < 0 ? receiver : receiver.substring(0, colon)).trim();
				int custCode = 0;
				try {
					custCode = colon < 0 ? 0 : Integer.parseInt(receiver.substring(colon + 1).trim());
				} catch (NumberFormatException ignored) {
				}
				custCode = EmailModule.recipientCustomer(store, domain, custCode, "mobile", tel);
				int id = store.nextId(SMS, "id");
				ids.add(String.valueOf(id));
				store.table(SMS).add(Json.obj("id", id, "batch", batch, "domain", domain, "userCode", CustomerModule.userCode(req),
						"senderId", sender == null ? -1 : Json.integer(sender, "id", 0), "title", Json.str(in, "title"),
						"text", Json.str(in, "text"), "tel", tel, "custCode", custCode,
						"mode", sender == null ? MODE_FAILED : MODE_SENT, "status", sender == null ? 0 : 1,
						"endStatus", sender == null ? 0 : 1, "errorCode", sender == null ? "no sender" : "", "date", now));
				if (custCode != 0 && sender != null) // the activity log: mode 8 SMS sent, link 7 SMS sent
					CustomerModule.log(req, custCode, 8, Json.tr(req, "SMS sent", "ارسال پیامک"), Json.str(in, "text"), 7, id);
			}
		}
		return Reply.ok(null, String.join(",", ids));
	}

	// ---- 09_08: the page of messages; 09_09: details of one send ----

	private Reply list(Request req) {
		Store store = req.store();
		String domain = req.domain();
		boolean access = CustomerModule.allowed(req, "smsAccess");
		String search = req.param("serch", "").trim();
		String type = req.param("type", "");
		String today = Json.today();
		List<JsonObject> rows = new ArrayList<>();
		if (access)
			for (JsonObject s : store.rows(SMS, r -> domain.equals(Json.str(r, "domain")))) {
				if ("today".equals(type) && !Json.str(s, "date").startsWith(today))
					continue;
				int custCode = Json.integer(s, "custCode", 0);
				String name = CustomerModule.customerName(store, domain, custCode);
				String date = Json.str(s, "date");
				JsonObject row = Json.obj("Id", Json.integer(s, "id", 0), "Subject", Json.str(s, "title"), "Content", Json.str(s, "text"),
						"DateTime", CustomerModule.clientDate(date, Json.lang(req)) + " " + CustomerModule.clientTime(date),
						"SmsMode", Json.integer(s, "mode", MODE_SENT), "IdCustomer", name.isEmpty() ? 0 : custCode,
						"NameCustomer", name.isEmpty() ? Json.str(s, "tel") : name);
				row.addProperty("sort", date);
				if (Json.matches(row, search, "Subject", "Content", "NameCustomer") || Json.contains(Json.str(s, "tel"), search))
					rows.add(row);
			}
		EmailModule.newestFirst(rows, "Id");
		JsonArray data = new JsonArray();
		data.add(Json.page(rows, req.intParam("pageNum", 0), req.intParam("pageSize", 20)));
		data.add(access);
		return Reply.ok(data, String.valueOf(rows.size()));
	}

	private Reply details(Request req) {
		Store store = req.store();
		String domain = req.domain();
		JsonObject s = EmailModule.domainRow(req, SMS, req.param("id", ""));
		if (s == null)
			return Reply.error(Json.tr(req, "The SMS was not found.", "پیامک پیدا نشد."));
		JsonArray phones = new JsonArray();
		for (JsonObject r : store.rows(SMS, r -> domain.equals(Json.str(r, "domain")) && Json.str(r, "batch").equals(Json.str(s, "batch"))))
			phones.add(Json.obj("Status", Json.integer(r, "status", 0), "Tel", Json.str(r, "tel"),
					"customer_code", Json.integer(r, "custCode", 0), "error_Code", Json.str(r, "errorCode"),
					"end_Status", Json.integer(r, "endStatus", 0)));
		JsonObject data = Json.obj("Mode", Json.integer(s, "mode", MODE_SENT), "SMSBody", Json.str(s, "text"));
		data.add("Phone", phones);
		return Reply.ok(data, Json.str(s, "title"));
	}
}
