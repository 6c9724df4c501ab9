/*
 * Models one entry of the report tree and loads the full list of entries from the server. select
 * posts a request through WebService and turns the "Data" array of the reply into Report objects
 * with the two setProperty overloads. It then hands them to the caller's callback; a reply without
 * that array reaches the callback's error method instead. Each entry carries its own code and the
 * code of its parent, which the report screen uses as the id of the next level.
 */
package com.zenrobex.crm.Module.Report;

import android.app.Activity;

import com.zenrobex.crm.Service.WebService;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Report implements Serializable {

    public int childCount;
    public boolean isFilter;
    public boolean isFolder;
    public String name;
    public String code;
    public String parent;

    public interface selectFromServerCallback {
        void success(List<Report> list);
        void error(String errorMessage);

    }

    public static WebService select(Activity activity, selectFromServerCallback callback) {

        return WebService.newInstance(activity).setAction("RVCRM_07_01")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            List<Report> list = setProperty(response.getJSONArray("Data"));
                            callback.success(list);
                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }
                    @Override
                    public void error(String errorMessage) {
                        callback.error(errorMessage);
                    }
                })
                .post();

    }

    public static List<Report> setProperty(JSONArray jArray) {
        List<Report> items = new LinkedList<>();
        try {
            // Reading stops at the first element that is not a JSON object. The items read before
            // it are still returned, so a bad element shortens the list instead of failing it.
            for(int i = 0; i <= jArray.length() - 1; i++){
                Report jModel = setProperty(jArray.getJSONObject(i));
                items.add(jModel);
            }
        } catch (Exception e) { }
        return items;
    }

    /**
     * Keys are read in order, and the first missing or mistyped one ends reading: fields set
     * before it keep their values and later ones stay at their defaults (null, false, 0). For
     * example, an object without "name" yields a Report with code and parent set, but isFolder
     * false and childCount 0.
     */
    public static Report setProperty(JSONObject jObj) {
        Report model = new Report();
        try {
            model.code = jObj.getString("code");
            model.parent = jObj.getString("parent");
            model.name = jObj.getString("name");
            model.isFolder = jObj.getBoolean("isFolder");
            model.isFilter = jObj.getBoolean("isFilter");
            model.childCount = jObj.getInt("childCount");
        } catch (Exception e) { }
        return model;
    }
}
