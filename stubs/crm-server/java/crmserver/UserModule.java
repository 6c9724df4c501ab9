// Stand-in for the CRM server (stubs/, see README): the domain's employees (RVCRM_01_04) and inviting one (RVCRM_01_09,
// an accounts-server action: the new user gets a user code and password, "sent" by SMS into table sentMessages).
package crmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Locale;

public final class UserModule implements Module {
	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	public void register(CrmServer server) {
		Store store = server.store();

		server.action("RVCRM_01_04", req -> {
			String domain = req.domain();
			JsonArray data = new JsonArray();
			for (JsonObject u : store.rows("users", u -> Json.str(u, "domain").equals(domain)))
				data.add(Json.obj("name", Json.str(u, "name"), "picture", Json.str(u, "picture"),
						"cust_code", Json.integer(u, "custCode", 0), "user_code", Json.str(u, "usercode")));
			return Reply.ok(data);
		});

		server.action("RVCRM_01_09", req -> {
			String domain = req.param("domain", "").trim();
			String name = req.param("name", "").trim(), mobile = decimal(req.param("mobile", "").trim()), email = req.param("email", "").trim();
			if (name.isEmpty() || mobile.isEmpty())
				return Reply.error(Json.tr(req, "Name and mobile are required", "نام و موبایل لازم است"));
			synchronized (store.lock()) {
				if (store.find("domains", "domain", domain) == null)
					return Reply.error(Json.tr(req, "The domain \"" + domain + "\" was not found", "دامنه «" + domain + "» پیدا نشد"));
				for (JsonObject u : store.rows("users", u -> Json.str(u, "domain").equals(domain)))
					if (Json.str(u, "mobile").equals(mobile))
						return Reply.error(Json.tr(req, "This mobile number is already a user of this domain", "این شماره موبایل قبلا کاربر این دامنه است"));
				int userId = store.nextId("users", "userId");
				String base = email.contains("@") ? email.substring(0, email.indexOf('@')).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._]", "") : "";
				if (base.isEmpty())
					base = "user" + userId;
				String usercode = base;
				for (int i = 2; SessionModule.findUser(store, domain, usercode) != null; i++)
					usercode = base + i;
				String password = String.format(Locale.US, "%04d", RANDOM.nextInt(10_000));
				int custCode = SessionModule.userCustomer(store, domain, name, mobile, email, usercode);
				store.table("users").add(Json.obj("userId", userId, "domain", domain, "usercode", usercode, "password", password,
						"name", name, "company", Json.str(store.find("domains", "domain", domain), "name"), "custCode", custCode,
						"picture", "", "isDemo", false, "mobile", mobile, "email", email, "prefix", req.param("prefix", "1"),
						"invitedBy", req.param("inviter", ""), "date", Json.now()));
				store.table("sentMessages").add(Json.obj("mobile", mobile, "kind", "invite", "date", Json.now(),
						"text", req.param("inviter", "") + " invites you to the CRM. Server: " + req.param("serverUrl", "")
								+ " domain: " + domain + " user name: " + usercode + " password: " + password));
			}
			return Reply.ok(null);
		});
	}

	/** The text with Persian and Arabic-Indic digits as ASCII digits (the app shows and may send the former). */
	static String decimal(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (char c : text.toCharArray())
			out.append(c >= '\u06F0' && c <= '\u06F9' ? (char) ('0' + c - '\u06F0') : c >= '\u0660' && c <= '\u0669' ? (char) ('0' + c - '\u0660') : c);
		return out.toString();
	}
}
