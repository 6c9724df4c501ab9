/*
 * Describes one input field of a form and loads a form's field list from the web service. select
 * posts the form, form-value and customer identifiers, and on success hands the response's "Data"
 * array to setProperty. setProperty turns each entry into a FormField, resolving its type through
 * the fieldType lookup and copying its choice pairs into list. getIcon maps a field's type to the
 * icon shown beside it. Results and errors reach the caller only through selectListener.
 */
package com.garralin.crm.Module.Form;

import android.app.Activity;

import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormField {
    public enum fieldType {
        txt("txt"),
        par("par"),
        lbl("lbl"),
        chk("chk"),
        rb("rb"),
        ddl("ddl"),
        upl("upl"),
        dateen("dateen"),
        datefa("datefa"),
        time("time"),
        pass("pass"),
        email("email"),
        mobile("mobile"),
        tele("tele"),
        cus("cus"),
        user("user"),
        location("location");

        final String value;
        /**
         * Built once from the enum constants and keyed by each constant's wire string, so
         * getValue(String) can resolve codes without a switch.
         */
        private static final Map<String, fieldType> _map = new HashMap<String, fieldType>();

        static {
            if (_map.size() == 0) {
                for (fieldType w : fieldType.values()) {
                    _map.put(w.value, w);
                }
            }
        }

        fieldType(String newValue) {
            value = newValue;
        }

        /**
         * Unknown codes and null both fall back to txt, because HashMap accepts null as a key and
         * finds nothing, so a parsed field never has a null type; for example "ddl" gives ddl but
         * "combo" gives txt.
         */
        public static fieldType getValue(String prop) {
            return _map.containsKey(prop) ? _map.get(prop) : txt;
        }

        public String getValue() {
            return value;
        }
    }

    public int id;
    public String code, title;
    public boolean required;
    public fieldType type;
    public String value;
    public String valueCode;
    /**
     * Choice pairs for the field, each a two-element array that setProperty fills from one inner
     * array of the JSON "list".
     */
    public List<String[]> list = new LinkedList<>();

    public boolean touched = false;

    /**
     * Types without a case, here location, keep the default cmd_label icon. The switch throws
     * NullPointerException if type is null, so the field must have a type set.
     */
    public static IIcon getIcon(FormField field) {
        IIcon result = CommunityMaterial.Icon.cmd_label;
        switch (field.type) {
            case txt:
                result = CommunityMaterial.Icon.cmd_keyboard;
                break;
            case par:
                result = CommunityMaterial.Icon.cmd_keyboard;
                break;
            case lbl:
                result = CommunityMaterial.Icon.cmd_label;
                break;
            case chk:
                result = CommunityMaterial.Icon.cmd_checkbox_marked;
                break;
            case rb:
                result = CommunityMaterial.Icon.cmd_radiobox_marked;
                break;
            case ddl:
                result = CommunityMaterial.Icon.cmd_menu;
                break;
            case upl:
                result = CommunityMaterial.Icon.cmd_upload;
                break;
            case dateen:
                result = CommunityMaterial.Icon.cmd_calendar;
                break;
            case datefa:
                result = CommunityMaterial.Icon.cmd_calendar;
                break;
            case time:
                result = CommunityMaterial.Icon.cmd_alarm;
                break;
            case pass:
                result = CommunityMaterial.Icon.cmd_lock_open;
                break;
            case email:
                result = CommunityMaterial.Icon.cmd_email;
                break;
            case mobile:
                result = CommunityMaterial.Icon.cmd_cellphone_android;
                break;
            case tele:
                result = CommunityMaterial.Icon.cmd_deskphone;
                break;
            case cus:
                result = CommunityMaterial.Icon.cmd_account;
                break;
            case user:
                result = CommunityMaterial.Icon.cmd_account;
                break;
        }
        return result;
    }

    /**
     * Posts action RVCRM_05_02. The callback receives the parsed "Data" array, or an error when
     * the request fails or "Data" is missing or malformed.
     */
    public static WebService select(Activity mActivity, int formId, int formValueId, int custCode, final selectListener callback) {
        // The returned WebService is the one whose post() started the request; the callback runs
        // later, and each WebService callback leads to one call on the listener.
        return WebService.newInstance(mActivity)
                .setAction("RVCRM_05_02")
                .setParam("formId", formId)
                .setParam("formValueId", formValueId)
                .setParam("custCode", custCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject json) {
                        try {
                            JSONArray data = json.getJSONArray("Data");
                            List<FormField> list = setProperty(data);
                            // A null list means setProperty hit a malformed entry, so the listener
                            // gets a fixed message instead of a partial list.
                            if (list == null) {
                                callback.error("Invalid field data");
                                return;
                            }
                            callback.success(list);
                        } catch (JSONException e) {
                            // Reached only when "Data" is missing or not an array, because
                            // setProperty reports its own errors by returning null.
                            callback.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }

    /**
     * The first malformed entry ends parsing and null is returned instead of a partial list.
     * An empty array gives an empty list.
     */
    private static List<FormField> setProperty(JSONArray jsonArray) {
        List<FormField> result = new LinkedList<>();
        try {
            for (int i = 0; i <= jsonArray.length() - 1; i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                FormField obj = new FormField();
                obj.id = json.getInt("id");
                obj.code = json.getString("code");
                obj.title = json.getString("title");
                obj.required = json.getBoolean("required");
                // The type string goes through the lenient lookup, so an unrecognised type still
                // parses as txt instead of failing the whole list.
                obj.type = fieldType.getValue(json.getString("type"));
                obj.value = json.getString("value");
                obj.valueCode = json.getString("valueCode");
                // "list" must be present on every entry even when it is empty; a missing key ends
                // parsing and the method returns null.
                JSONArray listJson = json.getJSONArray("list");
                for (int j = 0; j <= listJson.length() - 1; j++) {
                    // Each inner entry must be an array of at least two elements. Extra elements
                    // are ignored, and both kept values become strings, so [3, "Red"] becomes
                    // {"3", "Red"}.
                    String[] item = new String[]{
                            listJson.getJSONArray(j).get(0).toString(),
                            listJson.getJSONArray(j).get(1).toString()};
                    obj.list.add(item);
                }
                result.add(obj);
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    public interface selectListener {
        void success(List<FormField> list);

        void error(String message);
    }
}
