/*
 * Holds one customer record and the static calls that list customers, delete one, and upload or
 * delete a customer's picture through WebService actions. select and selectMini both parse the
 * response's "Data" array through setProperty into Customer objects, read the total count from the
 * "Message" field, and hand both to a selectListener. delete and deletePicture pass the caller's
 * WebService.Callback through unchanged. uploadPicture reports the returned "Data" string through
 * uploadListener. setPicture turns the stored picture path into a full address using the current
 * user's server URL and loads it into an ImageView, falling back to a drawable chosen by the
 * company flag.
 */
package com.zenrobex.crm.Module.Customer;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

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
 * Serializable so a Customer can travel as an Intent extra, as CustomerActivity does when reading
 * the search screen's result with getSerializableExtra.
 */
public class Customer implements Serializable {

    public int id;
    public String name;
    public String detail;
    public String picture;
    /**
     * Boxed Boolean, but setPicture unboxes it in a ternary, so it must be set before that call.
     */
    public Boolean isCompany;

    // Constructor
    public Customer(){}

    public Customer(int id,String name,String detail,String picture,Boolean isCompany){
        this.id = id;
        this.name = name;
        this.detail = detail;
        this.picture = picture;
        this.isCompany = isCompany;
    }

    // WebService
    public static WebService select(Activity activity,
                                    ArrayList<CustomerSearchFilterField> filter,
                                    int page,
                                    int pageSize,
                                    int mode,
                                    int extraField,
                                    String searchKey,
                                    selectListener callback){


        // Filter fields become request params. List-type modes (activity, leadSources, group) send
        // their selected ids joined by commas, and every other mode sends valueCode. For example,
        // leadSources entries {"3","a","7"} and {"5","b"} give "3#7,5".
        Map<String, Object> params = new HashMap<>();
        for (CustomerSearchFilterField item : filter) {
            if(item.mode == CustomerSearchFilterField.fieldMode.activity || item.mode == CustomerSearchFilterField.fieldMode.leadSources || item.mode == CustomerSearchFilterField.fieldMode.group) {
                // A list filter with nothing selected adds no key at all, so the server gets no
                // constraint for that field.
                if(!item.list.isEmpty()) {

                    List<String> ids = new LinkedList<>();
                    for (String[] search : item.list) {
                        // Only leadSources entries with exactly three parts join the first and
                        // third parts with "#". Any other entry sends just its first part.
                        if(item.mode == CustomerSearchFilterField.fieldMode.leadSources && search.length == 3){
                            ids.add(search[0] + "#" + search[2]);
                        }
                        else {
                            ids.add(search[0]);
                        }
                    }

                    params.put(CustomerSearchFilterField.getKey(item), TextUtils.join(",", ids));
                }
            }
            else {
                // An empty valueCode leaves the key out instead of sending an empty value.
                if(!item.valueCode.isEmpty()) {
                    params.put(CustomerSearchFilterField.getKey(item), item.valueCode);
                }
            }
        }


        return WebService.newInstance(activity)
                .setAction("RVCRM_06_02")
                .setParams(params)
                .setParam("page", page)
                .setParam("pageSize", pageSize)
                .setParam("mode", mode)
                .setParam("extraField", extraField)
                .setParam("searchKey", searchKey)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {

                        try {
                            JSONArray dataArr = response.getJSONArray("Data");
                            // The total number of matching records arrives as text in "Message"
                            // and is parsed to an int for paging.
                            String total = response.getString("Message");

                            List<Customer> list = setProperty(dataArr);
                            callback.success(list, Integer.parseInt(total));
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
    /**
     * Lighter listing request: it sends only paging and a string mode, and handles the response
     * the same way as select.
     */
    public static WebService selectMini(Activity activity, int page, int pageSize, String mode, selectListener callback){
        return WebService.newInstance(activity)
                .setAction("RVCRM_06_05")
                .setParam("page", page)
                .setParam("pageSize", pageSize)
                .setParam("mode", mode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {

                        try {
                            JSONArray dataArr = response.getJSONArray("Data");
                            String total = response.getString("Message");

                            List<Customer> list = setProperty(dataArr);
                            callback.success(list, Integer.parseInt(total));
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
    /**
     * deleteAll is forwarded as given, and the caller's callback gets the raw response.
     */
    public static WebService delete(Activity activity, int custCode, boolean deleteAll, WebService.Callback callback){
        return WebService.newInstance(activity)
                .setAction("RVCRM_06_13")
                .setParam("custCode", custCode)
                .setParam("deleteAll", deleteAll)
                .setCallback(callback).post();
    }

    /**
     * Posts the file at uriPath as image/jpeg under custCode. On success the "Data" string is
     * passed on as the new picture path, and a parse failure is reported with the fixed message
     * "serialize error".
     */
    public static WebService uploadPicture(Activity activity, int custCode, String uriPath, uploadListener callback){
        return WebService.newInstance(activity)
                .setAction("RVCRM_06_07")
                .setParam("custCode", custCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {

                        try {
                            callback.success(response.getString("Data"));
                        } catch (JSONException e) {
                            callback.error("serialize error");
                        }

                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .postFile(uriPath, "image/jpeg");

    }
    public static WebService deletePicture(Activity activity, int custCode, WebService.Callback callback){
        return WebService.newInstance(activity)
                .setAction("RVCRM_06_08")
                .setParam("custCode", custCode)
                .setCallback(callback)
                .post();
    }

    /**
     * The loop bound i <= length - 1 covers every index. The per-object overload catches its own
     * errors, so only a non-object element reaches the catch here. That stops the loop and returns
     * the customers parsed up to that point.
     */
    private static List<Customer> setProperty(JSONArray jArray){
        List<Customer> lst = new LinkedList<>();
        try {
            for (int i = 0; i <= jArray.length() - 1; i++) {
                JSONObject obj = jArray.getJSONObject(i);
                lst.add(setProperty(obj));
            }
        }
        catch (Exception ex) {}
        return lst;
    }
    /**
     * Fields are read in order. The first missing or mistyped key abandons the rest, which stay at
     * their defaults. For example, a missing "detail" leaves detail, picture and isCompany null,
     * while id and name are filled.
     */
    private static Customer setProperty(JSONObject obj){
        Customer item = new Customer();
        try {
            item.id = obj.getInt("id");
            item.name = obj.getString("name");
            item.detail = obj.getString("detail");
            item.picture = obj.getString("picture");
            item.isCompany = obj.getBoolean("isCompany");
        }
        catch (Exception ex) {}
        return item;
    }
    public static void setPicture(Context context, ImageView imageView, Customer customer){
        String bastsServerURL = UserCurrent.getInstance().serverURL;
        // Every "../" in the stored path is replaced by the server URL. With server URL S,
        // "../img/a.jpg" becomes S followed by "img/a.jpg".
        String picture = customer.picture.replace("../" , bastsServerURL);
        // The same fallback drawable is used as the loading placeholder, as the load-error image,
        // and for an empty path.
        int imageResource = customer.isCompany ? R.drawable.nocompany : R.drawable.nocust;

        // An empty path skips the image loader entirely and draws the fallback drawable through
        // Utility.getCircularBitmap.
        if(!picture.isEmpty()){
            // The image is center-cropped to 200 by 200 pixels before Utility.CircleTransform
            // runs, and noFade shows it without the fade-in.
            Utility.getImageLoader(context)
                    .load(picture)
                    .error(imageResource)
                    .placeholder(imageResource)
                    .centerCrop()
                    .resize(200, 200)
                    .noFade()
                    .transform(new Utility.CircleTransform())
                    .into(imageView);
        }
        else {
            imageView.setImageBitmap(Utility.getCircularBitmap(context, imageResource));
        }

    }

    // Interface
    public interface selectListener {
        /**
         * total is the count parsed from "Message", not the size of list, so callers can page
         * through it.
         */
        void success(List<Customer> list, int total);
        void error(String message);
    }
    public interface uploadListener {
        /**
         * path is the response's "Data" string after a successful upload.
         */
        void success(String path);
        void error(String message);
    }

}
