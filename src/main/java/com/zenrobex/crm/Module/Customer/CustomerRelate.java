/*
 * Fetches a customer's related-record summary from the web service and turns it into a list of
 * CustomerRelate rows, each holding a category, a label and a count. select posts the request with
 * the customer code. Its callback hands the "Data" array to setProperty, which maps each numeric
 * mode through the Mode lookup table. Results and errors reach the caller only through
 * selectListener, and getIcon maps a category to the icon shown beside it.
 */
package com.zenrobex.crm.Module.Customer;

import android.app.Activity;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Service.WebService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerRelate
{
    /**
     * Null when the server's mode number has no matching Mode constant, because Mode.getValue(int)
     * returns the map's miss value.
     */
    public Mode mode;
    public String name;
    public int number;

    /**
     * Returns the request handle so the caller can cancel it. A missing "Data" array is reported
     * through listener.error with the JSON exception message instead of being thrown.
     */
    public static WebService select(final Activity activity,int custCode, final selectListener listener)
    {
        return WebService.newInstance(activity)
                .setAction("RVCRM_06_04")
                .setParam("custCode",custCode)
                .setCallback(new WebService.Callback()
                {
                    @Override
                    public void success(JSONObject jsonObject)
                    {
                        try
                        {
                            JSONArray jsonArray = jsonObject.getJSONArray("Data");
                            List<CustomerRelate> customers=setProperty(jsonArray);
                            listener.success(customers);

                        }
                        catch (JSONException e)
                        {
                            listener.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String errorException)
                    {
                        listener.error(errorException);
                    }
                }).post();
    }

    public interface selectListener
    {
        void success(List<CustomerRelate> items);
        void error(String error);
    }

    /**
     * Any exception ends the loop and returns the rows parsed so far. A bad object at index 3
     * therefore yields a three-row list with no error reported.
     */
    private static  List<CustomerRelate> setProperty(JSONArray jsonArray)
    {
        List<CustomerRelate> items = new LinkedList<>();

        try
        {
            CustomerRelate item;
            JSONObject jsonObject;
            for(int i=0; i<=jsonArray.length()-1; i++)
            {
                jsonObject = jsonArray.getJSONObject(i);
                item = new CustomerRelate();
                item.mode=Mode.getValue(jsonObject.getInt("mode"));
                item.name=jsonObject.getString("name");
                item.number=jsonObject.getInt("number");
                items.add(item);
            }
        }
        catch (Exception e)
        {
            // ignored
        }

        return items ;
    }

    public enum Mode
    {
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

        final int value;

        private Mode(final int id)
        {
            this.value = id;
        }

        /**
         * Filled by the static block below, which runs after all constants exist. A lookup of 0 or
         * 14 returns null.
         */
        private static final Map<Integer, Mode> _map = new HashMap<>();

        static
        {
            for (Mode em : Mode.values())
                _map.put(em.value, em);
        }

        public static Mode getValue(int id)
        {
            return _map.get(id);
        }

        public int getValue()
        {
            return value;
        }
    }


    /**
     * Every current constant has its own case, and factor and sales share the money icon. A null
     * mode throws NullPointerException from the switch, so callers check for null first.
     */
    public static IIcon getIcon(Mode mode)
    {
        switch (mode)
        {
            case email:
                return GoogleMaterial.Icon.gmd_email;
            case sms:
                return GoogleMaterial.Icon.gmd_sms;
            case form:
                return CommunityMaterial.Icon.cmd_clipboard_text;
            case event:
                return CommunityMaterial.Icon.cmd_calendar_check;
            case reminder:
                return  CommunityMaterial.Icon.cmd_alarm;
            case attachment:
                return GoogleMaterial.Icon.gmd_attach_file;
            case factor:
            case sales:
                return GoogleMaterial.Icon.gmd_attach_money;
            case report:
                return CommunityMaterial.Icon.cmd_chart_bar;
            case template:
                return GoogleMaterial.Icon.gmd_layers;
            case support:
                return GoogleMaterial.Icon.gmd_headset_mic;
            case fax:
                return CommunityMaterial.Icon2.cmd_fax;
            case workflow:
                return CommunityMaterial.Icon3.cmd_sitemap;
            default:
                return GoogleMaterial.Icon.gmd_label;
        }
    }

}
