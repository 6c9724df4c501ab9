/*
 * Fetches, for one customer, a list of related-record groups, each with a kind, a name and a
 * number, and picks an icon for each kind. select posts the request with the customer code and
 * hands the parsed list or an error message to a selectListener. setProperty turns the response's
 * Data array into CustomerRelate objects, and Mode maps the numeric kind in each entry to an enum
 * constant.
 */
package com.garralin.crm.Module.Customer;

import android.app.Activity;

import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerRelate {
    public CustomerRelate.Mode mode;
    public String name;
    public int number;

    /**
     * If the response has no Data array, the JSONException message goes to listener.error instead.
     */
    public static WebService select(final Activity activity, int id, final selectListener listener) {
        return WebService.newInstance(activity)
                .setAction("RVCRM_06_04")
                .setParam("custCode", id)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        try {
                            List<CustomerRelate> items = CustomerRelate.setProperty(result.getJSONArray("Data"));
                            listener.success(items);
                        } catch (JSONException e) {
                            listener.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String message) {
                        listener.error(message);
                    }
                })
                .post();
    }

    /**
     * Any parse failure ends the loop without an error and returns the items read before it; for
     * example, if the third entry lacks "number", only the first two are returned.
     */
    private static List<CustomerRelate> setProperty(JSONArray jsonItems) {
        List<CustomerRelate> items = new LinkedList<>();

        try {
            for (int i = 0; i <= jsonItems.length() - 1; i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);

                CustomerRelate item = new CustomerRelate();
                // An unknown mode code yields null, which getIcon maps to the label icon.
                item.mode = CustomerRelate.Mode.getValue(jsonItem.getInt("mode"));
                item.name = jsonItem.getString("name");
                item.number = jsonItem.getInt("number");

                items.add(item);
            }
        } catch (Exception ex) {
        }

        return items;
    }

    /**
     * Returns the label icon for null and for any mode without a case; factor and sales share the
     * money icon.
     */
    public static IIcon getIcon(CustomerRelate.Mode mode) {
        if (mode == null) {
            return GoogleMaterial.Icon.gmd_label;
        }
        switch (mode) {

            case attachment:
                return GoogleMaterial.Icon.gmd_attach_file;
            case email:
                return GoogleMaterial.Icon.gmd_email;
            case sms:
                return GoogleMaterial.Icon.gmd_sms;
            case form:
                return CommunityMaterial.Icon.cmd_clipboard_text;
            case factor:
                return GoogleMaterial.Icon.gmd_attach_money;
            case support:
                return GoogleMaterial.Icon.gmd_headset_mic;
            case event:
                return   CommunityMaterial.Icon.cmd_calendar_check;
            case reminder:
                return CommunityMaterial.Icon.cmd_alarm;
            case fax:
                return CommunityMaterial.Icon.cmd_fax;
            case workflow:
                return CommunityMaterial.Icon.cmd_sitemap;
            case sales:
                return GoogleMaterial.Icon.gmd_attach_money;
            case report:
                return CommunityMaterial.Icon.cmd_chart_bar;
            case template:
                return GoogleMaterial.Icon.gmd_layers;

        }
        return GoogleMaterial.Icon.gmd_label;
    }

    public interface selectListener {
        void success(List<CustomerRelate> items);

        void error(String message);
    }

    public enum Mode {
        attachment(1),
        email(2),
        sms(3),
        form(4),
        factor(5),
        support(6),
        event(7),
        reminder(8),
        fax(9),
        workflow(10),
        sales(11),
        report(12),
        template(13);

        private final int value;
        /**
         * Lookup from numeric code to constant, filled once in the static block below after all
         * constants exist.
         */
        private static final Map<Integer, Mode> _map = new HashMap<Integer, CustomerRelate.Mode>();

        private Mode(int value) {
            this.value = value;
        }

        static {
            if (_map.size() == 0) {
                for (CustomerRelate.Mode type : CustomerRelate.Mode.values()) {
                    _map.put(type.value, type);
                }
            }
        }

        /**
         * Returns null for a code with no constant, such as 0 or 14.
         */
        public static Mode getValue(int value) {
            return _map.get(value);
        }

        /**
         * The reverse of the static getValue: the numeric code for this constant.
         */
        public int getValue() {
            return value;
        }
    }
}
