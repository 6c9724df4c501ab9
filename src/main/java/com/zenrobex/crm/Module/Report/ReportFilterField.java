/*
 * Fetches the filter fields of a report from the server and turns the JSON reply into
 * ReportFilterField objects. select posts the report id through WebService and hands the reply's
 * "Data" array to setProperty. It then passes the parsed list, or an error message, to the
 * caller's selectFromServerCallback. setProperty reads each row's fixed keys and maps the numeric
 * VisibleInOutputMode through Mode. For list or object modes only, it fills DomainsList or
 * DomainsObject from the row's "Domains" array. getIcon picks an icon from the same Mode, and
 * ReportDomainsObject holds one Name/Value choice.
 */
package com.zenrobex.crm.Module.Report;

import android.app.Activity;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.zenrobex.crm.Service.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportFilterField {

    public int UID;
    public String TableName;
    public String FieldName;
    public String FieldDescription;
    public String Value1;
    public String Value2;
    public Mode VisibleInOutputMode;
    public String ConditionType;
    public Boolean IsBetween;
    /**
     * setProperty gives every parsed row an empty DomainsList and DomainsObject, then fills
     * DomainsList only for SelectWithList and MultiSelectWithList, and DomainsObject only for the
     * two object modes.
     */
    public List<String> DomainsList;
    public List<ReportDomainsObject> DomainsObject;

    public static WebService select(final Activity context, String reportId, final selectFromServerCallback callback) {
        return WebService.newInstance(context)
                .setAction("RVCRM_07_02")
                .setParam("reportId", reportId)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject json) {
                        try {
                            // setProperty swallows its own parsing errors, so the catch below is
                            // reached only when "Data" is missing or is not an array; the caller
                            // then gets the exception message through error.
                            final List<ReportFilterField> list = setProperty(json.getJSONArray("Data"));
                            callback.success(list);
                        } catch (JSONException e) {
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

    public static List<ReportFilterField> setProperty(JSONArray rows) {
        List<ReportFilterField> list = new LinkedList<>();
        // Any exception, such as a missing key or a wrong type, silently ends the loop and returns
        // the rows parsed so far; the failing row is dropped because list.add comes last. With
        // three rows where the second lacks "IsBetween", the result holds only the first.
        try {
            // This bound is the same as i < rows.length(), so an empty array returns an empty
            // list.
            for (int i = 0; i <= rows.length() - 1; i++) {
                JSONObject row = rows.getJSONObject(i);
                ReportFilterField model = new ReportFilterField();
                model.UID = row.getInt("UID");
                model.TableName = row.getString("TableName");
                model.FieldName = row.getString("FieldName");
                model.FieldDescription = row.getString("FieldDescription");
                model.Value1 = row.getString("Value1");
                model.Value2 = row.getString("Value2");
                model.VisibleInOutputMode = Mode.getValue(row.getInt("VisibleInOutputMode"));
                model.ConditionType = row.getString("ConditionType");
                model.IsBetween = row.getBoolean("IsBetween");
                model.DomainsList = new LinkedList<>();
                model.DomainsObject = new LinkedList<>();

                // "Domains" is read only in the list and object modes, so Text and DatePicker rows
                // may omit it without failing.
                if (model.VisibleInOutputMode == Mode.MultiSelectWithList || model.VisibleInOutputMode == Mode.SelectWithList) {
                    JSONArray domains = row.getJSONArray("Domains");
                    for (int j = 0; j <= domains.length() - 1; j++)
                        model.DomainsList.add(domains.getString(j));
                }

                if (model.VisibleInOutputMode == Mode.MultiSelectWithObject || model.VisibleInOutputMode == Mode.SelectWithObject) {//ListOfObject
                    JSONArray domains = row.getJSONArray("Domains");
                    for (int j = 0; j <= domains.length() - 1; j++) {
                        JSONObject domain = domains.getJSONObject(j);
                        model.DomainsObject.add(new ReportDomainsObject(domain.getString("Name"), domain.getString("Value")));
                    }
                }
                list.add(model);
            }
        } catch (Exception e) {
        }
        return list;
    }

    public static IIcon getIcon(ReportFilterField model) {
        // A switch on a null enum throws NullPointerException, so VisibleInOutputMode must be set;
        // setProperty always sets it through Mode.getValue, which never returns null.
        switch (model.VisibleInOutputMode) {
            case Text:
                return CommunityMaterial.Icon2.cmd_keyboard;
            case SelectWithList:
            case SelectWithObject:
                // Single and multi select share the menu icon with the default branch, so only
                // Text and DatePicker get distinct icons.
                return CommunityMaterial.Icon3.cmd_menu;
            case MultiSelectWithList:
            case MultiSelectWithObject:
                return CommunityMaterial.Icon3.cmd_menu;
            case DatePicker:
                return CommunityMaterial.Icon.cmd_calendar;
            default:
                return CommunityMaterial.Icon3.cmd_menu;
        }
    }

    //----------------------------------------------------------------------------------------------
//    Enum
    //----------------------------------------------------------------------------------------------
    public enum Mode {
        Text(1),
        SelectWithList(2),
        SelectWithObject(3),
        DatePicker(4),
        MultiSelectWithList(5),
        MultiSelectWithObject(6);

        final int value;
        /**
         * Reverse lookup from the server's integer to a constant. The static block fills it after
         * all constants exist, because enum constants are created before the other static
         * initialisers run.
         */
        private static final Map<Integer, Mode> _map = new HashMap<Integer, Mode>();

        static {
            for (Mode mode : Mode.values())
                _map.put(mode.value, mode);
        }

        Mode(final int value) {
            this.value = value;
        }

        public static Mode getValue(int value) {
            // Codes outside 1 to 6, for example 0 or 7, fall back to Text.
            return _map.containsKey(value) ? _map.get(value) : Text;
        }

        public int getValue() {
            return this.value;
        }
    }

    //----------------------------------------------------------------------------------------------
//    class
    //----------------------------------------------------------------------------------------------
    public static class ReportDomainsObject {
        public String Name;
        public String Value;

        public ReportDomainsObject(String name, String value) {
            this.Name = name;
            this.Value = value;
        }
    }

    //----------------------------------------------------------------------------------------------
//    Callback
    //----------------------------------------------------------------------------------------------
    public interface selectFromServerCallback {
        public void success(final List<ReportFilterField> list);

        public void error(String message);
    }
}
