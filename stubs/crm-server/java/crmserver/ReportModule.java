// Stand-in for the CRM server (stubs/, see README): module ReportModule. The report tree of table "reports" {code,
// domain, parent ("0" root), name, isFolder, chart {source "customers"|"formValues", groupBy, chartType, axis texts}
// (null: no chart), filters [UIDs of table "reportFilters"]}; charts are counted from the store under the conditions.
package crmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class ReportModule implements Module {
	static final String REPORTS = "reports";
	static final String FILTERS = "reportFilters";

	@Override
	public void register(CrmServer server) {
		server.action("RVCRM_07_01", this::tree);
		server.action("RVCRM_07_02", this::filterFields);
		server.action("RVCRM_07_03", this::chart);
	}

	private static List<JsonObject> reportsOf(Request req) {
		String domain = req.domain();
		return req.store().rows(REPORTS, r -> domain.equals(Json.str(r, "domain")));
	}

	private static JsonObject report(Request req, String code) {
		for (JsonObject r : reportsOf(req))
			if (Json.str(r, "code").equals(code))
				return r;
		return null;
	}

	private static boolean hasChart(JsonObject report) {
		return report.has("chart") && report.get("chart").isJsonObject();
	}

	/** The report's filter definitions (rows of "reportFilters" by the UIDs it lists). */
	private static List<JsonObject> filtersOf(Request req, JsonObject report) {
		List<JsonObject> list = new ArrayList<>();
		if (report.has("filters") && report.get("filters").isJsonArray())
			for (JsonElement uid : report.getAsJsonArray("filters")) {
				JsonObject f = req.store().find(FILTERS, "UID", uid.getAsString());
				if (f != null)
					list.add(f);
			}
		return list;
	}

	// ---- RVCRM_07_01: the whole tree ----

	private Reply tree(Request req) {
		List<JsonObject> all = reportsOf(req);
		JsonArray data = new JsonArray();
		for (JsonObject r : all) {
			String code = Json.str(r, "code");
			int children = (int) all.stream().filter(c -> Json.str(c, "parent").equals(code)).count();
			data.add(Json.obj("code", code, "parent", Json.str(r, "parent").isEmpty() ? "0" : Json.str(r, "parent"),
					"name", CustomerModule.trField(req, r, "name"), "isFolder", Json.bool(r, "isFolder"),
					"isFilter", !filtersOf(req, r).isEmpty(), "childCount", children));
		}
		return Reply.ok(data);
	}

	// ---- RVCRM_07_02: the report's filter fields with their value lists ----

	private Reply filterFields(Request req) {
		JsonObject report = report(req, req.param("reportId", ""));
		if (report == null)
			return Reply.error(Json.tr(req, "The report was not found.", "گزارش پیدا نشد."));
		JsonArray data = new JsonArray();
		for (JsonObject f : filtersOf(req, report)) {
			JsonObject row = Json.obj("UID", Json.integer(f, "UID", 0), "TableName", Json.str(f, "TableName"),
					"FieldName", Json.str(f, "FieldName"), "FieldDescription", CustomerModule.trField(req, f, "FieldDescription"),
					"Value1", "", "Value2", "", "VisibleInOutputMode", Json.integer(f, "VisibleInOutputMode", 1),
					"ConditionType", Json.str(f, "ConditionType"), "IsBetween", Json.bool(f, "IsBetween"));
			row.add("Domains", domains(req, f));
			data.add(row);
		}
		return Reply.ok(data);
	}

	/** Strings for the list modes (2, 5), {Name, Value} objects for the object modes (3, 6), else []. */
	private static JsonArray domains(Request req, JsonObject f) {
		Store store = req.store();
		String domain = req.domain();
		JsonArray out = new JsonArray();
		if (f.has("Domains") && f.get("Domains").isJsonArray())
			return f.getAsJsonArray("Domains").deepCopy();
		switch (Json.str(f, "domainSource")) {
			case "customerType" -> {
				out.add(Json.obj("Name", Json.tr(req, "Person", "شخص"), "Value", "false"));
				out.add(Json.obj("Name", Json.tr(req, "Company", "شرکت"), "Value", "true"));
			}
			case "users" -> {
				for (JsonObject u : store.rows("users", u -> domain.equals(Json.str(u, "domain"))))
					out.add(Json.obj("Name", Json.str(u, "name"), "Value", Json.str(u, "usercode")));
			}
			case "groups", "areas" -> {
				for (JsonObject g : store.rows(Json.str(f, "domainSource"), g -> domain.equals(Json.str(g, "domain"))))
					out.add(Json.obj("Name", Json.str(g, "name"), "Value", Json.str(g, "code")));
			}
			case "forms" -> {
				for (JsonObject form : store.rows(FormModule.FORMS, r -> domain.equals(Json.str(r, "domain"))))
					out.add(Json.obj("Name", CustomerModule.trField(req, form, "title"), "Value", Json.str(form, "id")));
			}
			case "cities" -> {
				Set<String> seen = new HashSet<>();
				for (JsonObject c : store.rows(CustomerModule.CUSTOMERS, c -> domain.equals(Json.str(c, "domain"))))
					if (!Json.str(c, "placeName").isEmpty() && seen.add(Json.str(c, "placeName")))
						out.add(Json.str(c, "placeName"));
			}
			default -> {
			}
		}
		return out;
	}

	// ---- RVCRM_07_03: the chart of a report under the filter conditions ----

	private Reply chart(Request req) {
		JsonObject report = report(req, req.param("reportId", ""));
		if (report == null)
			return Reply.error(Json.tr(req, "The report was not found.", "گزارش پیدا نشد."));
		if (!hasChart(report))
			return Reply.error("error_no_chart");
		JsonObject chart = report.getAsJsonObject("chart");
		Store store = req.store();
		String domain = req.domain();
		String source = Json.str(chart, "source");
		Map<Integer, JsonObject> defs = new LinkedHashMap<>();
		for (JsonObject f : filtersOf(req, report))
			defs.put(Json.integer(f, "UID", 0), f);
		List<JsonObject> conditions = new ArrayList<>();
		JsonElement params = JsonParser.parseString(req.param("parameters", "[]").isBlank() ? "[]" : req.param("parameters"));
		if (params.isJsonArray())
			for (JsonElement p : params.getAsJsonArray())
				if (p.isJsonObject() && defs.containsKey(Json.integer(p.getAsJsonObject(), "UID", 0)))
					conditions.add(p.getAsJsonObject());
		List<JsonObject> rows = store.rows(source, r -> domain.equals(Json.str(r, "domain"))
				&& conditions.stream().allMatch(c -> matches(r, defs.get(Json.integer(c, "UID", 0)), c)));

		// label -> count, in the order of the labels' keys
		Map<String, Integer> counts = new LinkedHashMap<>();
		Map<String, String> labels = new LinkedHashMap<>();
		String groupBy = Json.str(chart, "groupBy");
		String lang = Json.lang(req);
		switch (groupBy) {
			case "groups", "areas" -> {
				List<JsonObject> nodes = store.rows(groupBy, g -> domain.equals(Json.str(g, "domain")));
				nodes.sort(Comparator.comparingInt(g -> Json.integer(g, "code", 0)));
				for (JsonObject g : nodes)
					labels.put(Json.str(g, "code"), Json.str(g, "name"));
				labels.put("", Json.tr(req, "None", "بدون " + (groupBy.equals("groups") ? "گروه" : "زمینه فعالیت")));
				for (JsonObject r : rows) {
					List<String> codes = CustomerModule.strings(r, groupBy);
					if (codes.isEmpty())
						counts.merge("", 1, Integer::sum);
					for (String code : new HashSet<>(codes))
						if (labels.containsKey(code))
							counts.merge(code, 1, Integer::sum);
				}
			}
			case "createMonth" -> {
				Map<String, Integer> byMonth = new TreeMap<>();
				for (JsonObject r : rows) {
					LocalDate d = CustomerModule.storedDate(Json.str(r, "createDate"));
					if (d == null)
						continue;
					String month;
					if (lang.equals("fa")) {
						int[] j = CustomerModule.toJalali(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
						month = String.format(Locale.US, "%d/%02d", j[0], j[1]);
					} else {
						month = String.format(Locale.US, "%d/%02d", d.getYear(), d.getMonthValue());
					}
					byMonth.merge(month, 1, Integer::sum);
				}
				for (Map.Entry<String, Integer> e : byMonth.entrySet()) {
					labels.put(e.getKey(), e.getKey());
					counts.put(e.getKey(), e.getValue());
				}
			}
			case "formId" -> {
				List<JsonObject> forms = store.rows(FormModule.FORMS, f -> domain.equals(Json.str(f, "domain")));
				forms.sort(Comparator.comparingInt(f -> Json.integer(f, "id", 0)));
				for (JsonObject f : forms)
					labels.put(Json.str(f, "id"), CustomerModule.trField(req, f, "title"));
				for (JsonObject r : rows)
					counts.merge(Json.str(r, "formId"), 1, Integer::sum);
			}
			default -> {
				for (JsonObject r : rows) {
					String key = Json.str(r, groupBy);
					String name = groupBy.equals("creatorId") || groupBy.equals("creator")
							? Json.str(SessionModule.findUser(store, domain, key), "name") : key;
					labels.putIfAbsent(key, name.isEmpty() ? Json.tr(req, "Unknown", "نامشخص") : name);
					counts.merge(key, 1, Integer::sum);
				}
			}
		}
		JsonArray xValues = new JsonArray();
		JsonArray yValues = new JsonArray();
		for (Map.Entry<String, String> e : labels.entrySet())
			if (counts.getOrDefault(e.getKey(), 0) > 0 || !groupBy.equals("createMonth") && !e.getKey().isEmpty()) {
				xValues.add(e.getValue());
				yValues.add(counts.getOrDefault(e.getKey(), 0));
			}
		return Reply.ok(Json.obj("xValueStr", CustomerModule.trField(req, chart, "xValueStr"),
				"yValueStr", CustomerModule.trField(req, chart, "yValueStr"), "title", CustomerModule.trField(req, report, "name"),
				"chartType", Json.str(chart, "chartType"), "yValues", yValues, "xValues", xValues));
	}

	/** Does a row meet one condition {Value1, Value2} of the filter definition def (by its VisibleInOutputMode)? */
	private static boolean matches(JsonObject row, JsonObject def, JsonObject condition) {
		String field = Json.str(def, "FieldName");
		String v1 = Json.str(condition, "Value1").trim(), v2 = Json.str(condition, "Value2").trim();
		List<String> have = row.has(field) && row.get(field).isJsonArray() ? CustomerModule.strings(row, field) : List.of(Json.str(row, field));
		switch (Json.integer(def, "VisibleInOutputMode", 1)) {
			case 4 -> {
				LocalDate d = CustomerModule.storedDate(Json.str(row, field));
				LocalDate from = v1.isEmpty() ? null : CustomerModule.parseClientDate(v1);
				LocalDate to = v2.isEmpty() ? null : CustomerModule.parseClientDate(v2);
				return d != null && (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
			}
			case 2, 3 -> {
				return v1.isEmpty() || have.stream().anyMatch(h -> h.equalsIgnoreCase(v1));
			}
			case 5, 6 -> {
				Set<String> wanted = new HashSet<>(Arrays.asList(v1.split(",")));
				wanted.remove("");
				return wanted.isEmpty() || have.stream().anyMatch(wanted::contains);
			}
			default -> {
				return have.stream().anyMatch(h -> Json.contains(h, v1));
			}
		}
	}
}
