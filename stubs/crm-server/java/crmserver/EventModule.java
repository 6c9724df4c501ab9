// Stand-in for the CRM server (stubs/, see README): module EventModule. Events of table "events" {id, domain, subject,
// link (0 none, 1 customer, 2 form submission), linkId, custCode, start, end ("yyyy/MM/dd HH:mm", Gregorian), allDay,
// priority 1..6, color, comment, createUser, createDate, owners [{id, user_code, mode (false owner, true viewer)}],
// tags [{TagID, TagName}], reminders [{id, mode_show, Time_mode, Time_count, reminder_id}]}.
// Seed dates may be written "{today}", "{today+N}" or "{today-N}" (days from the server's start).
package crmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EventModule implements Module {
	static final String EVENTS = "events";
	private static final Pattern TODAY = Pattern.compile("\\{today([+-]\\d+)?\\}");
	private static final String[][] PRIORITIES = {
			{"Low", "کم"}, {"Medium", "متوسط"}, {"High", "بالا"}, {"Urgent", "فوری"}, {"Extraordinary", "فوق‌العاده"}, {"Vital", "حیاتی"}};

	@Override
	public void register(CrmServer server) {
		Store store = server.store();
		synchronized (store.lock()) {
			for (JsonObject e : store.rows(EVENTS, null))
				for (String key : new String[]{"start", "end"})
					e.addProperty(key, relative(Json.str(e, key)));
		}
		server.action("RVCRM_12_01", this::select);
		server.action("RVCRM_12_02", this::save);
		server.action("RVCRM_12_03", this::delete);
	}

	/** "{today+1} 10:00" as "yyyy/MM/dd 10:00" from today's date. */
	private static String relative(String text) {
		Matcher m = TODAY.matcher(text);
		if (!m.find())
			return text;
		LocalDate d = LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
		return m.replaceFirst(String.format(Locale.US, "%d/%02d/%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth()));
	}

	// ---- dates in the client's calendar ----

	/** The style of a client date text: "fa" Persian yyyy/MM/dd, "ymd" Gregorian yyyy/MM/dd, "mdy" MM/dd/yyyy. */
	private static String style(String text, Request req) {
		String[] p = text.trim().split("/");
		if (p.length == 3 && p[0].length() == 4)
			return p[0].compareTo("1700") < 0 ? "fa" : "ymd";
		if (p.length == 3)
			return "mdy";
		return Json.lang(req).equals("fa") ? "fa" : "mdy";
	}

	private static String format(LocalDate d, String style) {
		if (style.equals("fa")) {
			int[] j = CustomerModule.toJalali(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
			return String.format(Locale.US, "%d/%02d/%02d", j[0], j[1], j[2]);
		}
		if (style.equals("ymd"))
			return String.format(Locale.US, "%d/%02d/%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth());
		return String.format(Locale.US, "%02d/%02d/%d", d.getMonthValue(), d.getDayOfMonth(), d.getYear());
	}

	private static String time(String stored) {
		return CustomerModule.clientTime(stored);
	}

	// ---- who may see / change an event ----

	/** The creator and everyone in the owner list (owners and viewers) see it and, as the event screen offers, may change it. */
	private static boolean canEdit(JsonObject e, String usercode) {
		if (Json.str(e, "createUser").equals(usercode))
			return true;
		if (e.has("owners"))
			for (JsonElement o : e.getAsJsonArray("owners"))
				if (Json.str(o.getAsJsonObject(), "user_code").equals(usercode))
					return true;
		return false;
	}

	// ---- RVCRM_12_01: the events of one day ----

	private Reply select(Request req) {
		Store store = req.store();
		String domain = req.domain();
		String me = CustomerModule.userCode(req);
		String dateText = req.param("date", "").trim();
		String style = style(dateText, req);
		LocalDate day = dateText.isEmpty() ? LocalDate.now() : CustomerModule.parseClientDate(dateText);
		if (day == null)
			return Reply.error(Json.tr(req, "The date is not valid.", "تاریخ معتبر نیست."));
		int custCode = req.intParam("custCode", 0);
		List<JsonObject> list = store.rows(EVENTS, e -> domain.equals(Json.str(e, "domain")) && canEdit(e, me)
				&& (custCode == 0 || Json.integer(e, "custCode", 0) == custCode)
				&& !day.isBefore(CustomerModule.storedDate(Json.str(e, "start")))
				&& !day.isAfter(CustomerModule.storedDate(Json.str(e, "end"))));
		Comparator<JsonObject> byTime = Comparator.comparing(e -> Json.str(e, "start"));
		list.sort(switch (req.param("sort", "time")) {
			case "title" -> Comparator.comparing((JsonObject e) -> Json.str(e, "subject").toLowerCase(Locale.ROOT)).thenComparing(byTime);
			case "Priority" -> Comparator.comparingInt((JsonObject e) -> -Json.integer(e, "priority", 3)).thenComparing(byTime);
			default -> byTime;
		});
		JsonArray data = new JsonArray();
		for (JsonObject e : list)
			data.add(eventJson(req, e, style, me));
		return Reply.ok(data);
	}

	private static JsonObject eventJson(Request req, JsonObject e, String style, String me) {
		Store store = req.store();
		String domain = req.domain();
		int id = Json.integer(e, "id", 0);
		int link = Json.integer(e, "link", 0);
		String linkId = Json.str(e, "linkId");
		String cusName = link == 1 && linkId.matches("\\d+") ? CustomerModule.customerName(store, domain, Integer.parseInt(linkId)) : "";
		String formName = "";
		if (link == 2 && linkId.matches("\\d+")) {
			JsonObject v = FormModule.formValue(store, domain, Integer.parseInt(linkId));
			JsonObject f = v == null ? null : FormModule.form(store, domain, Json.integer(v, "formId", 0));
			formName = f == null ? "" : CustomerModule.trField(req, f, "title") + " " + linkId;
		}
		LocalDate start = CustomerModule.storedDate(Json.str(e, "start"));
		LocalDate end = CustomerModule.storedDate(Json.str(e, "end"));
		int priority = Math.max(1, Math.min(6, Json.integer(e, "priority", 3)));
		JsonArray owners = new JsonArray();
		if (e.has("owners"))
			for (JsonElement o : e.getAsJsonArray("owners")) {
				JsonObject owner = o.getAsJsonObject();
				owners.add(Json.obj("id", Json.integer(owner, "id", 0), "user_code", Json.str(owner, "user_code"),
						"username", Json.str(SessionModule.findUser(store, domain, Json.str(owner, "user_code")), "name"),
						"event_id", id, "mode", Json.bool(owner, "mode")));
			}
		return Json.obj("Id", id, "Subject", Json.str(e, "subject"), "Link", link, "Link_id", linkId,
				"Create_date", CustomerModule.clientDate(Json.str(e, "createDate"), style.equals("fa") ? "fa" : "en"),
				"Create_user", Json.str(e, "createUser"),
				"Date_start", format(start, style), "Date_end", format(end, style),
				"Time_start", time(Json.str(e, "start")), "Time_end", time(Json.str(e, "end")),
				"Time_start_str", time(Json.str(e, "start")), "Time_end_str", time(Json.str(e, "end")),
				"Priority", priority, "Priority_title", Json.tr(req, PRIORITIES[priority - 1][0], PRIORITIES[priority - 1][1]),
				"Reminder_id", Json.integer(e, "reminderId", 0), "Schedule_id", Json.integer(e, "scheduleId", 0),
				"Comment", Json.str(e, "comment"), "All_day", Json.bool(e, "allDay"), "Color", Json.str(e, "color"),
				"editable", canEdit(e, me), "cus_name", cusName, "form_name", formName, "counter", 0,
				"Date_start_en", format(start, "mdy"), "Date_end_en", format(end, "mdy"),
				"tag", e.has("tags") ? e.get("tags").deepCopy() : new JsonArray(), "owner", owners,
				"commentig", new JsonArray(), "reminder", e.has("reminders") ? e.get("reminders").deepCopy() : new JsonArray());
	}

	// ---- RVCRM_12_02: insert (Id 0) or update an event from its JSON ----

	private Reply save(Request req) {
		JsonObject in = JsonParser.parseString(req.param("event", "{}")).getAsJsonObject();
		Store store = req.store();
		String domain = req.domain();
		String me = CustomerModule.userCode(req);
		String subject = Json.str(in, "Subject").trim();
		if (subject.isEmpty())
			return Reply.error(Json.tr(req, "Enter the subject of the event.", "موضوع رویداد را وارد کنید."));
		LocalDate start = CustomerModule.parseClientDate(Json.str(in, "Date_start"));
		LocalDate end = CustomerModule.parseClientDate(Json.str(in, "Date_end"));
		String timeStart = Json.str(in, "Time_start").isEmpty() ? "00:00" : Json.str(in, "Time_start");
		String timeEnd = Json.str(in, "Time_end").isEmpty() ? "00:00" : Json.str(in, "Time_end");
		if (start == null || end == null || !timeStart.matches("\\d{2}:\\d{2}") || !timeEnd.matches("\\d{2}:\\d{2}"))
			return Reply.error(Json.tr(req, "The date of the event is not valid.", "تاریخ رویداد معتبر نیست."));
		String from = format(start, "ymd") + " " + timeStart, to = format(end, "ymd") + " " + timeEnd;
		boolean allDay = Json.bool(in, "All_day");
		if (to.compareTo(from) < 0 || !allDay && to.equals(from))
			return Reply.error(Json.tr(req, "The end of the event must be after its start.", "پایان رویداد باید بعد از شروع آن باشد."));
		int link = Json.integer(in, "Link", 0);
		String linkId = link == 0 ? "" : Json.str(in, "Link_id");
		int custCode = 0;
		if (link == 1) {
			if (!linkId.matches("\\d+") || CustomerModule.customer(store, domain, Integer.parseInt(linkId)) == null)
				return Reply.error(Json.tr(req, "The customer was not found.", "مشتری پیدا نشد."));
			custCode = Integer.parseInt(linkId);
		} else if (link == 2) {
			if (!linkId.matches("\\d+") || FormModule.formValue(store, domain, Integer.parseInt(linkId)) == null)
				return Reply.error(Json.tr(req, "The submission was not found.", "فرم ثبت شده پیدا نشد."));
		}
		int priority = Json.integer(in, "Priority", 3);
		if (priority < 1 || priority > 6)
			priority = 3;
		int id = Json.integer(in, "Id", 0);
		synchronized (store.lock()) {
			JsonObject e;
			if (id == 0) {
				id = store.nextId(EVENTS, "id");
				e = Json.obj("id", id, "domain", domain, "createUser", me, "createDate", Json.now(), "reminderId", 0, "scheduleId", 0,
						"tags", new JsonArray());
				store.table(EVENTS).add(e);
			} else {
				int eventId = id;
				List<JsonObject> found = store.rows(EVENTS, r -> Json.integer(r, "id", 0) == eventId && domain.equals(Json.str(r, "domain")));
				if (found.isEmpty())
					return Reply.error(Json.tr(req, "The event was not found.", "رویداد پیدا نشد."));
				e = found.get(0);
				if (!canEdit(e, me))
					return Reply.error(Json.tr(req, "You may not edit this event.", "اجازه ویرایش این رویداد را ندارید."));
			}
			JsonArray owners = new JsonArray();
			if (in.has("owner") && in.get("owner").isJsonArray())
				for (JsonElement o : in.getAsJsonArray("owner")) {
					String code = Json.str(o.getAsJsonObject(), "user_code");
					if (SessionModule.findUser(store, domain, code) != null)
						owners.add(Json.obj("id", owners.size() + 1, "user_code", code, "mode", Json.bool(o.getAsJsonObject(), "mode")));
				}
			e.addProperty("subject", subject);
			e.addProperty("link", link);
			e.addProperty("linkId", linkId);
			e.addProperty("custCode", custCode);
			e.addProperty("start", from);
			e.addProperty("end", to);
			e.addProperty("allDay", allDay);
			e.addProperty("priority", priority);
			e.addProperty("color", Json.str(in, "Color").isEmpty() ? "#51B749" : Json.str(in, "Color"));
			e.addProperty("comment", Json.str(in, "Comment"));
			e.add("owners", owners);
			e.add("tags", in.has("tag") && in.get("tag").isJsonArray() ? in.get("tag").deepCopy() : new JsonArray());
			e.add("reminders", in.has("reminder") && in.get("reminder").isJsonArray() ? in.get("reminder").deepCopy() : new JsonArray());
		}
		return Reply.ok(Json.value(id));
	}

	// ---- RVCRM_12_03: delete an event ----

	private Reply delete(Request req) {
		Store store = req.store();
		String domain = req.domain();
		int id = req.intParam("eventId", 0);
		synchronized (store.lock()) {
			List<JsonObject> found = store.rows(EVENTS, r -> Json.integer(r, "id", 0) == id && domain.equals(Json.str(r, "domain")));
			if (found.isEmpty())
				return Reply.error(Json.tr(req, "The event was not found.", "رویداد پیدا نشد."));
			if (!canEdit(found.get(0), CustomerModule.userCode(req)))
				return Reply.error(Json.tr(req, "You may not delete this event.", "اجازه حذف این رویداد را ندارید."));
			store.remove(EVENTS, r -> r == found.get(0));
		}
		return Reply.ok(null);
	}
}
