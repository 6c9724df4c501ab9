// Stand-in for the CRM server (stubs/, see README): the cartable, the domain's internal mail (RVCRM_02_01..02_04),
// and its attachment files (GET pages/getFile.aspx).
// Tables: cartables {id, domain, title, date}; cartableLetters {id, id_step, id_cartable, domain, from, to (comma-joined
// user codes), text, date, mode, modeCode, attach [[name, fileId]]}; cartableUsers {id_cartable, usercode, domain,
// stared, viewed}; cartableFiles {fileId, domain, name, contentType, text | base64}.
package crmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CartableModule implements Module {

	@Override
	public void register(CrmServer server) {
		Store store = server.store();

		server.action("RVCRM_02_01", req -> {
			String domain = req.domain(), me = Json.str(req.user(), "usercode");
			int mode = req.intParam("mode", 1);
			boolean receive = mode >= 1 && mode <= 5;
			String forUser = req.param("userCode", "");
			String search = req.param("searchKey", "");
			List<JsonObject> rows = new ArrayList<>();
			synchronized (store.lock()) {
				for (JsonObject c : store.rows("cartables", c -> Json.str(c, "domain").equals(domain))) {
					if (!Json.contains(Json.str(c, "title"), search))
						continue;
					int id = Json.integer(c, "id", 0);
					JsonObject last = null; // my latest letter of this thread for the mode
					for (JsonObject l : letters(store, domain, id)) {
						boolean mine = receive ? receivers(l).contains(me) : Json.str(l, "from").equals(me);
						if (mine && mode == 5 && !Json.str(l, "from").equals(forUser))
							mine = false;
						if (mine && mode == 8 && !receivers(l).contains(forUser))
							mine = false;
						if (mine)
							last = l;
					}
					if (last == null)
						continue;
					JsonObject state = state(store, domain, id, me);
					boolean stared = Json.bool(state, "stared"), viewed = Json.bool(state, "viewed");
					if ((mode == 2 && viewed) || (mode == 3 && !viewed) || ((mode == 4 || mode == 7) && !stared))
						continue;
					JsonObject from = user(store, domain, Json.str(last, "from"));
					List<String> to = receive ? List.of(me) : new ArrayList<>(receivers(last));
					JsonObject firstTo = to.isEmpty() ? null : user(store, domain, to.get(0));
					rows.add(Json.obj("id", id, "id_step", Json.integer(last, "id_step", 0), "title", Json.str(c, "title"),
							"stared", stared, "viewed", viewed, "date", Json.str(last, "date"),
							"from", Json.str(last, "from"), "fromPicture", Json.str(from, "picture"), "fromName", Json.str(from, "name"),
							"to", String.join(",", to), "toName", names(store, domain, to), "toPicture", Json.str(firstTo, "picture"),
							"mode", mode));
				}
			}
			rows.sort(Comparator.comparingInt((JsonObject r) -> Json.integer(r, "id_step", 0)).reversed());
			return Reply.ok(Json.page(rows, req), String.valueOf(rows.size()));
		});

		server.action("RVCRM_02_02", req -> {
			String domain = req.domain(), me = Json.str(req.user(), "usercode");
			int id = req.intParam("id", 0);
			synchronized (store.lock()) {
				if (!participant(store, domain, id, me))
					return Reply.error(Json.tr(req, "Not found", "پیدا نشد"));
				JsonObject state = state(store, domain, id, me);
				state.addProperty("stared", Boolean.parseBoolean(req.param("enable", "false")) || "1".equals(req.param("enable")));
			}
			return Reply.ok(null);
		});

		server.action("RVCRM_02_03", req -> {
			String domain = req.domain(), me = Json.str(req.user(), "usercode");
			String subject = req.param("subject", "").trim(), text = req.param("text", "");
			Set<String> to = new LinkedHashSet<>();
			for (String code : req.param("to", "").split(","))
				if (!code.isBlank())
					to.add(code.trim());
			if (to.isEmpty())
				return Reply.error(Json.tr(req, "No receiver was chosen", "گیرنده‌ای انتخاب نشده است"));
			String ref = req.param("id", "").trim();
			int id;
			synchronized (store.lock()) {
				for (String code : to)
					if (user(store, domain, code) == null)
						return Reply.error(Json.tr(req, "The user \"" + code + "\" was not found", "کاربر «" + code + "» پیدا نشد"));
				if (ref.isEmpty() || ref.equals("0")) {
					if (subject.isEmpty())
						return Reply.error(Json.tr(req, "The subject is empty", "موضوع خالی است"));
					id = store.nextId("cartables", "id");
					store.table("cartables").add(Json.obj("id", id, "domain", domain, "title", subject, "date", Json.now()));
				} else {
					id = Integer.parseInt(ref);
					JsonObject c = cartable(store, domain, id);
					if (c == null || !participant(store, domain, id, me))
						return Reply.error(Json.tr(req, "Not found", "پیدا نشد"));
					c.addProperty("date", Json.now());
				}
				int letterId = store.nextId("cartableLetters", "id");
				store.table("cartableLetters").add(Json.obj("id", letterId, "id_step", letterId, "id_cartable", id,
						"domain", domain, "from", me, "to", String.join(",", to), "text", text, "date", Json.now(),
						"mode", "", "modeCode", "", "replyTo", req.param("step_id", ""), "attach", new JsonArray()));
				state(store, domain, id, me).addProperty("viewed", true);
				for (String code : to)
					if (!code.equals(me))
						state(store, domain, id, code).addProperty("viewed", false);
			}
			return Reply.ok(Json.value(id));
		});

		server.action("RVCRM_02_04", req -> {
			String domain = req.domain(), me = Json.str(req.user(), "usercode");
			int id = req.intParam("id", 0);
			JsonArray data = new JsonArray();
			synchronized (store.lock()) {
				if (cartable(store, domain, id) == null || !participant(store, domain, id, me))
					return Reply.error(Json.tr(req, "Not found", "پیدا نشد"));
				for (JsonObject l : letters(store, domain, id)) {
					JsonObject from = user(store, domain, Json.str(l, "from"));
					JsonObject row = Json.obj("id", Json.integer(l, "id", 0), "id_step", Json.integer(l, "id_step", 0),
							"id_cartable", id, "date", Json.str(l, "date"), "from", Json.str(l, "from"),
							"fromPicture", Json.str(from, "picture"), "fromName", Json.str(from, "name"),
							"to", names(store, domain, new ArrayList<>(receivers(l))), "text", Json.str(l, "text"),
							"mode", Json.str(l, "mode"), "modeCode", Json.str(l, "modeCode"));
					if (l.has("attach") && l.get("attach").isJsonArray() && l.getAsJsonArray("attach").size() > 0)
						row.add("attach", l.get("attach").deepCopy());
					data.add(row);
				}
				if (receivedBy(store, domain, id, me))
					state(store, domain, id, me).addProperty("viewed", true);
			}
			return Reply.ok(data);
		});

		// pages/getFile.aspx?v=3&file=<fileId>&user=<usercode>&code=<coding>&rnd_=<loginId>
		server.page("/pages/getFile.aspx", (path, query) -> {
			JsonObject session = store.find("sessions", "loginId", query.getOrDefault("rnd_", ""));
			if (session == null || !Json.bool(session, "active") || !Json.str(session, "coding").equals(query.get("code"))
					|| !Json.str(session, "usercode").equalsIgnoreCase(query.getOrDefault("user", "")))
				return null;
			String domain = Json.str(session, "domain");
			for (JsonObject f : store.rows("cartableFiles", f -> Json.str(f, "domain").equals(domain)
					&& Json.str(f, "fileId").equals(query.getOrDefault("file", "")))) {
				byte[] body = f.has("base64") ? Base64.getDecoder().decode(Json.str(f, "base64"))
						: Json.str(f, "text").getBytes(StandardCharsets.UTF_8);
				return new Page(Json.str(f, "contentType").isEmpty() ? "application/octet-stream" : Json.str(f, "contentType"), body);
			}
			return null;
		});
	}

	private static JsonObject cartable(Store store, String domain, int id) {
		for (JsonObject c : store.rows("cartables", c -> Json.str(c, "domain").equals(domain) && Json.integer(c, "id", 0) == id))
			return c;
		return null;
	}

	/** The thread's letters, oldest first. */
	private static List<JsonObject> letters(Store store, String domain, int id) {
		List<JsonObject> list = store.rows("cartableLetters", l -> Json.str(l, "domain").equals(domain) && Json.integer(l, "id_cartable", 0) == id);
		list.sort(Comparator.comparingInt(l -> Json.integer(l, "id_step", 0)));
		return list;
	}

	private static Set<String> receivers(JsonObject letter) {
		Set<String> set = new LinkedHashSet<>();
		for (String code : Json.str(letter, "to").split(","))
			if (!code.isBlank())
				set.add(code.trim());
		return set;
	}

	private static boolean receivedBy(Store store, String domain, int id, String me) {
		for (JsonObject l : letters(store, domain, id))
			if (receivers(l).contains(me))
				return true;
		return false;
	}

	private static boolean participant(Store store, String domain, int id, String me) {
		for (JsonObject l : letters(store, domain, id))
			if (Json.str(l, "from").equals(me) || receivers(l).contains(me))
				return true;
		return false;
	}

	/** The user's star/viewed row of a thread, made when missing. */
	private static JsonObject state(Store store, String domain, int id, String usercode) {
		for (JsonObject s : store.rows("cartableUsers", s -> Json.str(s, "domain").equals(domain)
				&& Json.integer(s, "id_cartable", 0) == id && Json.str(s, "usercode").equals(usercode)))
			return s;
		JsonObject s = Json.obj("id_cartable", id, "usercode", usercode, "domain", domain, "stared", false, "viewed", false);
		store.table("cartableUsers").add(s);
		return s;
	}

	private static JsonObject user(Store store, String domain, String usercode) {
		return SessionModule.findUser(store, domain, usercode);
	}

	private static String names(Store store, String domain, List<String> codes) {
		List<String> names = new ArrayList<>();
		for (String code : codes) {
			JsonObject u = user(store, domain, code);
			names.add(u == null ? code : Json.str(u, "name"));
		}
		return String.join("، ", names);
	}
}
