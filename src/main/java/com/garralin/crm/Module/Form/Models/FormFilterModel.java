/*
 * Turns server JSON into filter entries made of an id, a title and a data string. The title and
 * data live inside a second JSON document stored as a string under "value". The String overloads
 * parse the text and delegate to the JSONObject and JSONArray overloads. Parse errors are
 * swallowed, so callers get defaults (0, "", "") or partial results instead of exceptions.
 */
package com.garralin.crm.Module.Form.Models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormFilterModel {
    public int id;
    public String title;
    public String data;

    public FormFilterModel() {
        id = 0;
        title = "";
        data = "";
    }

    public static FormFilterModel setProperty(String json) {
        FormFilterModel formFilterModel = new FormFilterModel();
        try {
            JSONObject jsonObject = new JSONObject(json);
            formFilterModel = setProperty(jsonObject);
        } catch (JSONException e) {
        }
        return formFilterModel;
    }

    public static FormFilterModel setProperty(JSONObject jsonObject){
        FormFilterModel formFilterModel = new FormFilterModel();
        try {
            formFilterModel.id = jsonObject.getInt("id");
            // "value" holds a JSON string, not a nested object. For example,
            // {"id":5,"value":"{\"title\":\"A\",\"data\":\"x\"}"} yields id 5, title A and data x.
            // If this step fails, id stays set while title and data stay empty.
            JSONObject valueJsonObj = new JSONObject(jsonObject.getString("value"));

            formFilterModel.title = valueJsonObj.getString("title");
            formFilterModel.data = valueJsonObj.getString("data");

        } catch (Exception ex){

        }
        return formFilterModel;
    }

    public static ArrayList<FormFilterModel> setProperties(String json) {
        ArrayList<FormFilterModel> formFilterModels = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            formFilterModels = setProperties(jsonArray);
        } catch (JSONException e) {
        }
        return formFilterModels;
    }

    public static ArrayList<FormFilterModel> setProperties(JSONArray jsonArray) {
        ArrayList<FormFilterModel> formFilterModels = new ArrayList<>();
        try {
            // A non-object element throws out of the loop, so the returned list keeps only the
            // entries that came before it.
            for (int i = 0; i <= jsonArray.length()-1; i++) {
                formFilterModels.add(setProperty(jsonArray.getJSONObject(i)));
            }
        } catch (Exception ex) {
        }
        return formFilterModels;
    }



}
