/*
 * Holds one place record and builds it from server JSON. `setProperty` turns a JSON object or
 * array into `Place` objects. `select` posts the action "RVCRM_03_01" through `WebService`, parses
 * the reply's "Data" array with `setProperty` and hands the list to the caller's callback.
 * Transport errors and a reply without a usable "Data" array both reach the callback's `error`
 * method.
 */
package com.garralin.crm.Module.Place;

import android.app.Activity;

import com.garralin.crm.Service.WebService;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Serializable {
    public String code;
    public String name;
    public String parent;
    public String parentName;
    public String number;

    /**
     * Fills fields from the JSON object. A missing or null key leaves only that field null; the
     * other fields are still read. parentName is never set here.
     */
    public static Place setProperty(JSONObject value) {
        Place temp = new Place();
        temp.code = optField(value, "code");
        temp.name = optField(value, "name");
        temp.parent = optField(value, "parent");
        temp.number = optField(value, "number");
        return temp;
    }

    /**
     * Converts each element in order. If any element is not an object, or the array itself is
     * null, the exception is swallowed and the places read up to that point are returned, so a bad
     * reply yields a short or empty list.
     */
    public static List<Place> setProperty(JSONArray values) {
        List<Place> temp = new LinkedList<>();
        try {
            // Same as i < length; an empty array skips the loop and returns an empty list.
            for (int i = 0; i <= values.length() - 1; i++) {
                temp.add(setProperty(values.getJSONObject(i)));
            }
        } catch (Exception ex) {
        }
        return temp;
    }

    public interface selectFromServerCallback {
        void success(List<Place> items);

        void error(String message);
    }

    public static WebService select(final Activity activity, final selectFromServerCallback callback) {
        return WebService.newInstance(activity).setAction("RVCRM_03_01").setCallback(new WebService.Callback() {
            @Override
            public void success(JSONObject jo) {
                try {
                    // A reply with no "Data" key, or one that is not an array, throws
                    // `JSONException` here and is passed to `error` instead of `success`.
                    List<Place> items = setProperty(jo.getJSONArray("Data"));
                    callback.success(items);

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

    /**
     * `isNull` is true both for an absent key and for JSON null, which keeps the literal text
     * "null" out of the field; any other value comes back from `optString` as text, so a number 5
     * becomes "5".
     */
    private static String optField(JSONObject value, String key) {
        return value.isNull(key) ? null : value.optString(key);
    }
}
