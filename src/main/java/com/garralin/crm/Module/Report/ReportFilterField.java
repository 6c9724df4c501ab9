/*
 * Describes one report filter field as the server sends it and fetches the list for a report.
 * select posts a request with the report id; on success it hands the "Data" array to setProperty
 * and passes the result to the caller's callback. A JSON error and a server error both end up in
 * callback.error. Mode turns the server's integer code into an input kind, and that kind decides
 * how setProperty reads the "Domains" array and which icon getIcon returns.
 */
package com.garralin.crm.Module.Report;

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
     * setProperty always sets both domain lists to empty lists, then fills at most one of them
     * depending on the mode.
     */
    public List<String> DomainsList;
    public List<ReportDomainsObject> DomainsObject;

    /**
     * One entry of an object-style domain, built from the "Name" and "Value" keys of each array
     * element.
     */
    public static class ReportDomainsObject{
        public String Name;
        public String Value;
        public ReportDomainsObject(String name, String value) {
            this.Name=name;
            this.Value=value;
        }
    }


    /**
     * Returns the WebService that was built and posted, so the caller can keep it and cancel it.
     */
    public static WebService select(Activity activity, String reportId, final selectFromServerCallback callback) {
        return WebService.newInstance(activity)
                .setAction("RVCRM_07_02")
                .setParam("reportId",reportId)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            // getJSONArray throws JSONException if "Data" is missing or is not an
                            // array; the message goes to callback.error. setProperty itself never
                            // throws.
                            List<ReportFilterField> list = ReportFilterField.setProperty(response.getJSONArray("Data"));
                            callback.success(list);

                        } catch (JSONException e) {
                            callback.error(e.getMessage());

                        }
                    }

                    @Override
                    public void error(String error) {
                        callback.error(error);
                    }
                })
                .post();
    }

    /**
     * Parses the elements in order, and any exception ends the parse, returning what was parsed so
     * far. For example, if the third of five elements lacks "IsBetween", the list holds only the
     * first two. A null array throws on length() inside the try and yields an empty list.
     */
    public static List<ReportFilterField> setProperty(JSONArray value) {
        List<ReportFilterField> list = new LinkedList<>();
        try {
            for (int i = 0; i <= value.length() - 1; i++) {
                JSONObject jsonObject = value.getJSONObject(i);

                ReportFilterField item = new ReportFilterField();
                item.UID = jsonObject.getInt("UID");
                item.TableName = jsonObject.getString("TableName");
                item.FieldName = jsonObject.getString("FieldName");
                item.FieldDescription = jsonObject.getString("FieldDescription");
                item.Value1 = jsonObject.getString("Value1");
                item.Value2 = jsonObject.getString("Value2");
                // Unknown codes fall back to Text through Mode.getValue; for example, 9 becomes
                // Text.
                item.VisibleInOutputMode = Mode.getValue(jsonObject.getInt("VisibleInOutputMode"));
                item.ConditionType =jsonObject.getString("ConditionType");
                item.IsBetween =jsonObject.getBoolean("IsBetween");

                item.DomainsList=new LinkedList<>();
                item.DomainsObject=new LinkedList<>();

                // List modes (codes 2 and 5) expect "Domains" to be an array of strings. A missing
                // key throws and stops the whole parse at this element.
                if(item.VisibleInOutputMode==Mode.MultiSelectWithList || item.VisibleInOutputMode==Mode.SelectWithList){
                    JSONArray arr=jsonObject.getJSONArray("Domains");
                    for (int j = 0; j <= arr.length() - 1; j++) {
                        item.DomainsList.add(arr.getString(j));
                    }
                }
                // Object modes (codes 3 and 6) expect each "Domains" element to be an object with
                // "Name" and "Value".
                if(item.VisibleInOutputMode==Mode.MultiSelectWithObject || item.VisibleInOutputMode==Mode.SelectWithObject){
                    JSONArray arr=jsonObject.getJSONArray("Domains");
                    for (int j = 0; j <= arr.length() - 1; j++) {
                        JSONObject obj = arr.getJSONObject(j);
                        item.DomainsObject.add(new ReportDomainsObject(obj.getString("Name"),obj.getString("Value")));
                    }
                }
                // An item is added only after all its keys have been read, so the list never holds
                // a half-parsed field.
                list.add(item);
            }
        }catch (Exception e){

        }
        return list;
    }

    /**
     * Integer codes 1 to 6 from the server map to input kinds; the map is filled from values()
     * when the enum is first initialized.
     */
    public enum Mode {

        Text(1),
        SelectWithList(2),
        SelectWithObject(3),
        DatePicker(4),
        MultiSelectWithList(5),
        MultiSelectWithObject(6);

        final int value;
        private static final Map<Integer, Mode> _map = new HashMap<>();
        static {
            if (Mode._map.size() == 0) {
                for (Mode mode : Mode.values()) {
                    Mode._map.put(mode.value, mode);
                }
            }
        }

        Mode(int value) {
            this.value = value;
        }

        /**
         * Returns Text for any unmapped code rather than null, so callers can switch on the result
         * safely; for example, 4 gives DatePicker.
         */
        public static Mode getValue(int value) {
            if (Mode._map.containsKey(value)) {
                return Mode._map.get(value);
            } else {
                return Mode.Text;
            }
        }

        public int getValue() {
            return this.value;
        }

    }

    /**
     * Text gets a keyboard icon and DatePicker a calendar; every select mode and the default get
     * the menu icon. Switching on a null mode throws NullPointerException, but setProperty always
     * sets one.
     */
    public static IIcon getIcon(ReportFilterField reportFilterField) {
        switch (reportFilterField.VisibleInOutputMode ){
            case Text:
                return CommunityMaterial.Icon.cmd_keyboard;
            case SelectWithList:
                return CommunityMaterial.Icon.cmd_menu;
            case SelectWithObject:
                return CommunityMaterial.Icon.cmd_menu;
            case DatePicker:
                return CommunityMaterial.Icon.cmd_calendar;
            case MultiSelectWithList:
                return CommunityMaterial.Icon.cmd_menu;
            case MultiSelectWithObject:
                return CommunityMaterial.Icon.cmd_menu;
            default:
                return CommunityMaterial.Icon.cmd_menu;

        }

    }

    /**
     * success receives the parsed list; error receives either the server's message or the JSON
     * exception message.
     */
    public interface selectFromServerCallback {
        void success(List<ReportFilterField> list);

        void error(String error);
    }


}
