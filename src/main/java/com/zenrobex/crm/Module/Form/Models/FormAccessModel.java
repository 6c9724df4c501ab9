/*
 * Holds nine per-form permission flags and rebuilds them from JSON. The camelCase keys named in
 * @SerializedName match the keys the JSONObject parser reads, so text written by Gson parses back
 * to the same flags.
 */
package com.zenrobex.crm.Module.Form.Models;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class FormAccessModel {
    public boolean search = false;
    @SerializedName("searchPerson")
    public boolean search_person = false;
    public boolean register = false;
    public boolean edit = false;
    @SerializedName("editPerson")
    public boolean edit_person = false;
    public boolean remove = false;
    @SerializedName("removePerson")
    public boolean remove_person = false;
    public boolean archive = false;
    @SerializedName("archivePerson")
    public boolean archive_person = false;

    /**
     * Text that is not valid JSON is caught here and gives a model with every flag false.
     */
    public static FormAccessModel setProperty(String jsonStr) {
        FormAccessModel obj = new FormAccessModel();
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            obj = setProperty(jsonObj);
        } catch (JSONException e) { }
        return obj;
    }

    public static FormAccessModel setProperty(JSONObject jsonObj) {
        FormAccessModel obj = new FormAccessModel();
        // Keys are read in this order, and the first missing or non-boolean key stops the parse:
        // flags already read keep their values and the rest stay false. For example, JSON without
        // register keeps search and searchPerson but leaves the other seven false.
        try {
            obj.search = jsonObj.getBoolean("search");
            obj.search_person = jsonObj.getBoolean("searchPerson");
            obj.register = jsonObj.getBoolean("register");

            obj.edit = jsonObj.getBoolean("edit");
            obj.edit_person = jsonObj.getBoolean("editPerson");

            obj.remove = jsonObj.getBoolean("remove");
            obj.remove_person = jsonObj.getBoolean("removePerson");

            obj.archive = jsonObj.getBoolean("archive");
            obj.archive_person = jsonObj.getBoolean("archivePerson");
        } catch (Exception e) { }
        return obj;
    }

}
