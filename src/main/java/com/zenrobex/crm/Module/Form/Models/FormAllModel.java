/*
 * Builds a full form definition from a JSON object with a form header, a fields array and a lists
 * array. Each field becomes a FormFieldModel whose property object is flattened into a string map,
 * and each list becomes a FormFieldListModel holding its id and title items.
 */
package com.zenrobex.crm.Module.Form.Models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class FormAllModel {
    public int formId;
    public String formTitle;
    public ArrayList<FormFieldModel> fields;
    public ArrayList<FormFieldListModel> lists;

    /**
     * A single catch covers the whole parse, so the first missing key or wrong type stops it
     * there: a missing form leaves formId 0 with fields and lists null, while a bad field keeps
     * the fields parsed before it and leaves lists null.
     */
    public static FormAllModel setProperty(JSONObject jsonObj) {
        FormAllModel obj = new FormAllModel();
        try {
            JSONObject formObj = jsonObj.getJSONObject("form");
            obj.formId = formObj.getInt("id");
            obj.formTitle = formObj.getString("title");

            JSONArray fieldsJsonArray = jsonObj.getJSONArray("fields");
            obj.fields = new ArrayList<>();
            for (int i = 0; i <= fieldsJsonArray.length() - 1; i++) {
                JSONObject field = fieldsJsonArray.getJSONObject(i);
                FormFieldModel fieldItem = new FormFieldModel();
                // Field ids arrive as JSON numbers but are stored as strings, so 42 becomes "42".
                fieldItem.id = String.valueOf(field.getInt("id"));
                fieldItem.title = field.getString("title");
                fieldItem.type = field.getString("type");
                fieldItem.property = new HashMap<>();
                JSONObject subFieldJsonObject = field.getJSONObject("property");
                Iterator<String> keys = subFieldJsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // getString turns any non-null value into text, so numbers, booleans and
                    // nested objects are all kept as strings in the map.
                    fieldItem.property.put(key, subFieldJsonObject.getString(key));
                }
                obj.fields.add(fieldItem);
            }

            JSONArray listsJsonArray = jsonObj.getJSONArray("lists");
            obj.lists = new ArrayList<>();
            for (int i = 0; i <= listsJsonArray.length() - 1; i++) {
                JSONObject item = listsJsonArray.getJSONObject(i);
                FormFieldListModel formList = new FormFieldListModel();
                formList.id = item.getInt("id");
                // This replaces the empty list the FormFieldListModel constructor already created.
                formList.items = new ArrayList<>();
                JSONArray itemsJsonArray = item.getJSONArray("items");
                for (int j = 0; j <= itemsJsonArray.length() - 1; j++) {
                    JSONObject itemsObj = itemsJsonArray.getJSONObject(j);
                    FormFieldListItemModel itemsItem = new FormFieldListItemModel();
                    itemsItem.id = itemsObj.getInt("id");
                    itemsItem.title = itemsObj.getString("title");
                    formList.items.add(itemsItem);
                }
                obj.lists.add(formList);
            }

        } catch (Exception e) { }
        return obj;
    }

}
