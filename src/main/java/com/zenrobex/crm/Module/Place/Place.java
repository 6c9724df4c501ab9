/*
 * Holds one place record and loads the full list from the server. select posts a web-service
 * request. On success it turns the response's Data array into Place objects through the two
 * setProperty overloads. A missing array, or any request failure, goes to the caller's error
 * callback. parentName is never read from JSON; it is filled only when rows are read back from the
 * local table.
 */
package com.zenrobex.crm.Module.Place;

import android.app.Activity;

import com.zenrobex.crm.Service.WebService;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place implements Serializable {
    public String code;//code
    public String name;//name
    public String parent;//parent
    public String parentName;//parent name
    public String number;//number

    //------------------------------------- Web Service -----------------------------------------------------------------------

    public static WebService select(final Activity mActivity, final selectFromServerCallback callback) {
        return WebService.newInstance(mActivity)
                .setAction("RVCRM_03_01")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject data) {
                        try {
                            // getJSONArray throws when Data is absent or is not an array, so the
                            // caller gets an error callback with the exception message instead of
                            // a success.
                            callback.success(setProperty(data.getJSONArray("Data")));
                        } catch (JSONException ex) {
                            callback.error(ex.getMessage());
                        }
                    }

                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                }).post();
    }

    public interface selectFromServerCallback {
        public void success(List<Place> result);

        public void error(String error);
    }


    //------------------------------------- Set Property -----------------------------------------------------------------------

    public static List<Place> setProperty(JSONArray jsonArray) {
        List<Place> dataOut;
        dataOut = new LinkedList<>();
        try {
            // Walks indices 0 to length-1. An exception from any element ends the loop silently,
            // and the items parsed before it are returned.
            for (int cnt = 0; cnt <= jsonArray.length() - 1; cnt++) {
                dataOut.add(setProperty(jsonArray.getJSONObject(cnt)));
            }
        } catch (Exception ex) {
        }
        return dataOut;
    }

    public static Place setProperty(JSONObject jsonObject) {
        Place place = new Place();
        place.code = optField(jsonObject, "code");
        place.name = optField(jsonObject, "name");
        place.parent = optField(jsonObject, "parent");
        place.number = optField(jsonObject, "number");
        return place;
    }

    /**
     * org.json's isNull is true both for an absent key and for a JSON null, so either gives a Java
     * null. Any other value comes back as a string, so a number 7 becomes "7".
     */
    private static String optField(JSONObject jsonObject, String key) {
        return jsonObject.isNull(key) ? null : jsonObject.optString(key);
    }
}
