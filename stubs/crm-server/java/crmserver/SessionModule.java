// Stand-in for the CRM server (stubs/, see README): sessions (log in 01_01, check 01_02, sign out 01_03), the accounts
// server (mobile look-up 01_05, sign up 01_06, send password 01_07, verify 01_08) and feedback (00_01).
package crmserver;

import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class SessionModule implements Module {
	/** Days a new sign-up's domain runs before its trial ends. */
	public static final int TRIAL_DAYS = 14;
	private static final SecureRandom RANDOM = new SecureRandom();

	@Override
	public void register(CrmServer server) {
		Store store = server.store();

		server.action("RVCRM_01_01", req -> {
			String domain = req.param("domain", "");
			if (store.find("domains", "domain", domain) == null)
				return Reply.error(Json.tr(req, "The domain \"" + domain + "\" was not found", "دامنه «" + domain + "» پیدا نشد"));
			JsonObject user = findUser(store, domain, req.param("usercode", ""));
			if (user == null || !Json.str(user, "password").equals(req.param("password", "")))
				return Reply.error(Json.tr(req, "The user name or password is wrong", "نام کاربری یا رمز عبور اشتباه است"));
			if (user.has("verified") && !Json.bool(user, "verified"))
				return Reply.error(Json.tr(req, "The mobile number of this account is not verified yet", "شماره موبایل این حساب هنوز تایید نشده است"));
			JsonObject session = Json.obj("loginId", UUID.randomUUID().toString().replace("-", ""),
					"coding", Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE),
					"domain", Json.str(user, "domain"), "usercode", Json.str(user, "usercode"),
					"userId", Json.integer(user, "userId", 0), "deviceName", req.param("deviceName", ""),
					"regId", req.param("regId", ""), "start", Json.now(), "active", true);
			synchronized (store.lock()) {
				store.table("sessions").add(session);
			}
			JsonObject d = store.find("domains", "domain", Json.str(user, "domain"));
			return Reply.ok(Json.obj("loginId", Json.str(session, "loginId"), "domain", Json.str(user, "domain"),
					"coding", Json.str(session, "coding"), "userId", Json.integer(user, "userId", 0),
					"userCode", Json.str(user, "usercode"), "custCode", Json.integer(user, "custCode", 0),
					"name", Json.str(user, "name"), "picture", Json.str(user, "picture"),
					"mobile", Json.str(user, "mobile"), "email", Json.str(user, "email"),
					"version", CrmServer.MAX_VERSION,
					"companyName", d != null && !Json.str(d, "name").isEmpty() ? Json.str(d, "name") : Json.str(user, "company")));
		});

		server.action("RVCRM_01_02", req -> {
			JsonObject session = req.session();
			JsonObject user = req.user();
			if (user == null)
				return Reply.error(Json.tr(req, "Your session has ended, please sign in again", "نشست شما به پایان رسیده است، لطفا دوباره وارد شوید"));
			String[] token = decodeToken(req.param("codding", ""));
			if (token == null || token.length < 3 || !token[0].equalsIgnoreCase(req.param("domain", req.domain()))
					|| !token[0].equalsIgnoreCase(Json.str(user, "domain"))
					|| !token[1].equalsIgnoreCase(Json.str(user, "usercode"))
					|| !token[1].equalsIgnoreCase(req.param("userCode", token[1]))
					|| !token[2].equals(Json.str(user, "userId")))
				return Reply.error(Json.tr(req, "Your login could not be verified, please sign in again", "ورود شما تایید نشد، لطفا دوباره وارد شوید"));
			synchronized (store.lock()) {
				session.addProperty("deviceName", req.param("deviceName", ""));
				session.addProperty("regId", req.param("regId", ""));
				session.addProperty("checked", Json.now());
			}
			return Reply.ok(Json.obj("userId", Json.integer(user, "userId", 0), "userCode", Json.str(user, "usercode")));
		});

		server.action("RVCRM_01_03", req -> {
			synchronized (store.lock()) {
				req.session().addProperty("active", false);
				req.session().addProperty("end", Json.now());
			}
			return Reply.ok(null);
		});

		// ---- the accounts server ----

		server.action("RVCRM_01_05", req -> {
			JsonObject user = userByMobile(store, req.param("mobile", ""));
			if (user == null)
				return Reply.error(Json.tr(req, "No account was found for this mobile number", "حسابی با این شماره موبایل پیدا نشد"));
			return Reply.ok(Json.array(java.util.List.of(server.url(), Json.str(user, "domain"), Json.str(user, "usercode"))));
		});

		server.action("RVCRM_01_06", req -> {
			String name = req.param("name", "").trim(), company = req.param("companyName", "").trim();
			String mobile = req.param("mobile", "").trim(), email = req.param("email", "").trim();
			String password = req.param("password", "");
			if (name.isEmpty() || company.isEmpty() || mobile.isEmpty() || password.isEmpty())
				return Reply.error(Json.tr(req, "Name, company, mobile and password are required", "نام، نام سازمان، موبایل و رمز عبور لازم است"));
			synchronized (store.lock()) {
				JsonObject old = store.find("signups", "mobile", mobile);
				if (old != null) { // a sign-up not verified yet is made again
					String oldDomain = Json.str(old, "domain");
					store.remove("users", u -> Json.str(u, "domain").equals(oldDomain) && !Json.bool(u, "verified"));
					store.remove("domains", d -> Json.str(d, "domain").equals(oldDomain) && !Json.bool(d, "verified"));
					if (store.find("domains", "domain", oldDomain) == null)
						store.remove("customers", c -> Json.str(c, "domain").equals(oldDomain));
					store.remove("signups", s -> Json.str(s, "mobile").equals(mobile));
				}
				if (userByMobile(store, mobile) != null)
					return Reply.error(Json.tr(req, "This mobile number already has an account", "این شماره موبایل قبلا ثبت نام کرده است"));
				String domain = newDomainName(store, company, email);
				Calendar end = Calendar.getInstance();
				end.add(Calendar.DAY_OF_MONTH, TRIAL_DAYS);
				store.table("domains").add(Json.obj("domain", domain, "name", company,
						"endDate", new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(end.getTime()),
						"mobile", mobile, "email", email, "isTrial", true, "verified", false, "created", Json.now()));
				int userId = store.nextId("users", "userId");
				int custCode = userCustomer(store, domain, name, mobile, email, "master");
				store.table("users").add(Json.obj("userId", userId, "domain", domain, "usercode", "master",
						"password", password, "name", name, "company", company, "custCode", custCode, "picture", "",
						"isDemo", true, "mobile", mobile, "email", email, "prefix", "1",
						"manageGroups", true, "manageAreas", true, "verified", false));
				String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1_000_000));
				store.table("signups").add(Json.obj("mobile", mobile, "companyName", company, "domain", domain,
						"verifyCode", code, "date", Json.now(), "deviceName", req.param("deviceName", "")));
				// The verification code is only stored as a row of table sentMessages, and no SMS
				// leaves this machine, unlike the real accounts server, which texts the code to
				// the mobile so that 01_08 can check it.
				store.table("sentMessages").add(Json.obj("mobile", mobile, "kind", "verifyCode",
						"text", "Verification code: " + code, "date", Json.now()));
			}
			return Reply.ok(null);
		});

		server.action("RVCRM_01_07", req -> {
			String mobile = req.param("mobile", "").trim();
			JsonObject user = userByMobile(store, mobile);
			if (user == null)
				return Reply.error(Json.tr(req, "No account was found for this mobile number", "حسابی با این شماره موبایل پیدا نشد"));
			synchronized (store.lock()) {
				// The password message is only stored in table sentMessages, and no SMS is sent,
				// unlike the real accounts server's send-password action, which texts these
				// sign-in details to the mobile.
				store.table("sentMessages").add(Json.obj("mobile", mobile, "kind", "password",
						"text", "Domain: " + Json.str(user, "domain") + ", user name: " + Json.str(user, "usercode")
								+ ", password: " + Json.str(user, "password"), "date", Json.now()));
			}
			return Reply.ok(null);
		});

		server.action("RVCRM_01_08", req -> {
			String mobile = req.param("mobile", "").trim();
			JsonObject user;
			synchronized (store.lock()) {
				JsonObject signup = store.find("signups", "mobile", mobile);
				if (signup == null)
					return Reply.error(Json.tr(req, "No sign-up is waiting for this mobile number", "ثبت نامی برای این شماره موبایل در انتظار تایید نیست"));
				if (!Json.str(signup, "verifyCode").equals(req.param("verifyCode", "").trim()))
					return Reply.error(Json.tr(req, "The verification code is wrong", "کد تایید اشتباه است"));
				String domain = Json.str(signup, "domain");
				JsonObject d = store.find("domains", "domain", domain);
				if (d != null)
					d.addProperty("verified", true);
				user = null;
				for (JsonObject u : store.rows("users", u -> Json.str(u, "domain").equals(domain)))
					if (user == null || Json.str(u, "usercode").equals("master"))
						user = u;
				if (user == null)
					return Reply.error(Json.tr(req, "The account of this sign-up was not found", "حساب این ثبت نام پیدا نشد"));
				user.addProperty("verified", true);
				store.remove("signups", s -> Json.str(s, "mobile").equals(mobile));
			}
			return Reply.ok(Json.array(java.util.List.of(server.url(), Json.str(user, "domain"),
					Json.str(user, "usercode"), Json.str(user, "password"))));
		});

		// ---- feedback ----

		server.action("RVCRM_00_01", req -> {
			if (req.param("message", "").isBlank())
				return Reply.error(Json.tr(req, "The message is empty", "متن پیام خالی است"));
			JsonObject row = new JsonObject();
			synchronized (store.lock()) {
				row.addProperty("id", store.nextId("feedback", "id"));
				req.params().forEach((k, v) -> {
					if (!k.equals("action"))
						row.addProperty(k, v);
				});
				row.addProperty("date", Json.now());
				store.table("feedback").add(row);
			}
			return Reply.ok(null);
		});
	}

	/** The user of a domain by user code (any case), null if none. */
	static JsonObject findUser(Store store, String domain, String usercode) {
		for (JsonObject u : store.rows("users", u -> Json.str(u, "domain").equalsIgnoreCase(domain)))
			if (Json.str(u, "usercode").equalsIgnoreCase(usercode))
				return u;
		return null;
	}

	/** Makes a user's own customer record (table "customers" of CustomerModule), returns its id. */
	static int userCustomer(Store store, String domain, String name, String mobile, String email, String creator) {
		synchronized (store.lock()) {
			int id = store.nextId("customers", "id");
			store.table("customers").add(Json.obj("id", id, "domain", domain, "isCompany", false, "name", name, "picture", "",
					"mobile", Json.array(mobile.isEmpty() ? java.util.List.of() : java.util.List.of(mobile)),
					"email", Json.array(email.isEmpty() ? java.util.List.of() : java.util.List.of(email)),
					"creator", creator, "createDate", Json.now()));
			return id;
		}
	}

	/** The verified user with this mobile, null if none. */
	static JsonObject userByMobile(Store store, String mobile) {
		if (mobile.isEmpty())
			return null;
		for (JsonObject u : store.rows("users", u -> Json.str(u, "mobile").equals(mobile)))
			if (!u.has("verified") || Json.bool(u, "verified"))
				return u;
		return null;
	}

	private static String newDomainName(Store store, String company, String email) {
		String base = company.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
		if (base.length() < 3 && email.contains("@"))
			base = email.substring(email.indexOf('@') + 1).toLowerCase(Locale.ROOT).replaceAll("\\..*$", "").replaceAll("[^a-z0-9]", "");
		if (base.length() < 3)
			base = "company";
		String name = base;
		for (int i = 2; store.find("domains", "domain", name) != null; i++)
			name = base + i;
		return name;
	}

	/**
	 * The client's codding token (CryptService.Coding): URL-encoded Base64 of 3DES/ECB/PKCS7 over
	 * "domain,usercode,userId,random", keyed with the MD5 of the date "MM/dd/yyyy": today's first, then yesterday's and
	 * tomorrow's. Null if it does not decrypt.
	 */
	static String[] decodeToken(String token) {
		if (token.isEmpty())
			return null;
		if (token.contains("%"))
			token = URLDecoder.decode(token, StandardCharsets.UTF_8);
		token = token.replace(' ', '+');
		byte[] cipherText;
		try {
			cipherText = Base64.getDecoder().decode(token);
		} catch (IllegalArgumentException e) {
			return null;
		}
		for (int day : new int[] {0, -1, 1}) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_MONTH, day);
			String key = new SimpleDateFormat("MM/dd/yyyy", new Locale("en", "UK")).format(c.getTime());
			try {
				byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
				byte[] k24 = new byte[24];
				System.arraycopy(md5, 0, k24, 0, 16);
				System.arraycopy(md5, 0, k24, 16, 8); // a 16-byte DESede key is K1,K2,K1
				Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k24, "DESede"));
				return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8).split(",");
			} catch (Exception ignored) {
			}
		}
		return null;
	}

	/** Encrypts a token as the client's CryptService.Coding does (for tests and hand checks). */
	static String encodeToken(String domain, String usercode, int userId, Date date) throws Exception {
		String key = new SimpleDateFormat("MM/dd/yyyy", new Locale("en", "UK")).format(date);
		byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
		byte[] k24 = new byte[24];
		System.arraycopy(md5, 0, k24, 0, 16);
		System.arraycopy(md5, 0, k24, 16, 8);
		Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
		String s = domain + "," + usercode + "," + userId + "," + String.format("%04x", RANDOM.nextInt(0x10000));
		return java.net.URLEncoder.encode(Base64.getEncoder().encodeToString(cipher.doFinal(s.getBytes(StandardCharsets.UTF_8))), "UTF-8");
	}

	/** For a hand check: prints a codding token, args = domain usercode userId. */
	public static void main(String[] args) throws Exception {
		System.out.println(encodeToken(args[0], args[1], Integer.parseInt(args[2]), new Date()));
	}
}
