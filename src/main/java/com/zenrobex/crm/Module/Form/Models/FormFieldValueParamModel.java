/*
 * Holds one submitted value for a field, and turns a JSON array of fieldId and value objects into
 * a list of them, setting filePath to empty and leaving title null.
 */
package com.zenrobex.crm.Module.Form.Models;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormFieldValueParamModel {
    public String title;
    public String value;
    public String filePath;
    public String fieldId;

    /**
     * A missing key or a non-object element ends the loop: entries parsed before it are kept and
     * later ones are dropped, so the list can be shorter than the array.
     */
    public static List<FormFieldValueParamModel> setProperty(JSONArray jsonArray) {
        List<FormFieldValueParamModel> list = new LinkedList<>();
        try {
            for (int i = 0; i <= jsonArray.length() - 1; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                FormFieldValueParamModel obj = new FormFieldValueParamModel();
                obj.fieldId = jsonObject.getString("fieldId");
                obj.value = jsonObject.getString("value");
                obj.filePath = "";
                list.add(obj);
            }
        } catch (Exception e) { }
        return list;
    }

}
