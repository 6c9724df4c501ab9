/*
 * Keeps the signed-in user's profile and settings in one shared object, loads it from string
 * values in SharedPreferences, and builds the account web requests. getInstance fills the
 * singleton through getUser on demand. Each setter updates its field and writes the value through
 * MyPreferences, and clear blanks the stored keys and then reloads. The static request builders
 * read the user object's fields as parameters. getLoginData and verifyMobileNumber fill serverURL,
 * domain, usercode and, for verification, password in memory, and login then sends those values. A
 * successful login stores the server's profile and opens MainActivity, while signOutLocal wipes
 * local state and returns to the login screen.
 */
package com.zenrobex.crm.Module.Account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.CryptService;
import com.zenrobex.crm.Service.DatabaseHandler;
import com.zenrobex.crm.Service.MyPreferences;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCurrent {


	//Current User variable :
	private static final UserCurrent instance = new UserCurrent();
	/**
	 * Reloads from storage only while loginId is null. A missing key reads back as "", so getUser
	 * leaves loginId non-null and the reload effectively runs on the first call only. That holds
	 * even after clear, which reloads by itself.
	 */
	public static UserCurrent getInstance(){
		if(instance.loginId == null)
			instance.getUser(); // لاگین بودن کاربر را چک میکند
		return instance;
	}

	///region Variables
	public String serverURL;
	public String domain;
	public String usercode;
	public String password;
	public String codding;
	public int userId;
	public String localTime;
	public String localTimeId;
	public boolean summerTime;
	public String language;
	/**
	 * Stays null only until the first getUser; after that an absent stored value reads as an empty
	 * string.
	 */
	public String loginId;
	public String name;
	public int custCode;
	public String picture;
	public boolean receiveNotification;
	public String regId;
	public String mobile;
	public String email;
	public boolean isDemo;
	public String companyName;
	public String webUrl;
	public boolean isAccessCustomerGroup;
	public boolean isAccessActivityArea;
	public int defaultSmsSender;
	public SaveLocationType saveLocation;
	///endregion

	/**کلید های ذخیره کردن مقادیر در SharedPreferences*/
	private static final String KEY_NAME = "u00";
	private static final String KEY_CUST_CODE = "u01";
	private static final String KEY_PICTURE = "u02";
	private static final String KEY_USER_CODE = "u03";
	private static final String KEY_PASSWORD = "u04";
	private static final String KEY_SERVER_URL = "u05";
	private static final String KEY_DOMAIN = "u06";
	private static final String KEY_CODDING = "u07";
	private static final String KEY_LOCAL_TIME = "u08";
	private static final String KEY_SUMMER_TIME = "u09";
	private static final String KEY_LANGUAGE = "u10";
	private static final String KEY_LOGIN_ID = "u11";
	private static final String KEY_LOCAL_TIME_Id = "u12";
	private static final String KEY_RECEIVE_NOTIFICATION = "u13";
	private static final String KEY_REG_ID = "u14";
	private static final String KEY_EMAIL = "u15";
	private static final String KEY_MOBILE = "u16";
	private static final String KEY_SAVE_LOCATION = "u17";
	private static final String KEY_IS_DEMO = "u18";
	private static final String KEY_COMPANY_NAME = "u19";
	private static final String KEY_WEB_URL = "U20";
	private static final String KEY_ACCESS_CUSTOMER_GROUP = "U21";
	private static final String KEY_ACCESS_ACTIVITY_AREA = "U22";
	private static final String KEY_ALLOW_SAVE_CALL = "U23";
	private static final String KEY_DEFAULT_SMS_SENDER = "U24";
	private static final String KEY_USER_ID = "U25";

	/**گرفتن اطلاعات کاربر از حافظه*/
	public UserCurrent getUser(){

		SharedPreferences sp = MyPreferences.getSharedPreferences();

		name = sp.getString(KEY_NAME,"");
		picture = sp.getString(KEY_PICTURE,"");
		// The default is "0", but after clear the stored value is "", so the empty check maps it
		// to 0 instead of letting parseInt throw. A non-numeric stored string would still throw
		// NumberFormatException.
		String custCodeT = sp.getString(KEY_CUST_CODE, "0");
		custCode = custCodeT.isEmpty() ? 0 : Integer.parseInt(custCodeT);
		usercode = sp.getString(KEY_USER_CODE,"");
		password = sp.getString(KEY_PASSWORD,"");
		serverURL = sp.getString(KEY_SERVER_URL,"");
		domain = sp.getString(KEY_DOMAIN,"");
		codding = sp.getString(KEY_CODDING,"");
		String userIdT = sp.getString(KEY_USER_ID,"0");
		userId = userIdT.isEmpty() ? 0 : Integer.parseInt(userIdT);
		localTime = sp.getString(KEY_LOCAL_TIME,"");
		localTimeId = sp.getString(KEY_LOCAL_TIME_Id,"");
		// Flags are stored as "1" or "0", and only exactly "1" counts as true, so a missing or
		// blanked key gives false.
		summerTime = sp.getString(KEY_SUMMER_TIME,"").equals("1");
		language = sp.getString(KEY_LANGUAGE,"");
		// A blank or absent language falls back to "fa", so getAppTime always has a language part.
		if(language.isEmpty()) language = "fa";
		loginId = sp.getString(KEY_LOGIN_ID,"");
		// The test is inverted: anything but "0", including a missing or cleared key, leaves
		// notifications on.
		receiveNotification = !sp.getString(KEY_RECEIVE_NOTIFICATION,"").equals("0");
		regId = sp.getString(KEY_REG_ID,"");
		mobile = sp.getString(KEY_MOBILE,"");
		email = sp.getString(KEY_EMAIL,"");
		// A blank or unknown value maps to prompt through getType's fallback.
		saveLocation = SaveLocationType.getType(sp.getString(KEY_SAVE_LOCATION,""));
		isDemo = sp.getString(KEY_IS_DEMO,"").equals("1");
		companyName = sp.getString(KEY_COMPANY_NAME,"");
		webUrl = sp.getString(KEY_WEB_URL,"");
		isAccessCustomerGroup = sp.getString(KEY_ACCESS_CUSTOMER_GROUP,"").equals("1");
		isAccessActivityArea = sp.getString(KEY_ACCESS_ACTIVITY_AREA,"").equals("1");
		String defSmsSender = sp.getString(KEY_DEFAULT_SMS_SENDER,"0");
		// Uses the same empty guard as custCode, for the "" that clear writes.
		defaultSmsSender = !defSmsSender.isEmpty() ? Integer.parseInt(defSmsSender) : 0;

		return this;
	}

	/**عملیات پاک سازی داده های کاربر در حافظه*/
	public UserCurrent clear(){

		final String[] NAMES =
				new String[]{KEY_NAME, KEY_CUST_CODE, KEY_PICTURE, KEY_PASSWORD,
						KEY_CODDING, KEY_COMPANY_NAME, KEY_LOGIN_ID, KEY_RECEIVE_NOTIFICATION, KEY_EMAIL, KEY_MOBILE,
						KEY_IS_DEMO, KEY_WEB_URL, KEY_ACCESS_CUSTOMER_GROUP, KEY_ACCESS_ACTIVITY_AREA, KEY_ALLOW_SAVE_CALL,
						KEY_DEFAULT_SMS_SENDER, KEY_USER_ID};

		// Although loginId is set to null here, the getUser call at the end reads the blanked key
		// back, so loginId ends as "".
		loginId = null;
		SharedPreferences.Editor editor = MyPreferences.getSharedPreferences().edit();
		for(String key : NAMES)
			editor.putString(key, "");
		// Tests the in-memory isDemo from before the reload. A demo user also loses server URL,
		// domain and usercode, while a normal user keeps them for the next login.
		if(isDemo){
			editor.putString(KEY_SERVER_URL, "");
			editor.putString(KEY_DOMAIN, "");
			editor.putString(KEY_USER_CODE, "");
		}
		// apply updates the in-memory SharedPreferences cache at once and writes to disk later, so
		// the getUser call that follows already sees the blank values.
		editor.apply();
		getUser();

		return this;
	}

	/**گرفتن اطلاعات ناحیه زمانی کاربر از حافظه*/
	public String getAppTime() {
		return localTime + "," + summerTime + "," + language;
	}

	/**دریافت اطلاعات کاربر از سرور در هنگام ورود*/
	private static class LoginResult{
		public String loginId, domain, coding, userCode, name, picture, mobile, email, companyName;
		public Integer userId, custCode, version;

		public LoginResult(JSONObject data) throws JSONException{
			loginId = data.getString("loginId");
			domain = data.getString("domain");
			coding = data.getString("coding");
			userId = data.getInt("userId");
			userCode = data.getString("userCode");
			custCode = data.getInt("custCode");
			name = data.getString("name");
			picture = data.getString("picture");
			mobile = data.getString("mobile");
			email = data.getString("email");
			version = data.getInt("version");
			companyName = data.getString("companyName");
		}

		/**
		 * Copies each value through its setter, so every value is both put on the user and
		 * persisted.
		 */
		public void setToUserCurrent(UserCurrent user){
			user.setLoginId(loginId);
			user.setDomain(domain);
			user.setCodding(coding);
			user.setUserId(userId);
			user.setName(name);
			user.setCustCode(custCode);
			user.setPicture(picture);
			user.setUsercode(userCode);
			user.setMobile(mobile);
			user.setEmail(email);
			user.setCompanyName(companyName);
		}
	}

	/**متد نمونه سازی درخواست ورود*/
	public static WebService login(final Activity mActivity, final UserCurrent user, final LoginCallback callback) {

		return WebService.newInstance(mActivity)
				.setAction("RVCRM_01_01")
				.setParam("domain", user.domain)
				.setParam("usercode", user.usercode)
				.setParam("password", user.password)
				.setParam("deviceName", Utility.getDeviceName())
				.setParam("regId", user.regId)
				.setCallback(new WebService.Callback() {
					@Override
					public void success(JSONObject root) {

						try {
							JSONObject data = root.getJSONObject("Data");
							new LoginResult(data).setToUserCurrent(user);
							// These two calls rewrite fields with their own values in order to
							// persist serverURL and isDemo, which the earlier steps only held in
							// memory.
							user.setServerUrl(user.serverURL);
							user.setIsDemo(user.isDemo);
							// The callback runs before MainActivity starts, while the current
							// activity is still open.
							callback.success(user); // بعد از موفقیت
							final Intent intent;
							intent = new Intent(mActivity, MainActivity.class);
							// CLEAR_TASK together with NEW_TASK drops the existing task's screens
							// from the back stack, and finish closes the current activity as well.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.putExtra("isFirstStart", false);
							mActivity.startActivity(intent);
							mActivity.finish();
						} catch (JSONException e) {
							callback.error(e.getMessage());
						}
					}

					@Override
					public void error(String message) {
						// Only the in-memory fields are blanked; storage is unchanged, so a later
						// getUser restores the stored values.
						user.serverURL = "";    //در صورت بروز خطا این مقادیر خالی میشوند :
						user.domain = "";
						user.usercode = "";
						callback.error(message);
					}
				}).post();
	}

	/**بررسی خودکار ورود کاربر*/
	public static WebService checkLogin(final Activity activity, final UserCurrent user) {
		AnalyticsUtility.setEvent(activity, "login", "check");
		return WebService.newInstance(activity)
				.setAction("RVCRM_01_02")
				.setParam("domain", user.domain)
				.setParam("codding", CryptService.Coding(user.domain, user.usercode, user.userId))
				.setParam("userCode", user.usercode)
				.setParam("deviceName", Utility.getDeviceName())
				.setParam("regId", user.regId)
				.setCallback(new WebService.Callback() {
					@Override
					public void success(JSONObject root) {

					}

					@Override
					public void error(String message) {
						// The toast call is wrapped so that any exception from showing it does not
						// leave the callback.
						try {
							Utility.showToastInThread(activity, message, 4000);
						} catch (Exception ignore) {}
					}
				}).post();
	}

	/**لاگین با شماره موبایل*/
	public static WebService getLoginData(final Activity activity, final UserCurrent user, final LoginCallback callback){
		return WebService.newInstanceNoLoginId(activity)
				.setServerUrl("https://crm-accounts.example/")
				.setAction("RVCRM_01_05")
				.setParam("mobile",user.mobile)

				/**@param	deviceName	موبایل و تبلت و غیره*/
				.setParam("deviceName",Utility.getDeviceName())
				.setCallback(new WebService.Callback() {
					@Override
					public void success(JSONObject root) {
						try {
							// A short array or a missing Data object throws JSONException, which
							// is routed to callback.error. Fields assigned before the failure stay
							// set: with a two-element array, serverURL and domain are filled and
							// getString(2) throws.
							JSONArray data = root.getJSONArray("Data");
							user.serverURL = data.getString(0);
							user.domain = data.getString(1);
							user.usercode = data.getString(2);
							callback.success(user);
						} catch (JSONException e) {
							callback.error(e.getMessage());
						}
					}

					@Override
					public void error(String message) {
						callback.error(message);
					}
				}).post();
	}

	/**بررسی شماره موبایل و کد ارسالی برای دسترسی به صفحه ورود با نام کاربری و رمز عبور*/
	public static WebService verifyMobileNumber(final Activity activity, final UserCurrent user, final String verifyCode, final LoginCallback callback){
		return WebService.newInstanceNoLoginId(activity)
				.setServerUrl("https://crm-accounts.example/")
				.setAction("RVCRM_01_08")

				/**@param	mobile				شماره موبایل ارسال شده به عنوان نام کاربری*/
				.setParam("mobile",user.mobile)

				/**@param	verifyCode			کد تایید ارسال شده به موبایل*/
				.setParam("verifyCode",verifyCode)

				/**@param	companyName			نام سازمان*/
				.setParam("companyName",user.companyName)

				/**@param	deviceName	موبایل و تبلت و غیره*/
				.setParam("deviceName",Utility.getDeviceName())
				.setCallback(new WebService.Callback() {
					@Override
					public void success(JSONObject root) {
						try {
							JSONArray data = root.getJSONArray("Data");
							user.serverURL = data.getString(0);
							user.domain = data.getString(1);
							user.usercode = data.getString(2);
							user.password = data.getString(3);
							callback.success(user);
						} catch (JSONException e) {
							callback.error(e.getMessage());
						}
					}

					@Override
					public void error(String message) {
						callback.error(message);
					}
				}).post();
	}

	/**ثبت نام کاربر جدید*/
	public static WebService signUp(final Activity activity, final UserCurrent user, final SignUpCallback callback){
		return WebService.newInstanceNoLoginId(activity)
				.setServerUrl("https://crm-accounts.example/")
				.setAction("RVCRM_01_06")

				/**@param	name	نام و نام خانوادگی*/
				.setParam("name",user.name)

				/**@param	companyName	نام سازمان*/
				.setParam("companyName",user.companyName)

				/**@param	mobile	تلفن همراه کاربر*/
				.setParam("mobile",user.mobile)
				.setParam("email",user.email)
				.setParam("password",user.password)

				/**@param	deviceName	موبایل و تبلت و غیره*/
				.setParam("deviceName",Utility.getDeviceName())
				.setCallback(new WebService.Callback() {
					@Override
					public void success(JSONObject root) {
						user.setMobile(user.mobile);
						user.setCompanyName(user.companyName);
						callback.success();
					}

					@Override
					public void error(String message) {
						// On failure only the in-memory mobile is blanked; nothing in storage
						// changes.
						user.mobile = "";
						callback.error(message);
					}
				}).post();
	}

	/**خروج کاربر و پاک سازی داده های محلی*/
	public static void signOutLocal(final Activity activity, String showMessage){
		UserCurrent.getInstance().clear();
		DatabaseHandler.resetDatabase(activity);
		// Three preference entries outside the user keys are blanked as well.
		MyPreferences.set("MailSenderDefault", "");
		MyPreferences.set("SmsTitelDefault", "");
		MyPreferences.set("SmsSenderDefault", "");
		final Intent intent;
		intent = new Intent(activity, LoginWithUsernameActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("showMessage", showMessage);
		activity.startActivity(intent);
		activity.finish();
	}

	public interface InviteUserListener{
		void success();
		void error(String error);
	}

	/**دعوت کاربران پسیار دیگر به نرم افزار مدیریت ارتباط با مشتری*/
	public static WebService inviteUser(final Activity activity, final String prefix, final String name, final String email, final String mobile, final InviteUserListener callback){
		return WebService.newInstanceNoLoginId(activity)
				.setServerUrl("https://crm-accounts.example/")
				.setAction("RVCRM_01_09")

				/**@param	prefix		پیشوند*/
				.setParam("prefix",prefix)

				/**@param	name		نام*/
				.setParam("name", name)

				/**@param	email		ایمیل*/
				.setParam("email",email)

				/**@param	mobile		تلفن همراه*/
				.setParam("mobile",mobile)
				.setParam("domain",getInstance().domain)
				.setParam("serverUrl",getInstance().serverURL)

				/**@param	inviter		نام فرستنده درخواست*/
				.setParam("inviter",getInstance().name)

				.setCallback(new WebService.Callback() {
					@Override
					public void success(JSONObject root) {
						callback.success();
					}

					@Override
					public void error(String message) {
						callback.error(message);
					}
				}).post();
	}

	public interface SendPasswordCallback{
		void success();
		void error(String message);
	}

	/**ارسال مجدد رمز عبور به شماره موبایل درخواستی*/
	public static WebService sendPassword(final Activity activity, String mobile, final SendPasswordCallback callback){
		return WebService.newInstanceNoLoginId(activity)
				.setServerUrl("https://crm-accounts.example/")
				.setAction("RVCRM_01_07")

				/**@param	mobile	تلفن همراه کاربر*/
				.setParam("mobile",mobile)

				/**@param	deviceName	موبایل و تبلت و غیره*/
				.setParam("deviceName",Utility.getDeviceName())
				.setCallback(new WebService.Callback() {
					@Override
					public void success(JSONObject root) {
						callback.success();
					}

					@Override
					public void error(String message) {
						callback.error(message);
					}
				}).post();
	}

	/**
	 * Used by login, getLoginData and verifyMobileNumber, where success receives the same user
	 * object that was passed in.
	 */
	public interface LoginCallback {
		void success(UserCurrent user);
		void error(String message);
	}

	public interface SignUpCallback {
		void success();
		void error(String message);
	}

	/**متد نمونه سازی درخاست خروج*/
	public static void signOut(Activity activity, final WebService.Callback callback){
		WebService.newInstance(activity)
				.setAction("RVCRM_01_03")
				/**@param	deviceName	موبایل و تبلت و غیره*/
				.setParam("deviceName", Utility.getDeviceName())
				.setCallback(callback)
				.post();
		AnalyticsUtility.setEvent(activity, "login", "signOut");
	}

	///region Set Value
	private void set(String key, String value){
		MyPreferences.set(key, value);
	}

	public void setServerUrl(String value) {
		serverURL = value;
		set(KEY_SERVER_URL, value);
	}

	public void setDomain(String value) {
		domain = value;
		set(KEY_DOMAIN, value);
	}

	public void setUsercode(String value) {
		usercode = value;
		set(KEY_USER_CODE, value);
	}

	public void setCodding(String value) {
		codding = value;
		set(KEY_CODDING, value);
	}

	/**
	 * The value is stored via toString, so 42 becomes "42", and getUser parses it back.
	 */
	public void setUserId(Integer value) {
		userId = value;
		set(KEY_USER_ID, value.toString());
	}

	/**
	 * Booleans are stored as "1" or "0" to match getUser's equals("1") test.
	 */
	public void setSummerTime(boolean value) {
		summerTime = value;
		set(KEY_SUMMER_TIME, value ? "1" : "0");
	}

	public void setLocalTime(String value) {
		localTime = value;
		set(KEY_LOCAL_TIME, value);
	}

	public void setLocalTimeId(String value) {
		localTimeId = value;
		set(KEY_LOCAL_TIME_Id, value);
	}

	public void setLanguage(String value) {
		language = value;
		set(KEY_LANGUAGE, value);
	}

	public void setLoginId(String value) {
		loginId = value;
		set(KEY_LOGIN_ID, value);
	}

	public void setName(String value) {
		name = value;
		set(KEY_NAME, value);
	}

	public void setCustCode(int value) {
		custCode = value;
		set(KEY_CUST_CODE, String.valueOf(value));
	}

	public void setPicture(String value) {
		picture = value;
		set(KEY_PICTURE, value);
	}

	public void setReceiveNotification(boolean value) {
		receiveNotification = value;
		set(KEY_RECEIVE_NOTIFICATION, value ? "1" : "0");
	}

	public void setRegId(String value) {
		regId = value;
		set(KEY_REG_ID, value);
	}

	public void setMobile(String value) {
		mobile = value;
		set(KEY_MOBILE, value);
	}

	public void setEmail(String value) {
		email = value;
		set(KEY_EMAIL, value);
	}

	/**
	 * Stores the enum's digit string, and getType(getValue()) maps it back to the same constant
	 * for the field.
	 */
	public void setSaveLocation(SaveLocationType type) {
		this.saveLocation = SaveLocationType.getType(type.getValue());
		set(KEY_SAVE_LOCATION, type.getValue());
	}

	public void setIsDemo(boolean value) {
		isDemo = value;
		set(KEY_IS_DEMO, value ? "1" : "0");
	}

	public void setCompanyName(String value) {
		this.companyName = value;
		set(KEY_COMPANY_NAME, value);
	}

	public void setWebUrl(String value) {
		this.webUrl = value;
		set(KEY_WEB_URL, value);
	}

	public void setIsAccessCustomerGroup(boolean value) {
		this.isAccessCustomerGroup = value;
		set(KEY_ACCESS_CUSTOMER_GROUP, value ? "1" : "0");
	}

	public void setIsAccessActivityArea(boolean value) {
		this.isAccessActivityArea = value;
		set(KEY_ACCESS_ACTIVITY_AREA, value ? "1" : "0");
	}

	public void setDefaultSmsSender(int value){
		this.defaultSmsSender = value;
		set(KEY_DEFAULT_SMS_SENDER, String.valueOf(value));
	}

	///endregion

	public enum SaveLocationType {
		prompt("0"), always("1"), never("2");

		/**
		 * Any other string falls back to prompt; for example, the "" read from a key that was
		 * never set gives prompt.
		 */
		public static SaveLocationType getType(String value) {
			switch (value) {
				case "0":
					return prompt;
				case "1":
					return always;
				case "2":
					return never;
			}
			return prompt;
		}

		SaveLocationType(String value) {
			this.value = value;
		}

		String value;

		public String getValue() {
			return value;
		}
	}

}
