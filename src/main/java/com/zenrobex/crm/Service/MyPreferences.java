/*
 * Wraps the SharedPreferences file named after the app's package, reached through
 * ZenrobexApp.getContext(), as a string-only key/value store. set writes asynchronously through
 * apply. get returns "" for a missing key. Both swallow exceptions, and get also falls back to "".
 */
package com.zenrobex.crm.Service;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrobex.crm.ZenrobexApp;

public class MyPreferences {

    public static SharedPreferences getSharedPreferences() {
        Context context = ZenrobexApp.getContext();
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void set(String key, String value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(key, value);
            editor.apply();
        } catch (Exception ignored) {

        }
    }

    public static String get(String key) {
        try {
            return getSharedPreferences().getString(key, "");
        } catch (Exception ignored) {

        }
        return "";
    }
}
