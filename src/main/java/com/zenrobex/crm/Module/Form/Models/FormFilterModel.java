/*
 * Parses saved filters, each an id plus a value string that itself holds JSON with title and data.
 * The String overloads parse the text and hand off to the JSONObject and JSONArray overloads, and
 * text that is not valid JSON gives the default object or an empty list.
 */
package com.zenrobex.crm.Module.Form.Models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormFilterModel {
    public int id = 0;
    public String title = "";
    public String data = "";

    public static FormFilterModel setProperty(String jsonStr) {
        FormFilterModel obj = new FormFilterModel();
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            obj = setProperty(jsonObj);
        } catch (JSONException e) { }
        return obj;
    }

    public static FormFilterModel setProperty(JSONObject jsonObj) {
        FormFilterModel obj = new FormFilterModel();
        try {
            obj.id = jsonObj.getInt("id");
            // value is JSON inside a string and is parsed a second time; text
            // {"title":"A","data":"x"} gives title A and data x. A failure after the id keeps the
            // id, with an empty title and data.
            JSONObject values = new JSONObject(jsonObj.getString("value"));
            obj.title = values.getString("title");
            obj.data = values.getString("data");
        } catch (Exception e) { }
        return obj;
    }

    public static ArrayList<FormFilterModel> setProperties(JSONArray jsonArray) {
        ArrayList<FormFilterModel> list = new ArrayList<>();
        try {
            // Each element is parsed with its own defaults, so a malformed filter still adds an
            // entry; only a non-object element stops the loop early.
            for (int i = 0; i <= jsonArray.length() - 1; i++) {
                JSONObject jsonObj = jsonArray.getJSONObject(i);
                FormFilterModel item = setProperty(jsonObj);
                list.add(item);
            }
        } catch (Exception e) { }
        return list;
    }

    public static ArrayList<FormFilterModel> setProperties(String jsonStr) {
        ArrayList<FormFilterModel> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            list = setProperties(jsonArray);
        } catch (JSONException e) { }
        return list;
    }

}
