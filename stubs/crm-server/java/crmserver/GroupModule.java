// Stand-in for the CRM server (stubs/, see README): customer groups, a tree per domain (RVCRM_10_01..10_04).
package crmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

public final class GroupModule implements Module {

	@Override
	public void register(CrmServer server) {
		registerTree(server, "groups", "RVCRM_10_", "manageGroups", "groups", "گروه‌ها");
	}

	/**
	 * A tree of table rows {code, name, parent ("0" = root), domain}: xx_01 list [nodes with hasChild, may manage],
	 * xx_02 rename (code, name), xx_03 delete (code, with its sub-tree), xx_04 add (parentCode, name).
	 * Changes need the user's manageField.
	 */
	static void registerTree(CrmServer server, String table, String prefix, String manageField, String what, String whatFa) {
		Store store = server.store();

		server.action(prefix + "01", req -> {
			String domain = req.domain();
			JsonArray nodes = new JsonArray();
			synchronized (store.lock()) {
				for (JsonObject n : store.rows(table, n -> Json.str(n, "domain").equals(domain))) {
					String code = Json.str(n, "code");
					boolean hasChild = !store.rows(table, c -> Json.str(c, "domain").equals(domain) && Json.str(c, "parent").equals(code)).isEmpty();
					nodes.add(Json.obj("code", code, "name", Json.str(n, "name"), "parent", Json.str(n, "parent"), "hasChild", hasChild));
				}
			}
			JsonArray data = new JsonArray();
			data.add(nodes);
			data.add(Json.bool(req.user(), manageField));
			return Reply.ok(data);
		});

		server.action(prefix + "02", req -> {
			if (!Json.bool(req.user(), manageField))
				return Reply.error(Json.tr(req, "You have no access to manage the " + what, "دسترسی ویرایش " + whatFa + " را ندارید"));
			String name = req.param("name", "").trim();
			if (name.isEmpty())
				return Reply.error(Json.tr(req, "The name is empty", "نام خالی است"));
			synchronized (store.lock()) {
				JsonObject node = node(store, table, req.domain(), req.param("code", ""));
				if (node == null)
					return Reply.error(Json.tr(req, "Not found", "پیدا نشد"));
				node.addProperty("name", name);
			}
			return Reply.ok(null);
		});

		server.action(prefix + "03", req -> {
			if (!Json.bool(req.user(), manageField))
				return Reply.error(Json.tr(req, "You have no access to manage the " + what, "دسترسی ویرایش " + whatFa + " را ندارید"));
			String domain = req.domain();
			synchronized (store.lock()) {
				if (node(store, table, domain, req.param("code", "")) == null)
					return Reply.error(Json.tr(req, "Not found", "پیدا نشد"));
				Set<String> codes = new HashSet<>();
				Deque<String> todo = new ArrayDeque<>();
				todo.add(req.param("code"));
				while (!todo.isEmpty()) {
					String code = todo.pop();
					if (codes.add(code))
						for (JsonObject c : store.rows(table, c -> Json.str(c, "domain").equals(domain) && Json.str(c, "parent").equals(code)))
							todo.add(Json.str(c, "code"));
				}
				store.remove(table, n -> Json.str(n, "domain").equals(domain) && codes.contains(Json.str(n, "code")));
			}
			return Reply.ok(null);
		});

		server.action(prefix + "04", req -> {
			if (!Json.bool(req.user(), manageField))
				return Reply.error(Json.tr(req, "You have no access to manage the " + what, "دسترسی ویرایش " + whatFa + " را ندارید"));
			String name = req.param("name", "").trim();
			String parent = req.param("parentCode", "0");
			if (parent.isEmpty())
				parent = "0";
			if (name.isEmpty())
				return Reply.error(Json.tr(req, "The name is empty", "نام خالی است"));
			String code;
			synchronized (store.lock()) {
				if (!parent.equals("0") && node(store, table, req.domain(), parent) == null)
					return Reply.error(Json.tr(req, "The parent was not found", "شاخه بالاتر پیدا نشد"));
				code = String.valueOf(store.nextId(table, "code"));
				store.table(table).add(Json.obj("code", code, "name", name, "parent", parent, "domain", req.domain()));
			}
			return Reply.ok(Json.value(code));
		});
	}

	private static JsonObject node(Store store, String table, String domain, String code) {
		for (JsonObject n : store.rows(table, n -> Json.str(n, "domain").equals(domain) && Json.str(n, "code").equals(code)))
			return n;
		return null;
	}
}
