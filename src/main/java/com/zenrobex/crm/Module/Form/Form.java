/*
 * Fetches the list of forms from the server and turns the Data array of the reply into
 * FormListModel objects. select starts the request and returns its WebService so the caller can
 * cancel it. Parse failures and server errors both end in the caller's error callback, and only a
 * fully parsed list reaches success.
 */
package com.zenrobex.crm.Module.Form;

import android.app.Activity;
import android.graphics.Color;

import com.zenrobex.crm.Module.Form.Models.FormAccessModel;
import com.zenrobex.crm.Module.Form.Models.FormListModel;
import com.zenrobex.crm.Service.WebService;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Form {

    public static WebService select(Activity mActivity, selectFromServerCallback callback) {
        WebService mWebService = WebService.newInstance(mActivity)
                .setAction("RVCRM_05_01")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject parent) {
                        List<FormListModel> items;
                        try {
                            // A missing or non-array Data key throws here and goes to
                            // callback.error with the exception's message.
                            JSONArray jsonArray = parent.getJSONArray("Data");
                            items = setProperty(jsonArray);

                        } catch (Exception e) {
                            callback.error(e.getMessage());
                            return;
                        }
                        // Called outside the try, so an exception thrown by the caller's own
                        // success handler is not passed back to it as a parse error.
                        callback.success(items);
                    }

                    @Override
                    public void error(String result) {
                        callback.error(result);
                    }
                }).post();

        return mWebService;
    }

    /**
     * Builds one model per array entry, in order, and an empty array gives an empty list. Any
     * exception, such as a missing key or a bad color, ends the loop and is rethrown as a
     * RuntimeException carrying the original message.
     */
    private static List<FormListModel> setProperty(JSONArray jsonArray) {
        List<FormListModel> items = new LinkedList<>();
        try {
            // Runs from 0 to length - 1 inclusive, the same as i < length.
            for (int i = 0; i <= jsonArray.length() - 1; i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                FormListModel item = new FormListModel();

                item.id = object.getInt("id");
                item.title = object.getString("title");
                item.isPublic = object.getBoolean("isPublic");
                // The server value has no leading hash, so "FF5722" becomes "#FF5722" before it is
                // parsed into an ARGB int.
                item.color = Color.parseColor("#" + object.getString("color"));
                item.formValueCount = object.getInt("formValueCount");
                // The access object is required; if the key is missing the whole list fails, not
                // just this entry.
                item.access = FormAccessModel.setProperty(object.getJSONObject("access"));

                items.add(item);
            }
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        return items;
    }

    public interface selectFromServerCallback {
        void success(List<FormListModel> items);

        void error(String message);
    }

}
