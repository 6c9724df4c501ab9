/*
 * Stores and reads string values in a private SharedPreferences file named after the app package.
 * Failures are swallowed: set silently does nothing, and get returns "" for a missing key or an
 * error. set uses apply, so the write finishes in the background.
 */
package com.garralin.crm.Service;

import android.content.Context;
import android.content.SharedPreferences;

import com.garralin.crm.ZenrobexApp;

public class MyPreferences {
    public static SharedPreferences getSharedPreferences() {
        Context mContext = ZenrobexApp.getContext();
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    public static void set(String key, String data) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            editor.putString(key, data);
            editor.apply();
        } catch (Exception ignored) {
        }
    }

    public static String get(String key) {
        try {
            SharedPreferences sharedPreferences = getSharedPreferences();
            return sharedPreferences.getString(key, "");
        } catch (Exception ignored) {
            return "";
        }
    }
}
