/*
 * Holds the signed-in user's profile and settings in one shared, lazily loaded instance whose
 * fields mirror string entries in the app's shared preferences. getUser copies every stored entry
 * into the fields, and each setter writes one field and its entry together, so the two stay in
 * step. The static methods send account requests through WebService, either to the current server
 * or to a fixed accounts server. getLoginData or verifyMobileNumber fills serverURL, domain and
 * usercode in memory only, and login then sends them and persists them with the returned profile.
 * clear and signOutLocal wipe the session data from preferences.
 */
package com.garralin.crm.Module.Account;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garralin.crm.MainActivity;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.CryptService;
import com.garralin.crm.Service.DatabaseHandler;
import com.garralin.crm.Service.DateTimeUtility;
import com.garralin.crm.Service.MyPreferences;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One mutable object serves as the app-wide current user: the static methods read and write its
 * public fields directly, and its setters also write them to preferences.
 */
public class UserCurrent {

    /**
     * Created when the class loads with every field at its default, so loginId starts null and the
     * first getInstance call loads from preferences.
     */
    private static UserCurrent instance = new UserCurrent();
    /**
     * Reloads only while loginId is null. After clear, getUser reads back an empty loginId rather
     * than null, so later calls return the cleared object without reading preferences again.
     */
    public static UserCurrent getInstance() {
        if (instance.loginId == null)
            instance.getUser();
        return instance;
    }

    public String name;
    public String loginId;
    /**
     * Kept as a decimal string in preferences; an empty stored value reads back as 0.
     */
    public int custCode;
    public String picture;
    public String serverURL;
    public String domain;
    public String usercode;
    public String password;
    /**
     * Set from the login response, or built in memory by checkLogin, which doesn't store it.
     */
    public String codding;
    public String localTime;
    public String localTimeId;
    public boolean summerTime;
    public String language;
    public boolean receiveNotification;
    public String regId;
    public String mobile;
    public String email;
    /**
     * Resolved through SaveLocationType.getType, so an unknown or empty stored value becomes
     * prompt.
     */
    public SaveLocationType saveLocation;
    public boolean isDemo;
    public String companyName;
    public String webUrl;
    public boolean isAccessCustomerGroup;
    public boolean isAccessActivityArea;
    public boolean allowSaveCall;
    /**
     * Kept as a decimal string like custCode; an empty stored value reads back as 0.
     */
    public int defaultSmsSender;



    /**
     * Preference keys for the fields. Booleans are stored as "1" or "0" and ints as decimal
     * strings. Keys are case-sensitive, so changing one, including the upper-case "U" of the last
     * five, leaves the old entry unread.
     */
    private static final String KEY_NAME = "u00";
    private static final String KEY_CUST_CODE = "u01";
    private static final String KEY_PICTURE = "u02";
    private static final String KEY_USERCODE = "u03";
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


    /**
     * Overwrites every field from preferences, with a default for any missing entry, and returns
     * this so calls can be chained. A non-numeric cust code or SMS sender entry makes
     * Integer.valueOf throw NumberFormatException.
     */
    public UserCurrent getUser() {
        SharedPreferences preferences = MyPreferences.getSharedPreferences();
        name = preferences.getString(KEY_NAME, "");
        picture = preferences.getString(KEY_PICTURE, "");
        String c = preferences.getString(KEY_CUST_CODE, "0");
        // "0" is the default for a missing entry, but clear stores "", so the empty case is mapped
        // to 0 here.
        custCode = c.equals("") ? 0 : Integer.valueOf(c);
        usercode = preferences.getString(KEY_USERCODE, "");
        password = preferences.getString(KEY_PASSWORD, "");
        serverURL = preferences.getString(KEY_SERVER_URL, "");
        domain = preferences.getString(KEY_DOMAIN, "");
        codding = preferences.getString(KEY_CODDING, "");
        localTime = preferences.getString(KEY_LOCAL_TIME, "");
        localTimeId = preferences.getString(KEY_LOCAL_TIME_Id, "");
        // Only "1" counts as true, so a missing entry reads back false.
        summerTime = preferences.getString(KEY_SUMMER_TIME, "").equals("1");
        language = preferences.getString(KEY_LANGUAGE, "");
        // An empty or missing language falls back to "fa".
        if (language.equals(""))
            language = "fa";
        loginId = preferences.getString(KEY_LOGIN_ID, "");
        // Inverted check: only "0" turns notifications off, so a missing or empty entry reads back
        // true.
        receiveNotification = !preferences.getString(KEY_RECEIVE_NOTIFICATION, "").equals("0");
        regId = preferences.getString(KEY_REG_ID, "");
        mobile = preferences.getString(KEY_MOBILE, "");
        email = preferences.getString(KEY_EMAIL, "");
        saveLocation = SaveLocationType.getType(preferences.getString(KEY_SAVE_LOCATION, ""));
        isDemo = preferences.getString(KEY_IS_DEMO, "").equals("1");
        companyName = preferences.getString(KEY_COMPANY_NAME, "");
        webUrl = preferences.getString(KEY_WEB_URL, "");
        isAccessCustomerGroup = preferences.getString(KEY_ACCESS_CUSTOMER_GROUP, "").equals("1");
        isAccessActivityArea = preferences.getString(KEY_ACCESS_ACTIVITY_AREA, "").equals("1");
        allowSaveCall = preferences.getString(KEY_ALLOW_SAVE_CALL, "").equals("1");
        String sender = preferences.getString(KEY_DEFAULT_SMS_SENDER, "0");
        defaultSmsSender = !sender.equals("") ? Integer.valueOf(sender) : 0;
        return this;
    }

    /**
     * Blanks the session entries in preferences and reloads the fields, returning this. Language,
     * time zone, summer time, save location and registration id are never in the list, so they
     * survive a sign-out.
     */
    public UserCurrent clear(){
        String[] all = {KEY_NAME, KEY_CUST_CODE, KEY_PICTURE, KEY_PASSWORD, KEY_CODDING, KEY_COMPANY_NAME, KEY_LOGIN_ID, KEY_RECEIVE_NOTIFICATION, KEY_EMAIL, KEY_MOBILE, KEY_IS_DEMO, KEY_WEB_URL
        ,KEY_ACCESS_CUSTOMER_GROUP, KEY_ACCESS_ACTIVITY_AREA, KEY_ALLOW_SAVE_CALL, KEY_DEFAULT_SMS_SENDER};

        // Reset here as well, but getUser below reads the blanked entry back as an empty string.
        loginId = null;
        SharedPreferences.Editor editor = MyPreferences.getSharedPreferences().edit();
        for (String key : all) {
            editor.putString(key, "");
        }
        // The server URL, domain and user code are kept for a normal account, so they are still
        // set at the next sign-in, and blanked only when the stored user was a demo.
        if (isDemo) {
            editor
                    .putString(KEY_SERVER_URL, "")
                    .putString(KEY_DOMAIN, "")
                    .putString(KEY_USERCODE, "");
        }
        // apply writes in the background, but the editor's changes reach the in-memory preferences
        // at once, so the getUser call below already sees the blank values.
        editor.apply();
        getUser();
        return this;
    }



    /**
     * Joins time zone, summer time and language with commas; the boolean is printed as "true" or
     * "false", not the stored "1" or "0". With an empty local time, summer time off and the
     * default language the result is ",false,fa".
     */
    public String getAppTime() {
        return localTime + "," + summerTime + "," + language;
    }



    /**
     * Posts the user's domain, user code, password, device name and registration id to the current
     * server. On success it persists the returned profile and replaces the task with MainActivity;
     * on failure it blanks the in-memory connection fields and reports the message.
     */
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
                    public void success(JSONObject jsonObject) {
                        try {
                            JSONObject data = jsonObject.getJSONObject("Data");
                            // The LoginResult constructor reads every key before any setter runs,
                            // so a missing key throws JSONException and nothing from this response
                            // is stored.
                            new LoginResult(data).setToUserCurrent(user);
                            // The response carries no server URL, so the in-memory one used for
                            // this request, filled earlier by getLoginData or verifyMobileNumber,
                            // is written back to store it.
                            user.setServerUrl(user.serverURL); // set it local
                            user.setIsDemo(user.isDemo);

                            // The callback runs before the activity switch, while mActivity is
                            // still the current screen.
                            callback.success(user);

                            Intent MainIntent = new Intent(mActivity, MainActivity.class);
                            // The three flags clear the login screens from the back stack so back
                            // does not return to them.
                            MainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            MainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            MainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            MainIntent.putExtra("isFirstStart", false);
                            mActivity.startActivity(MainIntent);
                            mActivity.finish();
                        } catch (JSONException e) {
                            // Reached only when the response lacks Data or a profile key; the user
                            // stays on the current screen.
                            callback.error(e.getMessage());

                        }
                    }

                    @Override
                    public void error(String message) {
                        // Only the in-memory fields are blanked; the stored entries keep their
                        // values.
                        user.serverURL = "";
                        user.domain = "";
                        user.usercode = "";
                        callback.error(message);
                    }

                })
                .post();
    }

    /**
     * Builds the codding token from domain, user code and a fixed suffix, encrypted with the
     * current UTC date, and sends it with the same identity fields. The token is put only in the
     * in-memory field.
     */
    public static WebService checkLogin(final Activity mActivity, UserCurrent user) {
        user.codding = CryptService.encrypt(user.domain + "," + user.usercode + ",5700", true, DateTimeUtility.getDateUTC());

        AnalyticsUtility.setEvent(mActivity, "login", "check");

        return WebService.newInstance(mActivity)
                .setAction("RVCRM_01_02")
                .setParam("domain", user.domain)
                .setParam("codding", user.codding)
                .setParam("userCode", user.usercode)
                .setParam("deviceName", Utility.getDeviceName())
                .setParam("regId", user.regId)
                .setCallback(new WebService.Callback(){

                    // A successful check does nothing here, so callers act only through the
                    // returned WebService.
                    @Override
                    public void success(JSONObject jsonObject) {
                    }

                    @Override
                    public void error(String message) {
                        // Failure is only shown as a toast; any exception from showing it is
                        // swallowed so the error path can't crash.
                        try {
                            Utility.showToastInThread(mActivity, message, 4000);
                        }catch (Exception e) {

                        }
                    }
                }).post();
    }

    /**
     * Sends the mobile number to the fixed accounts server, not the user's own server, and uses an
     * instance without a login id since no session exists yet.
     */
    public static WebService getLoginData(Activity activity, final UserCurrent user, final LoginCallback callback) {

        return WebService.newInstanceNoLoginId(activity)
                .setServerUrl("https://accounts.example/")
                .setAction("RVCRM_01_05")
                .setParam("mobile", user.mobile)
                .setParam("deviceName", Utility.getDeviceName())
                .setCallback(new WebService.Callback() {

                    @Override
                    public void success(JSONObject jsonObject) {
                        try {
                            // Data is a positional array: index 0 server URL, 1 domain, 2 user
                            // code. An array shorter than 3 throws JSONException and is reported
                            // through the callback.
                            JSONArray data = jsonObject.getJSONArray("Data");
                            user.serverURL = data.getString(0);
                            user.domain = data.getString(1);
                            user.usercode = data.getString(2);
                            // The values are in memory only; login persists the server URL and
                            // replaces domain and user code with those in its response.
                            callback.success(user);
                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();

    }

    /**
     * Sends the mobile number, the code the user entered and the company name to the accounts
     * server. On success it yields the same connection data as getLoginData plus the password.
     */
    public static WebService verifyMobileNumber(Activity activity, final UserCurrent user, String validationCode, final LoginCallback callback) {
        return WebService.newInstanceNoLoginId(activity)
                .setServerUrl("https://accounts.example/")
                .setAction("RVCRM_01_08")
                .setParam("mobile", user.mobile)
                .setParam("verifyCode", validationCode)
                .setParam("companyName", user. companyName)
                .setParam("deviceName", Utility.getDeviceName())
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject jsonObject) {
                        try {
                            // Same positional array as in getLoginData with the password at index
                            // 3, so the user object is ready to pass to login.
                            JSONArray data = jsonObject.getJSONArray("Data");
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
                })
                .post();
    }

    /**
     * Registers a new account on the accounts server from the name, company, mobile, email and
     * password on the user object.
     */
    public static WebService signUp(Activity activity, final UserCurrent user, final SignUpCallback callback) {
        return WebService.newInstanceNoLoginId(activity)
                .setServerUrl("https://accounts.example/")
                .setAction("RVCRM_01_06")
                .setParam("name", user.name)
                .setParam("companyName", user.companyName)
                .setParam("mobile", user.mobile)
                .setParam("email", user.email)
                .setParam("password", user.password)
                .setParam("deviceName", Utility.getDeviceName())
                .setCallback(new WebService.Callback() {

                    @Override
                    public void success(JSONObject jsonObject) {
                        // Only mobile and company name are persisted; the other sign-up fields
                        // stay in memory.
                        user.setMobile(user.mobile);
                        user.setCompanyName(user.companyName);
                        callback.success();


                    }
                    @Override
                    public void error(String message) {
                        // The in-memory mobile is blanked on failure; the stored entry is
                        // unchanged.
                        user.mobile = "";
                        callback.error(message);
                    }
                })
                .post();
    }

    /**
     * Signs out without calling the server: clears the stored session, resets the local database,
     * blanks three default-sender preferences and opens LoginWithUsernameActivity with msg passed
     * as the "showMessage" extra.
     */
    public static void signOutLocal(Activity activity, String msg) {
        // Goes through getInstance, so the shared object is cleared and every later reader sees
        // the empty session.
        UserCurrent.getInstance().clear();
        DatabaseHandler.resetDatabase(activity);
        MyPreferences.set("MailSenderDefault", "");
        MyPreferences.set("SmsTitelDefault", "");
        MyPreferences.set("SmsSenderDefault", "");
        Intent MainIntent = new Intent(activity, LoginWithUsernameActivity.class);
        MainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        MainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        MainIntent.putExtra("showMessage", msg);
        activity.startActivity(MainIntent);
        activity.finish();
    }

    /**
     * Sends the invitee's details with the current user's domain, server URL and name to the
     * accounts server. The name argument goes out as "prefix" and family as "name".
     */
    public static WebService inviteUser(Activity activity, String name, String family, String email, String mobile, final InviteUserListener callback) {
        return WebService.newInstanceNoLoginId(activity)
                .setServerUrl("https://accounts.example/")
                .setAction("RVCRM_01_09")
                .setParam("prefix", name)
                .setParam("name", family)
                .setParam("email", email)
                .setParam("mobile", mobile)
                .setParam("domain", getInstance().domain)
                .setParam("serverUrl", getInstance().serverURL)
                .setParam("inviter", getInstance().name)
                .setCallback(new WebService.Callback() {

                    @Override
                    public void success(JSONObject jsonObject) {
                        callback.success();
                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();

    }

    /**
     * Asks the accounts server to send a password for the given mobile number; the user object is
     * neither read nor changed.
     */
    public static WebService sendPassword(Activity activity, String textMobile, final SendPasswordCallback callback) {

        return WebService.newInstanceNoLoginId(activity)
                .setServerUrl("https://accounts.example/")
                .setAction("RVCRM_01_07")
                .setParam("mobile", textMobile)
                .setParam("deviceName", Utility.getDeviceName())
                .setCallback(new WebService.Callback() {

                    @Override
                    public void success(JSONObject jsonObject) {
                        callback.success();
                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }


    /**
     * Tells the current server about the sign-out and leaves the result entirely to the caller's
     * callback. Local data is not cleared here; signOutLocal does that.
     */
    public static void signOut(Activity activity, final WebService.Callback callback) {
        WebService.newInstance(activity)
                .setAction("RVCRM_01_03")
                .setParam("deviceName", Utility.getDeviceName())
                .setCallback(callback)
                .post();

        // Recorded after post returns, not inside a callback, so it does not depend on the
        // server's reply.
        AnalyticsUtility.setEvent(activity, "login", "signOut");
    }


    /**
     * Every setter stores through this one helper, so each stored value is a string.
     */
    private void set(String key, String value) {
        MyPreferences.set(key, value);
    }

    public void setServerUrl(String serverUrl) {
        this.serverURL = serverUrl;
        set(KEY_SERVER_URL, serverUrl);
    }

    public void setDomain(String domain) {
        this.domain = domain;
        set(KEY_DOMAIN, domain);
    }

    public void setUsercode(String usercode) {
        this.usercode = usercode;
        set(KEY_USERCODE, usercode);
    }

    public void setCodding(String codding) {
        this.codding = codding;
        set(KEY_CODDING, codding);
    }

    public void setSummerTime(boolean summerTime) {
        this.summerTime = summerTime;
        set(KEY_SUMMER_TIME, summerTime ? "1" : "0");
    }

    public void setLocalTime(String localTime) {
        this.localTime = localTime;
        set(KEY_LOCAL_TIME, localTime);
    }

    public void setLocalTimeId(String localTimeId) {
        this.localTimeId = localTimeId;
        set(KEY_LOCAL_TIME_Id, localTimeId);
    }

    public void setLanguage(String language) {
        this.language = language;
        set(KEY_LANGUAGE, language);
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
        set(KEY_LOGIN_ID, this.loginId);
    }

    public void setName(String name) {
        this.name = name;
        set(KEY_NAME, name);
    }

    /**
     * Stored as a decimal string so getUser can parse it back with Integer.valueOf.
     */
    public void setCustCode(int custCode) {
        this.custCode = custCode;
        set(KEY_CUST_CODE, String.valueOf(custCode));
    }

    public void setPicture(String picture) {
        this.picture = picture;
        set(KEY_PICTURE, picture);
    }

    /**
     * Stored as "1" or "0"; getUser treats anything but "0" as true.
     */
    public void setReceiveNotification(boolean receiveNotification) {
        this.receiveNotification = receiveNotification;
        set(KEY_RECEIVE_NOTIFICATION, receiveNotification ? "1" : "0");
    }

    public void setRegId(String regId) {
        this.regId = regId;
        set(KEY_REG_ID, regId);
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
        set(KEY_MOBILE, mobile);
    }

    public void setEmail(String email) {
        this.email = email;
        set(KEY_EMAIL, email);
    }

    /**
     * Passes the value through getType, which returns the same constant for any of the three; a
     * null argument throws NullPointerException.
     */
    public void setSaveLocation(SaveLocationType saveLocation) {
        this.saveLocation = SaveLocationType.getType(saveLocation.getValue());
        set(KEY_SAVE_LOCATION, saveLocation.getValue());
    }

    /**
     * login calls this after each successful sign-in, and clear reads the flag to decide whether
     * to blank the server URL, domain and user code.
     */
    public void setIsDemo(boolean isDemo) {
        this.isDemo = isDemo;
        set(KEY_IS_DEMO, isDemo ? "1" : "0");
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
        set(KEY_COMPANY_NAME, companyName);
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        set(KEY_WEB_URL, webUrl);
    }

    public void setIsAccessCustomerGroup(boolean accessCustomerGroup) {
        isAccessCustomerGroup = accessCustomerGroup;
        set(KEY_ACCESS_CUSTOMER_GROUP, accessCustomerGroup ? "1" : "0");
    }

    public void setIsAccessActivityArea(boolean isAccessActivityArea) {
        this.isAccessActivityArea = isAccessActivityArea;
        set(KEY_ACCESS_ACTIVITY_AREA, isAccessActivityArea ? "1" : "0");
    }

    public void setAllowSaveCall(boolean allowSaveCall) {
        this.allowSaveCall = allowSaveCall;
        set(KEY_ALLOW_SAVE_CALL, allowSaveCall ? "1" : "0");
    }

    public void setDefaultSmsSender(int defaultSmsSender) {
        this.defaultSmsSender = defaultSmsSender;
        set(KEY_DEFAULT_SMS_SENDER, String.valueOf(defaultSmsSender));
    }

    /**
     * Whether a location is saved, stored by its string value: "0" prompt, "1" always, "2" never.
     */
    public enum SaveLocationType {
        prompt("0"), always("1"), never("2");
        String value;

        /**
         * Only "1" and "2" get their own constants; any other string, including "" and "0", falls
         * through to prompt. A null value makes the string switch throw NullPointerException.
         */
        public static SaveLocationType getType(String value) {
            switch (value) {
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

        public String getValue() {
            return value;
        }
    }

    /**
     * Results of login, getLoginData and verifyMobileNumber; success receives the same user object
     * that was passed in, already updated.
     */
    public interface LoginCallback {
        void success(UserCurrent user);
        void error(String error);
    }
    public interface SignUpCallback{
        void success();
        void error(String error);
    }
    public interface InviteUserListener{
        void success();
        void error(String error);
    }
    public interface SendPasswordCallback{
        void success();
        void error(String error);
    }


    /**
     * Profile read from the Data object of a login response and copied onto the current user with
     * setToUserCurrent.
     */
    private static class LoginResult {
        public String loginId;
        public String domain;
        public String coding;
        public String userCode;
        public Integer custCode;
        public String name;
        public String picture;
        public String mobile;
        public String email;
        public Integer version;
        public String companyName;

        /**
         * Each get call throws JSONException if its key is missing or, for the ints, not a number,
         * so an incomplete response fails before anything is copied.
         */
        public LoginResult(JSONObject jsonObject) throws JSONException {
            loginId = jsonObject.getString("loginId");
            domain = jsonObject.getString("domain");
            coding = jsonObject.getString("coding");
            userCode = jsonObject.getString("userCode");
            custCode = jsonObject.getInt("custCode");
            name = jsonObject.getString("name");
            picture = jsonObject.getString("picture");
            mobile = jsonObject.getString("mobile");
            email = jsonObject.getString("email");
            version = jsonObject.getInt("version");
            companyName = jsonObject.getString("companyName");
        }

        /**
         * Writes each value through the user's setter, so every value here is both set in memory
         * and stored; version is read but not copied. A null custCode would throw
         * NullPointerException when unboxed for setCustCode, but getInt always returns a value.
         */
        public void setToUserCurrent(UserCurrent user) {
            user.setLoginId(loginId);
            user.setDomain(domain);
            user.setCodding(coding);
            user.setName(name);
            user.setCustCode(custCode);
            user.setPicture(picture);
            user.setUsercode(userCode);
            user.setMobile(mobile);
            user.setEmail(email);
            user.setCompanyName(companyName);
        }
    }
}
