// Stand-in for the CRM server (stubs/, see README): module FormModule. Forms of table "forms" (fields, per-user access),
// their option lists ("formLists"), submissions ("formValues", values by field id: {value, title}), the product
// catalogue ("products", "productGroups"), sales ("sales"), invoice search over CustomerModule's "invoices", the files
// of submissions (files/form/...) and the form page files the fill-in screen loads (FormInApp.js/.css, resource.ashx).
package crmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class FormModule implements Module {
	static final String FORMS = "forms";
	static final String LISTS = "formLists";
	static final String VALUES = "formValues";
	static final String PRODUCTS = "products";
	static final String PRODUCT_GROUPS = "productGroups";
	static final String SALES = "sales";
	/** The prefix the app gives a picked file's value; the file itself comes as a multipart part. */
	static final String ANDROID_FILE = "[FROM#ANDROID]";
	static final String[] ACCESS_KEYS = {"search", "searchPerson", "register", "edit", "editPerson", "remove",
			"removePerson", "archive", "archivePerson"};
	/** The rights of a user the form's access names not: their own submissions only. */
	static final Set<String> DEFAULT_ACCESS = Set.of("searchPerson", "register", "editPerson", "removePerson", "archivePerson");
	/** The filters every form's list offers (RVCRM_05_03 Data[3]): {id, title en, title fa, data}. */
	private static final String[][] FILTERS = {
			{"1", "My submissions", "ثبت‌های من", "mine"},
			{"2", "With a customer", "دارای مشتری", "customer"},
			{"3", "Edited", "ویرایش شده", "edited"}};

	@Override
	public void register(CrmServer server) {
		Store store = server.store();
		server.action("RVCRM_05_01", this::forms);
		server.action("RVCRM_05_02", this::fields);
		server.action("RVCRM_05_03", this::select);
		server.action("RVCRM_05_04", this::delete);
		server.action("RVCRM_05_05", this::save);
		server.action("RVCRM_05_06", this::mini);
		server.action("RVCRM_05_07", this::fieldValues);
		server.action("RVCRM_05_08", this::products);
		server.action("RVCRM_05_09", this::invoices);
		server.action("RVCRM_05_10", this::sales);
		server.page("/files/form/", (path, query) -> CustomerModule.filePage(store, path));
		server.page("/pages/FormBuilder/", (path, query) -> formPage(path, query));
	}

	// ---- helpers ----

	static JsonObject form(Store store, String domain, int id) {
		for (JsonObject f : store.rows(FORMS, r -> Json.integer(r, "id", 0) == id && domain.equals(Json.str(r, "domain"))))
			return f;
		return null;
	}

	static JsonObject formValue(Store store, String domain, int id) {
		for (JsonObject v : store.rows(VALUES, r -> Json.integer(r, "id", 0) == id && domain.equals(Json.str(r, "domain"))))
			return v;
		return null;
	}

	private static List<JsonObject> formsOf(Request req) {
		String domain = req.domain();
		List<JsonObject> list = req.store().rows(FORMS, r -> domain.equals(Json.str(r, "domain")));
		list.sort(Comparator.comparingInt(r -> Json.integer(r, "id", 0)));
		return list;
	}

	/** The user's rights on a form, with the reply's camelCase keys. */
	static JsonObject access(Request req, JsonObject form) {
		JsonObject all = form.has("access") && form.get("access").isJsonObject() ? form.getAsJsonObject("access") : new JsonObject();
		String me = CustomerModule.userCode(req);
		JsonObject mine = all.has(me) && all.get(me).isJsonObject() ? all.getAsJsonObject(me) : null;
		JsonObject out = new JsonObject();
		for (String key : ACCESS_KEYS)
			out.addProperty(key, mine != null ? Json.bool(mine, key) : DEFAULT_ACCESS.contains(key));
		return out;
	}

	private static boolean mine(Request req, JsonObject value) {
		return Json.str(value, "creatorId").equals(CustomerModule.userCode(req));
	}

	/** May the user see this submission: search on all, searchPerson on their own. */
	private static boolean visible(Request req, JsonObject access, JsonObject value) {
		return Json.bool(access, "search") || Json.bool(access, "searchPerson") && mine(req, value);
	}

	/** The form's submissions the user may see, newest first. */
	private static List<JsonObject> visibleValues(Request req, JsonObject form) {
		JsonObject access = access(req, form);
		int formId = Json.integer(form, "id", 0);
		String domain = req.domain();
		List<JsonObject> list = req.store().rows(VALUES, r -> domain.equals(Json.str(r, "domain"))
				&& Json.integer(r, "formId", 0) == formId && visible(req, access, r));
		newestFirst(list);
		return list;
	}

	private static void newestFirst(List<JsonObject> list) {
		list.sort(Comparator.comparing((JsonObject r) -> Json.str(r, "createDate")).thenComparingInt(r -> Json.integer(r, "id", 0)).reversed());
	}

	private static List<JsonObject> fieldsOf(JsonObject form) {
		List<JsonObject> list = new ArrayList<>();
		if (form.has("fields"))
			for (JsonElement e : form.getAsJsonArray("fields"))
				list.add(e.getAsJsonObject());
		list.sort(Comparator.comparingInt(r -> Json.integer(r, "order", 0)));
		return list;
	}

	private static String property(JsonObject field, String key) {
		return field.has("property") ? Json.str(field.getAsJsonObject("property"), key) : "";
	}

	private static JsonObject values(JsonObject value) {
		if (!value.has("values") || !value.get("values").isJsonObject())
			value.add("values", new JsonObject());
		return value.getAsJsonObject("values");
	}

	private static JsonObject listItem(Store store, String domain, String listId, String itemId) {
		for (JsonObject l : store.rows(LISTS, r -> Json.str(r, "id").equals(listId) && domain.equals(Json.str(r, "domain"))))
			for (JsonElement e : l.getAsJsonArray("items"))
				if (Json.str(e.getAsJsonObject(), "id").equals(itemId))
					return e.getAsJsonObject();
		return null;
	}

	private static String userName(Store store, String domain, String usercode) {
		return usercode.isEmpty() ? "" : Json.str(SessionModule.findUser(store, domain, usercode), "name");
	}

	/** A stored "yyyy/MM/dd HH:mm" (server time) as the Gregorian UTC "MM/dd/yyyy HH:mm" the app shifts to its zone. */
	static String utc(String stored) {
		try {
			LocalDateTime t = LocalDateTime.parse(stored.replace('-', '/'), DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm", Locale.US));
			return t.atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm", Locale.US));
		} catch (RuntimeException e) {
			return "";
		}
	}

	/** A Gregorian "MM/dd/yyyy" as the client's text of a date field with property lang ("fa": Persian yyyy/MM/dd). */
	private static String fieldDate(String value, String lang) {
		LocalDate d = CustomerModule.parseClientDate(value);
		if (d == null || !lang.equals("fa"))
			return value;
		int[] j = CustomerModule.toJalali(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
		return String.format(Locale.US, "%d/%02d/%02d", j[0], j[1], j[2]);
	}

	private static String clientDateTime(Request req, String stored) {
		return (CustomerModule.clientDate(stored, Json.lang(req)) + " " + CustomerModule.clientTime(stored)).trim();
	}

	// ---- RVCRM_05_01: the forms ----

	private Reply forms(Request req) {
		JsonArray data = new JsonArray();
		for (JsonObject f : formsOf(req)) {
			JsonObject access = access(req, f);
			if (!Json.bool(access, "search") && !Json.bool(access, "searchPerson") && !Json.bool(access, "register"))
				continue;
			data.add(Json.obj("id", Json.integer(f, "id", 0), "title", CustomerModule.trField(req, f, "title"),
					"isPublic", Json.bool(f, "isPublic"), "color", Json.str(f, "color"),
					"formValueCount", visibleValues(req, f).size(), "access", access));
		}
		return Reply.ok(data);
	}

	// ---- RVCRM_05_02: the definition of a form (Data[0]) and, for an edit, the submission's values (Data[1]) ----

	/** What a fields or save request works on: the form and, for an edit (formValueId), the submission; or the error
	 * to answer when one is missing or the user may not register on the form (edit the submission). */
	private record Target(JsonObject form, JsonObject value, Reply error) {
	}

	private static Target target(Request req) {
		Store store = req.store();
		String domain = req.domain();
		int formValueId = req.intParam("formValueId", 0);
		JsonObject value = null;
		int formId = req.intParam("formId", 0);
		if (formValueId != 0) {
			value = formValue(store, domain, formValueId);
			if (value == null)
				return new Target(null, null, Reply.error(Json.tr(req, "The submission was not found.", "فرم ثبت شده پیدا نشد.")));
			formId = Json.integer(value, "formId", 0);
		}
		JsonObject f = form(store, domain, formId);
		if (f == null)
			return new Target(null, null, Reply.error(Json.tr(req, "The form was not found.", "فرم پیدا نشد.")));
		JsonObject access = access(req, f);
		if (value == null ? !Json.bool(access, "register")
				: !Json.bool(access, "edit") && !(Json.bool(access, "editPerson") && mine(req, value)))
			return new Target(null, null, Reply.error(Json.tr(req, "You have no access to this form.", "به این فرم دسترسی ندارید.")));
		return new Target(f, value, null);
	}

	private Reply fields(Request req) {
		Target target = target(req);
		if (target.error() != null)
			return target.error();
		JsonObject f = target.form(), value = target.value();
		JsonArray data = new JsonArray();
		data.add(definition(req, f));
		if (value != null) {
			JsonArray list = new JsonArray();
			JsonObject values = values(value);
			for (JsonObject field : fieldsOf(f)) {
				String id = Json.str(field, "id");
				if (!values.has(id))
					continue;
				JsonObject v = values.getAsJsonObject(id);
				String text = Json.str(v, "value");
				if (Json.str(field, "type").equals("date"))
					text = fieldDate(text, property(field, "lang"));
				list.add(Json.obj("fieldId", Json.integer(field, "id", 0), "value", text, "title", liveTitle(req, field, v)));
			}
			data.add(Json.obj("id", Json.integer(value, "id", 0), "custCode", Json.integer(value, "custCode", 0), "values", list));
		}
		return Reply.ok(data);
	}

	/** {form:{id, title}, fields:[{id, title, detail, type, order, property}], lists:[{id, items:[{id, title}]}]}. */
	private static JsonObject definition(Request req, JsonObject f) {
		JsonArray fields = new JsonArray();
		List<String> listIds = new ArrayList<>();
		for (JsonObject field : fieldsOf(f)) {
			fields.add(fieldJson(req, field));
			if (Json.str(field, "type").equals("list"))
				listIds.add(property(field, "listIds"));
		}
		JsonArray lists = new JsonArray();
		String domain = req.domain();
		for (JsonObject l : req.store().rows(LISTS, r -> domain.equals(Json.str(r, "domain")) && listIds.contains(Json.str(r, "id")))) {
			JsonArray items = new JsonArray();
			for (JsonElement e : l.getAsJsonArray("items"))
				items.add(Json.obj("id", Json.integer(e.getAsJsonObject(), "id", 0), "title", CustomerModule.trField(req, e.getAsJsonObject(), "title")));
			lists.add(Json.obj("id", Json.integer(l, "id", 0), "items", items));
		}
		return Json.obj("form", Json.obj("id", Json.integer(f, "id", 0), "title", CustomerModule.trField(req, f, "title")),
				"fields", fields, "lists", lists);
	}

	private static JsonObject fieldJson(Request req, JsonObject field) {
		return Json.obj("id", Json.integer(field, "id", 0), "title", CustomerModule.trField(req, field, "title"),
				"detail", Json.str(field, "detail"), "type", Json.str(field, "type"), "order", Json.integer(field, "order", 0),
				"property", field.has("property") ? field.getAsJsonObject("property").deepCopy() : new JsonObject());
	}

	// ---- RVCRM_05_03: a page of a form's submissions, or one submission by formValueId ----

	private Reply select(Request req) {
		Store store = req.store();
		String domain = req.domain();
		int formValueId = req.intParam("formValueId", 0);
		JsonObject f;
		List<JsonObject> rows;
		if (formValueId != 0) {
			JsonObject value = formValue(store, domain, formValueId);
			f = value == null ? null : form(store, domain, Json.integer(value, "formId", 0));
			if (f == null)
				return Reply.error(Json.tr(req, "The submission was not found.", "فرم ثبت شده پیدا نشد."));
			if (!visible(req, access(req, f), value))
				return Reply.error(Json.tr(req, "You have no access to this submission.", "به این فرم ثبت شده دسترسی ندارید."));
			rows = List.of(value);
		} else {
			f = form(store, domain, req.intParam("formId", 0));
			if (f == null)
				return Reply.error(Json.tr(req, "The form was not found.", "فرم پیدا نشد."));
			int custCode = req.intParam("custCode", 0);
			String filter = req.param("filter", "");
			String search = req.param("searchKey", "").trim();
			rows = new ArrayList<>();
			for (JsonObject v : visibleValues(req, f))
				if ((custCode == 0 || Json.integer(v, "custCode", 0) == custCode) && filtered(req, v, filter) && searched(req, v, search))
					rows.add(v);
		}
		int pageSize = req.intParam("pageSize", 20);
		int from = Math.max(0, req.intParam("pageNum", 0)) * Math.max(pageSize, 0);
		JsonArray page = new JsonArray();
		for (int i = from; i < rows.size() && (pageSize <= 0 || i < from + pageSize); i++)
			page.add(row(req, f, rows.get(i)));
		JsonArray fields = new JsonArray();
		for (JsonObject field : fieldsOf(f))
			fields.add(fieldJson(req, field));
		JsonArray filters = new JsonArray();
		for (String[] flt : FILTERS)
			filters.add(Json.obj("id", Integer.parseInt(flt[0]),
					"value", Json.GSON.toJson(Json.obj("title", Json.tr(req, flt[1], flt[2]), "data", flt[3]))));
		JsonArray data = new JsonArray();
		data.add(access(req, f));
		data.add(fields);
		data.add(page);
		data.add(filters);
		data.add(false);
		return Reply.ok(data, String.valueOf(rows.size()));
	}

	private static boolean filtered(Request req, JsonObject v, String filter) {
		return switch (filter) {
			case "mine" -> mine(req, v);
			case "customer" -> Json.integer(v, "custCode", 0) != 0;
			case "edited" -> !Json.str(v, "editDate").isEmpty();
			default -> true;
		};
	}

	private static boolean searched(Request req, JsonObject v, String search) {
		if (search.isEmpty() || Json.str(v, "id").equals(search))
			return true;
		Store store = req.store();
		if (Json.contains(userName(store, req.domain(), Json.str(v, "creatorId")), search)
				|| Json.contains(CustomerModule.customerName(store, req.domain(), Json.integer(v, "custCode", 0)), search))
			return true;
		for (Map.Entry<String, JsonElement> e : values(v).entrySet())
			if (Json.matches(e.getValue().getAsJsonObject(), search, "value", "title"))
				return true;
		return false;
	}

	/** {id, custCode, creatorId, cols:[{id, params:[{title, value}]}]}: primary columns and one per field. */
	private static JsonObject row(Request req, JsonObject f, JsonObject v) {
		Store store = req.store();
		String domain = req.domain();
		int id = Json.integer(v, "id", 0);
		int custCode = Json.integer(v, "custCode", 0);
		JsonArray cols = new JsonArray();
		col(cols, "primary_id", "", String.valueOf(id));
		col(cols, "primary_formattedId", "", Json.integer(f, "id", 0) + "-" + String.format(Locale.US, "%04d", id));
		JsonObject values = values(v);
		for (JsonObject field : fieldsOf(f)) {
			String fid = Json.str(field, "id");
			JsonObject val = values.has(fid) ? values.getAsJsonObject(fid) : null;
			JsonArray params = new JsonArray();
			if (val != null)
				params.add(Json.obj("title", liveTitle(req, field, val), "value", Json.str(val, "value")));
			cols.add(Json.obj("id", fid, "params", params));
		}
		if (custCode != 0)
			col(cols, "primary_custCode", CustomerModule.customerName(store, domain, custCode), String.valueOf(custCode));
		String creator = Json.str(v, "creatorId");
		if (!creator.isEmpty())
			col(cols, "primary_creatorId", userName(store, domain, creator), creator);
		col(cols, "primary_createDate", "", utc(Json.str(v, "createDate")));
		String editor = Json.str(v, "editorId");
		if (!editor.isEmpty()) {
			col(cols, "primary_editorId", userName(store, domain, editor), editor);
			col(cols, "primary_editDate", "", utc(Json.str(v, "editDate")));
		}
		for (String key : new String[]{"urlReferrer", "browser", "ip", "coordinate"})
			if (!Json.str(v, key).isEmpty())
				col(cols, "primary_" + key, "", Json.str(v, key));
		return Json.obj("id", id, "custCode", custCode, "creatorId", creator, "cols", cols);
	}

	/** The title of a stored value as it reads now (list item in the client's language, customer and user names). */
	private static String liveTitle(Request req, JsonObject field, JsonObject val) {
		String value = Json.str(val, "value");
		String now = switch (Json.str(field, "type")) {
			case "list" -> CustomerModule.trField(req, listItem(req.store(), req.domain(), property(field, "listIds"), value), "title");
			case "customer" -> value.matches("\\d+") ? CustomerModule.customerName(req.store(), req.domain(), Integer.parseInt(value)) : "";
			case "user" -> userName(req.store(), req.domain(), value);
			default -> "";
		};
		return now.isEmpty() ? Json.str(val, "title") : now;
	}

	private static void col(JsonArray cols, String id, String title, String value) {
		JsonArray params = new JsonArray();
		params.add(Json.obj("title", title, "value", value));
		cols.add(Json.obj("id", id, "params", params));
	}

	// ---- RVCRM_05_04: delete a submission ----

	private Reply delete(Request req) {
		Store store = req.store();
		String domain = req.domain();
		int id = req.intParam("formValueId", 0);
		synchronized (store.lock()) {
			JsonObject v = formValue(store, domain, id);
			JsonObject f = v == null ? null : form(store, domain, Json.integer(v, "formId", 0));
			if (f == null)
				return Reply.error(Json.tr(req, "The submission was not found.", "فرم ثبت شده پیدا نشد."));
			JsonObject access = access(req, f);
			if (!Json.bool(access, "remove") && !(Json.bool(access, "removePerson") && mine(req, v)))
				return Reply.error(Json.tr(req, "You have no access to delete this submission.", "دسترسی حذف این فرم ثبت شده را ندارید."));
			for (Map.Entry<String, JsonElement> e : values(v).entrySet())
				if (Json.str(e.getValue().getAsJsonObject(), "value").startsWith("../files/form/"))
					CustomerModule.dropFile(store, Json.str(e.getValue().getAsJsonObject(), "value"));
			store.remove(VALUES, r -> r == v);
		}
		return Reply.ok(null, Json.tr(req, "The submission was deleted.", "فرم ثبت شده حذف شد."));
	}

	// ---- RVCRM_05_05: save a submission (multipart: one part per field id, text or file) ----

	private Reply save(Request req) {
		Store store = req.store();
		String domain = req.domain();
		synchronized (store.lock()) {
			Target target = target(req);
			if (target.error() != null)
				return target.error();
			JsonObject f = target.form(), old = target.value();

			JsonObject values = old == null ? new JsonObject() : values(old).deepCopy();
			Map<String, Upload> uploads = new LinkedHashMap<>();
			JsonArray errors = new JsonArray();
			for (JsonObject field : fieldsOf(f)) {
				String fid = Json.str(field, "id");
				String title = CustomerModule.trField(req, field, "title");
				Upload upload = req.files().get(fid);
				String posted = req.param(fid);
				if (upload != null) {
					uploads.put(fid, upload);
				} else if (posted != null && !posted.trim().startsWith(ANDROID_FILE)) {
					posted = posted.trim();
					if (posted.isEmpty()) {
						values.remove(fid);
					} else {
						String[] vt = normalize(req, field, posted);
						if (vt == null)
							errors.add(Json.obj("fieldId", Json.integer(field, "id", 0),
									"message", Json.tr(req, "The value of " + title + " is not valid.", "مقدار " + title + " معتبر نیست.")));
						else
							values.add(fid, Json.obj("value", vt[0], "title", vt[1]));
					}
				}
				boolean invalid = !errors.isEmpty() && Json.str(errors.get(errors.size() - 1).getAsJsonObject(), "fieldId").equals(fid);
				if (!invalid && property(field, "required").equals("true") && !values.has(fid) && !uploads.containsKey(fid))
					errors.add(Json.obj("fieldId", Json.integer(field, "id", 0),
							"message", Json.tr(req, title + " is required.", title + " را وارد کنید.")));
			}
			if (!errors.isEmpty())
				return Reply.ok(errors, Json.str(errors.get(0).getAsJsonObject(), "message"));

			int id = old == null ? store.nextId(VALUES, "id") : Json.integer(old, "id", 0);
			for (Map.Entry<String, Upload> u : uploads.entrySet()) {
				if (values.has(u.getKey()))
					CustomerModule.dropFile(store, Json.str(values.getAsJsonObject(u.getKey()), "value"));
				String path = CustomerModule.keepFile(store, "files/form/" + id + "/" + u.getKey() + "_" + System.currentTimeMillis()
						+ "_" + CustomerModule.safeName(u.getValue().fileName()), u.getValue());
				values.add(u.getKey(), Json.obj("value", path, "title", ""));
			}
			int custCode = 0;
			for (JsonObject field : fieldsOf(f))
				if (custCode == 0 && Json.str(field, "type").equals("customer") && values.has(Json.str(field, "id")))
					custCode = Json.integer(values.getAsJsonObject(Json.str(field, "id")), "value", 0);
			String coordinate = req.param("coordinate", "").trim();
			if (old == null) {
				store.table(VALUES).add(Json.obj("id", id, "domain", domain, "formId", Json.integer(f, "id", 0), "custCode", custCode,
						"creatorId", CustomerModule.userCode(req), "createDate", Json.now(), "editorId", "", "editDate", "",
						"coordinate", coordinate, "urlReferrer", "", "browser", "", "ip", "", "values", values));
				if (custCode != 0) {
					String formTitle = CustomerModule.trField(req, f, "title");
					CustomerModule.log(req, custCode, 4, Json.tr(req, "Form submitted", "ثبت فرم"),
							Json.tr(req, "The form " + formTitle + " was submitted.", "فرم " + formTitle + " ثبت شد."), 1, id);
				}
			} else {
				old.addProperty("custCode", custCode);
				old.addProperty("editorId", CustomerModule.userCode(req));
				old.addProperty("editDate", Json.now());
				if (!coordinate.isEmpty())
					old.addProperty("coordinate", coordinate);
				old.add("values", values);
			}
			return Reply.ok(Json.value(id), "success");
		}
	}

	/** A posted field value as {value, title} by the field's type; null when it is not valid. */
	private static String[] normalize(Request req, JsonObject field, String posted) {
		Store store = req.store();
		String domain = req.domain();
		switch (Json.str(field, "type")) {
			case "customer": {
				JsonObject c = posted.matches("\\d+") ? CustomerModule.customer(store, domain, Integer.parseInt(posted)) : null;
				return c == null ? null : new String[]{posted, Json.str(c, "name")};
			}
			case "list": {
				JsonObject item = listItem(store, domain, property(field, "listIds"), posted);
				return item == null ? null : new String[]{posted, CustomerModule.trField(req, item, "title")};
			}
			case "user": {
				JsonObject u = SessionModule.findUser(store, domain, posted);
				return u == null ? null : new String[]{Json.str(u, "usercode"), Json.str(u, "name")};
			}
			case "product": {
				JsonObject p = find(store, PRODUCTS, domain, posted);
				return p == null ? null : new String[]{posted, Json.str(p, "title")};
			}
			case "factor": {
				JsonObject inv = find(store, CustomerModule.INVOICES, domain, posted);
				return inv == null ? null : new String[]{posted, invoiceTitle(req, inv)};
			}
			case "sales": {
				JsonObject s = find(store, SALES, domain, posted);
				return s == null ? null : new String[]{posted, CustomerModule.trField(req, s, "title")};
			}
			case "formfield": {
				JsonObject v = posted.matches("\\d+") ? formValue(store, domain, Integer.parseInt(posted)) : null;
				if (v == null || Json.integer(v, "formId", 0) != Json.integer(field.getAsJsonObject("property"), "formId", 0))
					return null;
				JsonObject val = values(v).has(property(field, "fieldId")) ? values(v).getAsJsonObject(property(field, "fieldId")) : null;
				String text = val == null ? "" : Json.str(val, "title").isEmpty() ? Json.str(val, "value") : Json.str(val, "title");
				return new String[]{posted, text};
			}
			case "date": {
				LocalDate d = CustomerModule.parseClientDate(posted);
				return d == null ? null : new String[]{String.format(Locale.US, "%02d/%02d/%d", d.getMonthValue(), d.getDayOfMonth(), d.getYear()), ""};
			}
			case "time":
				return posted.matches("([01]?\\d|2[0-3]):[0-5]\\d") ? new String[]{posted, ""} : null;
			case "number":
				try {
					Double.parseDouble(posted);
					return new String[]{posted, ""};
				} catch (NumberFormatException e) {
					return null;
				}
			case "email":
				return posted.matches("[^@\\s]+@[^@\\s]+") ? new String[]{posted, ""} : null;
			case "mobile":
			case "telephone":
				return posted.matches("[+\\d][\\d -]*") ? new String[]{posted, ""} : null;
			default:
				return new String[]{posted, ""};
		}
	}

	private static JsonObject find(Store store, String table, String domain, String id) {
		for (JsonObject r : store.rows(table, r -> Json.str(r, "id").equals(id) && domain.equals(Json.str(r, "domain"))))
			return r;
		return null;
	}

	// ---- RVCRM_05_06: the latest submissions of one form or of all forms (dashboard block, customer's forms) ----

	private Reply mini(Request req) {
		Store store = req.store();
		String domain = req.domain();
		int formId = req.intParam("formId", 0);
		int custCode = req.intParam("custCode", 0);
		List<JsonObject> rows = new ArrayList<>();
		Map<Integer, JsonObject> forms = new LinkedHashMap<>();
		for (JsonObject f : formsOf(req))
			if (formId == 0 || Json.integer(f, "id", 0) == formId) {
				forms.put(Json.integer(f, "id", 0), f);
				for (JsonObject v : visibleValues(req, f))
					if (custCode == 0 || Json.integer(v, "custCode", 0) == custCode)
						rows.add(v);
			}
		newestFirst(rows);
		int pageSize = req.intParam("pageSize", 20);
		int from = Math.max(0, req.intParam("pageNum", 0)) * Math.max(pageSize, 0);
		JsonArray data = new JsonArray();
		for (int i = from; i < rows.size() && (pageSize <= 0 || i < from + pageSize); i++) {
			JsonObject v = rows.get(i);
			JsonObject f = forms.get(Json.integer(v, "formId", 0));
			String creator = Json.str(v, "creatorId");
			JsonObject user = creator.isEmpty() ? null : SessionModule.findUser(store, domain, creator);
			int cust = Json.integer(v, "custCode", 0);
			JsonObject c = cust == 0 ? null : CustomerModule.customer(store, domain, cust);
			data.add(Json.obj("id", Json.integer(v, "id", 0), "formId", Json.integer(f, "id", 0),
					"formTitle", CustomerModule.trField(req, f, "title"), "formColor", Json.str(f, "color"),
					"createDate", clientDateTime(req, Json.str(v, "createDate")), "creatorId", creator,
					"creatorName", Json.str(user, "name"), "creatorCustCode", Json.integer(user, "custCode", 0),
					"custCode", cust, "custName", Json.str(c, "name"), "custPicture", Json.str(c, "picture")));
		}
		return Reply.ok(data, String.valueOf(rows.size()));
	}

	// ---- RVCRM_05_07: the values of one field of another form ----

	private Reply fieldValues(Request req) {
		Store store = req.store();
		String domain = req.domain();
		JsonObject f = form(store, domain, req.intParam("formId", 0));
		if (f == null)
			return Reply.error(Json.tr(req, "The form was not found.", "فرم پیدا نشد."));
		String fieldId = String.valueOf(req.intParam("fieldId", 0));
		String key = req.param("key", "").trim();
		JsonArray data = new JsonArray();
		for (JsonObject v : visibleValues(req, f)) {
			JsonObject val = values(v).has(fieldId) ? values(v).getAsJsonObject(fieldId) : null;
			if (val == null)
				continue;
			String text = Json.str(val, "title").isEmpty() ? Json.str(val, "value") : Json.str(val, "title");
			if (!Json.contains(text, key))
				continue;
			int cust = Json.integer(v, "custCode", 0);
			data.add(Json.obj("id", Json.str(v, "id") + "_" + fieldId, "title", text, "custCode", cust,
					"custName", CustomerModule.customerName(store, domain, cust)));
		}
		return Reply.ok(data);
	}

	// ---- RVCRM_05_08 products, 05_09 invoices, 05_10 sales ----

	private Reply products(Request req) {
		String domain = req.domain();
		int group = req.intParam("group", 0);
		String key = req.param("key", "").trim();
		JsonArray data = new JsonArray();
		List<JsonObject> list = req.store().rows(PRODUCTS, r -> domain.equals(Json.str(r, "domain"))
				&& (group == 0 || Json.integer(r, "groupId", 0) == group));
		list.sort(Comparator.comparingInt(r -> Json.integer(r, "id", 0)));
		for (JsonObject p : list) {
			String groupName = CustomerModule.trField(req, find(req.store(), PRODUCT_GROUPS, domain, Json.str(p, "groupId")), "name");
			if (!Json.matches(p, key, "title", "price") && !Json.contains(groupName, key))
				continue;
			data.add(Json.obj("id", Json.str(p, "id"), "title", Json.str(p, "title"), "picture", Json.str(p, "picture"),
					"price", Json.str(p, "price"), "group", groupName));
		}
		return Reply.ok(data);
	}

	private static String invoiceTitle(Request req, JsonObject inv) {
		String type = switch (Json.integer(inv, "typeId", 3)) {
			case 1 -> Json.tr(req, "Purchase invoice", "فاکتور خرید");
			case 2 -> Json.tr(req, "Pre-invoice", "پیش فاکتور");
			default -> Json.tr(req, "Invoice", "فاکتور");
		};
		return type + " " + Json.str(inv, "code");
	}

	private Reply invoices(Request req) {
		Store store = req.store();
		String domain = req.domain();
		String key = req.param("key", "").trim();
		List<JsonObject> list = store.rows(CustomerModule.INVOICES, r -> domain.equals(Json.str(r, "domain")));
		list.sort(Comparator.comparing((JsonObject r) -> Json.str(r, "date")).reversed());
		JsonArray data = new JsonArray();
		for (JsonObject inv : list) {
			String title = invoiceTitle(req, inv);
			String customer = CustomerModule.customerName(store, domain, Json.integer(inv, "custCode", 0));
			boolean match = Json.contains(title, key) || Json.contains(customer, key);
			long total = 0;
			if (inv.has("items"))
				for (JsonElement e : inv.getAsJsonArray("items")) {
					JsonObject item = e.getAsJsonObject();
					total += (long) (Json.integer(item, "quantity", 1) * Double.parseDouble("0" + Json.str(item, "unitPrice")));
					match |= Json.contains(Json.str(item, "name"), key);
				}
			if (match)
				data.add(Json.obj("id", Json.str(inv, "id"), "title", title, "customer", customer, "price", String.valueOf(total)));
		}
		return Reply.ok(data);
	}

	private Reply sales(Request req) {
		String domain = req.domain();
		String key = req.param("key", "").trim();
		List<JsonObject> list = req.store().rows(SALES, r -> domain.equals(Json.str(r, "domain")));
		list.sort(Comparator.comparing((JsonObject r) -> Json.str(r, "createDate")).reversed());
		JsonArray data = new JsonArray();
		for (JsonObject s : list) {
			String title = CustomerModule.trField(req, s, "title");
			if (!Json.contains(title, key) && !Json.contains(Json.str(s, "price"), key))
				continue;
			data.add(Json.obj("id", Json.integer(s, "id", 0), "title", title, "percent", Json.integer(s, "percent", 0),
					"price", Json.str(s, "price"), "createDate", CustomerModule.clientDate(Json.str(s, "createDate"), Json.lang(req))));
		}
		return Reply.ok(data);
	}

	// ---- the form page files: pages/FormBuilder/bundle.ashx?f=FormInApp.js|FormInApp.css, resource.ashx?lang= ----

	private static Page formPage(String path, Map<String, String> query) {
		if (path.endsWith("/bundle.ashx")) {
			String f = query.getOrDefault("f", "");
			if (f.equals("FormInApp.js"))
				return new Page("text/javascript; charset=utf-8", FORM_JS.getBytes(StandardCharsets.UTF_8));
			if (f.equals("FormInApp.css"))
				return new Page("text/css; charset=utf-8", FORM_CSS.getBytes(StandardCharsets.UTF_8));
			return null;
		}
		if (path.endsWith("/resource.ashx")) {
			boolean fa = query.getOrDefault("lang", "fa").equals("fa");
			String js = "/* Stand-in for the CRM server (stubs/, see README): texts of the form page. */\n"
					+ "var FormResource = " + Json.GSON.toJson(Json.obj(
					"save", fa ? "ثبت" : "Save",
					"select", fa ? "انتخاب کنید" : "Select",
					"scan", fa ? "اسکن" : "Scan",
					"required", fa ? "این فیلد لازم است" : "This field is required",
					"file", fa ? "فایل انتخاب شد" : "File selected",
					"direction", fa ? "rtl" : "ltr")) + ";\n";
			return new Page("text/javascript; charset=utf-8", js.getBytes(StandardCharsets.UTF_8));
		}
		return null;
	}

	private static final String FORM_CSS = """
			/* Stand-in for the CRM server (stubs/, see README): the style of the form fill-in page. */
			body { margin: 0; padding: 12px; font-family: IRANSansWeb, Tahoma, sans-serif; font-size: 14px; background: #fafafa; }
			.app-form { max-width: 640px; margin: 0 auto; }
			.app-message { color: #c62828; margin-bottom: 8px; }
			.app-field { margin-bottom: 12px; }
			.app-field label { display: block; color: #666; margin-bottom: 4px; }
			.app-field input, .app-field textarea, .app-picker { box-sizing: border-box; width: 100%; padding: 8px;
				border: 1px solid #ccc; border-radius: 4px; background: #fff; font: inherit; }
			.app-picker { color: #333; min-height: 36px; }
			.app-picker.empty { color: #999; }
			.app-preview { max-width: 120px; max-height: 120px; margin-top: 4px; }
			.app-error { color: #c62828; font-size: 12px; }
			.app-scan { margin-top: 4px; }
			.app-save { width: 100%; padding: 10px; border: 0; border-radius: 4px; background: #1976d2; color: #fff; font: inherit; }
			""";

	private static final String FORM_JS = """
			/* Stand-in for the CRM server (stubs/, see README): the script of the form fill-in page. It draws the
			   form given to appCreateInsertForm, asks the app (window.App) for pickers and posts the values with
			   App.saveForm([{fieldId, value}], formValueId). */
			(function (w, d) {
				var R = w.FormResource || {};
				var PICKERS = {customer: 1, list: 1, date: 1, time: 1, attachment: 1, product: 1, factor: 1, formfield: 1, sales: 1, user: 1};
				var INPUT_TYPES = {number: 'number', email: 'email', mobile: 'tel', telephone: 'tel', website: 'url', password: 'password'};
				var fields = [], formValueId = 0, pending = 0, scanning = 0, boxes = {};

				function t(key, def) { return R[key] || def; }
				function make(tag, cls, text) {
					var e = d.createElement(tag);
					if (cls) e.className = cls;
					if (text !== undefined && text !== null) e.appendChild(d.createTextNode(text));
					return e;
				}
				function field(id) {
					for (var i = 0; i < fields.length; i++) if (fields[i].id == id) return fields[i];
					return null;
				}
				function setValue(id, value, title, extra) {
					var f = field(id), box = boxes[id];
					if (!f || !box) return;
					box.value = value === undefined || value === null ? '' : String(value);
					if (box.picker) {
						var shown = title || box.value;
						if (f.type == 'attachment' && box.value.indexOf('[FROM#ANDROID]') == 0)
							shown = box.value.substring(14).replace(/^.*[\\/\\\\]/, '');
						if (f.type == 'attachment' && box.value.indexOf('../') == 0)
							shown = box.value.replace(/^.*\\//, '');
						box.picker.textContent = shown || t('select', 'Select');
						box.picker.className = 'app-picker' + (box.value ? '' : ' empty');
						if (box.preview) {
							var img = extra && extra.indexOf('data:image') == 0 && extra.length > 30 ? extra : '';
							box.preview.src = img;
							box.preview.style.display = img ? 'block' : 'none';
						}
					} else {
						box.input.value = box.value;
					}
					if (extra && f.type == 'product' && box.extra) box.extra.textContent = extra;
					box.error.textContent = '';
				}

				w.appCreateInsertForm = function (def, values) {
					var root = d.getElementById('app-form');
					if (!root) {
						root = make('div', 'app-form');
						root.id = 'app-form';
						d.body.appendChild(root);
					}
					root.innerHTML = '';
					root.dir = t('direction', 'rtl');
					var waiting = d.querySelector('.app-waiting');
					if (waiting) waiting.style.display = 'none';
					fields = (def.fields || []).slice().sort(function (a, b) { return (a.order || 0) - (b.order || 0); });
					formValueId = values && values.id ? values.id : 0;
					boxes = {};
					var message = make('div', 'app-message');
					root.appendChild(message);
					boxes.message = message;
					for (var i = 0; i < fields.length; i++) {
						var f = fields[i], p = f.property || {}, row = make('div', 'app-field');
						row.appendChild(make('label', null, f.title + (p.required == 'true' ? ' *' : '')));
						var box = {value: '', error: make('div', 'app-error')};
						if (PICKERS[f.type]) {
							box.picker = make('div', 'app-picker empty', t('select', 'Select'));
							box.picker.onclick = (function (id) {
								return function () { pending = id; w.App.showInput(id, boxes[id].value); };
							})(f.id);
							row.appendChild(box.picker);
							if (f.type == 'attachment') {
								box.preview = make('img', 'app-preview');
								box.preview.style.display = 'none';
								row.appendChild(box.preview);
							}
							if (f.type == 'product') {
								box.extra = make('div', 'app-detail');
								row.appendChild(box.extra);
							}
						} else {
							box.input = make(f.type == 'multiline' ? 'textarea' : 'input');
							if (f.type != 'multiline') box.input.type = INPUT_TYPES[f.type] || 'text';
							row.appendChild(box.input);
							if (p.barcode == 'true' || p.qrcode == 'true') {
								var scan = make('button', 'app-scan', t('scan', 'Scan'));
								scan.type = 'button';
								scan.onclick = (function (id, qr) {
									return function () { scanning = id; if (qr) w.App.showQrCode(id); else w.App.showBarCode(id); };
								})(f.id, p.qrcode == 'true');
								row.appendChild(scan);
							}
						}
						row.appendChild(box.error);
						boxes[f.id] = box;
						root.appendChild(row);
					}
					var list = values && values.values ? values.values : [];
					for (var j = 0; j < list.length; j++) setValue(list[j].fieldId, list[j].value, list[j].title);
					var save = make('button', 'app-save', t('save', 'Save'));
					save.type = 'button';
					save.onclick = w.appSaveForm;
					root.appendChild(save);
				};

				w.appSaveForm = function () {
					var data = [];
					for (var i = 0; i < fields.length; i++) {
						var box = boxes[fields[i].id];
						var value = box.input ? box.input.value : box.value;
						data.push({fieldId: String(fields[i].id), value: value});
					}
					boxes.message.textContent = '';
					w.App.saveForm(JSON.stringify(data), formValueId);
				};

				w.appCallbackShowInput = function (fieldId, id, title, number) {
					setValue(fieldId || pending, id, title, number);
				};

				w.appCallbackShowBarCode = function (text) {
					var box = boxes[scanning];
					if (box && box.input) box.input.value = text;
				};

				w.appSetFormValueCustomer = function (custCode, name) {
					for (var i = 0; i < fields.length; i++)
						if (fields[i].type == 'customer') { setValue(fields[i].id, custCode, name); return; }
				};

				w.appHandlerError = function (message, errors) {
					boxes.message.textContent = message;
					for (var i = 0; errors && i < errors.length; i++) {
						var box = boxes[errors[i].fieldId];
						if (box) box.error.textContent = errors[i].message || t('required', '');
					}
				};
			})(window, document);
			""";
}
