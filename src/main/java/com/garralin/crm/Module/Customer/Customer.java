/*
 * Holds one customer row (id, name, detail, picture path, company flag) and wraps the server calls
 * that list, delete and change customers. Each call builds a WebService request through chained
 * setters, posts it, and returns that WebService to the caller. List responses go through
 * setProperty, which turns the "Data" array into Customer objects, while the "Message" string is
 * parsed as the count handed to selectListener. setPicture loads a customer's picture into an
 * ImageView, resolving relative paths against the current user's server URL and falling back to a
 * company or person drawable.
 */
package com.garralin.crm.Module.Customer;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.R;
import com.garralin.crm.Service.WebService;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable so a whole customer can travel in an Intent extra; CustomerActivity reads one back
 * with getSerializableExtra after a search.
 */
public class Customer implements Serializable
{
    public int id;
    public String name;
    public String detail;
    public String picture;
    /**
     * Boxed, so it stays null until set; setPicture unboxes it to choose the placeholder.
     */
    public Boolean isCompany;
    public Customer(){}
    public Customer(int id,String name,String detail,String picutre,Boolean isCompany)
    {

        this.id = id;
        this.name = name;
        this.detail = detail;
        this.picture = picutre;
        this.isCompany = isCompany;
    }
    //region webservice method

    public static WebService select(Activity activity,ArrayList<CustomerSearchFilterField> inputFilter,int page,int pageSize,int mode,int extraField,String searchKey,final selectListener callback)
    {
        // Flattens the filter fields into request parameters keyed by
        // CustomerSearchFilterField.getKey. List-type fields (activity, lead sources, group) send
        // their chosen entries joined by commas, and every other field sends its valueCode.
        Map<String, Object> filters = new HashMap<>();
        for(CustomerSearchFilterField i : inputFilter)
        {
            if(i.mode == CustomerSearchFilterField.fieldMode.activity || i.mode == CustomerSearchFilterField.fieldMode.leadSources || i.mode==CustomerSearchFilterField.fieldMode.group)
            {
                // An empty selection list adds no key at all, so that field does not filter the
                // request.
                if(i.list.size() > 0)
                {
                    List<String> z = new LinkedList<>();
                    for(String[] j : i.list)
                    {
                        // A lead source entry with exactly three elements is sent as first#third,
                        // other entries as their first element; entries {"5","a","2"} and {"7"}
                        // give "5#2,7".
                        if(i.mode == CustomerSearchFilterField.fieldMode.leadSources)
                        {
                            if(j.length==3)
                                z.add(j[0] + "#" + j[2]);
                            else
                                z.add(j[0]);
                        }
                        else
                            z.add(j[0]);
                    }

                    filters.put(CustomerSearchFilterField.getKey(i), TextUtils.join(",", z));
                }
            }
            else
            {
                // An empty valueCode is skipped, so an unset field adds no parameter.
                if (!i.valueCode.equals(""))
                    filters.put(CustomerSearchFilterField.getKey(i), i.valueCode);
            }
        }

        return WebService.newInstance(activity)
                .setAction("RVCRM_06_02")
                .setParams(filters)
                .setParam("page", page)
                .setParam("pageSize", pageSize)
                .setParam("mode",mode)
                .setParam("extraField",extraField)
                .setParam("searchKey",searchKey)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        try {
                            // Rows come in "Data" and the count as text in "Message", which
                            // Integer.valueOf parses ("42" gives 42); a missing key sends the
                            // JSONException message to callback.error.
                            JSONArray datas = result.getJSONArray("Data");
                            String message = result.getString("Message");

                            List<Customer> customers = setProperty(datas);
                            callback.success(customers, Integer.valueOf(message));
                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                }).post();
    }

    /**
     * Same response handling as select, but with no filters or search key, and mode is sent as a
     * string.
     */
    public static WebService selectMini(Activity activity,int page,int pageSize,String mode,final selectListener callback)
    {
        return WebService.newInstance(activity)
                .setAction("RVCRM_06_05")
                .setParam("page", page)
                .setParam("pageSize", pageSize)
                .setParam("mode", mode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        try {
                            JSONArray datas = result.getJSONArray("Data");
                            String message = result.getString("Message");

                            List<Customer> customers = setProperty(datas);
                            callback.success(customers, Integer.valueOf(message));
                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                }).post();
    }

    /**
     * The caller's callback receives the raw JSON response; deleteAll carries the
     * canDeleteAllThings flag.
     */
    public static WebService delete(Activity activity, int custCode, boolean canDeleteAllThings, WebService.Callback callback)
    {
        return  WebService.newInstance(activity)
                .setAction("RVCRM_06_13")
                .setParam("custCode",custCode)
                .setParam("deleteAll",canDeleteAllThings)
                .setCallback(callback).post();
    }

    /**
     * Sends the file at path as image/jpeg through postFile instead of post; on success the "Data"
     * string is passed on, and a parse failure reports the fixed text "serialize error".
     */
    public static WebService uploadPicture(Activity activity,int custCode,String path,final uploadListener callback)
    {
        return WebService.newInstance(activity)
                .setAction("RVCRM_06_07")
                .setParam("custCode", custCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        try {
                            callback.success(result.getString("Data"));
                        } catch (JSONException e) {
                            callback.error("serialize error");
                        }
                    }

                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .postFile(path,"image/jpeg");
    }

    public static WebService deletePicture(Activity activity,int custCode,WebService.Callback callback)
    {
        return WebService.newInstance(activity)
                .setAction("RVCRM_06_08")
                .setParam("custCode",custCode)
                .setCallback(callback)
                .post();
    }

    //endregion

    //region setProperty

    private static List<Customer> setProperty(JSONArray items)
    {
        List<Customer> list = new LinkedList<>();

        // Elements are converted in order; if one cannot be read as a JSONObject the loop stops
        // and the customers read so far are returned, so an empty array gives an empty list.
        try
        {
            for (int i=0;i<=items.length()-1;i++)
            {
                JSONObject item = items.getJSONObject(i);
                list.add(setProperty(item));
            }
        }
        catch (Exception ex){}
        return list;
    }

    private static Customer setProperty(JSONObject item)
    {
        Customer customer = new Customer();

        // Fields are read in order with the strict getters; the first missing or mistyped key ends
        // the copy, leaving it and the later fields at their defaults (0 or null), and the partial
        // customer is still returned.
        try {
            customer.id = item.getInt("id");
            customer.name = item.getString("name");
            customer.detail = item.getString("detail");
            customer.picture = item.getString("picture");
            customer.isCompany = item.getBoolean("isCompany");
        }
        catch (Exception ex){}

        return customer;
    }

    public static void setPicture(Context context,ImageView imageView,Customer customer)
    {
        String website = UserCurrent.getInstance().serverURL;
        // Relative paths are made absolute: a picture of "../img/a.jpg" becomes serverURL followed
        // by "img/a.jpg".
        String path = customer.picture.replace("../",website);

        int placeHolderId;

        // The fallback drawable depends on the company flag and is used for the placeholder, the
        // error image and the empty-path case.
        if(customer.isCompany)
            placeHolderId = R.drawable.nocompany;
        else
            placeHolderId = R.drawable.nocust;

        // An empty path skips Picasso and sets the fallback drawable directly.
        if(! path.equals(""))
        {
            // Picasso shows the fallback while loading and on failure, then crops the image to 200
            // by 200 without a fade.
            Picasso.with(context).load(path)
                    .error(placeHolderId)
                    .placeholder(placeHolderId)
                    .centerCrop().resize(200, 200)
                    .noFade()
                    .into(imageView);
        }
        else
            imageView.setImageResource(placeHolderId);
    }

    //endregion

    //region callback
    public interface uploadListener
    {
        void success(String message);
        void error(String message);
    }

    public interface selectListener
    {
        /**
         * count is the "Message" value parsed as an int, reported separately from the list.
         */
        void success(List<Customer> customers, int count);
        void error(String message);
    }
    //endregion
}
