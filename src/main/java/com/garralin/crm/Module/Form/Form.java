/*
 * Fetches the list of forms from the server and turns the JSON reply into FormListModel objects.
 * select posts the request and passes the result to the caller's selectFromServerCallback.
 * setProperty does the parsing and reports any failure by returning null, which select turns into
 * an error.
 */
package com.garralin.crm.Module.Form;

import android.app.Activity;
import android.graphics.Color;

import com.garralin.crm.Module.Form.Models.FormAccessModel;
import com.garralin.crm.Module.Form.Models.FormListModel;
import com.garralin.crm.Service.WebService;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Form {
    public interface selectFromServerCallback {
        void success(List<FormListModel> data);

        void error(String error);
    }

    /**
     * Returns the request so the caller can cancel it. A response without a "Data" array, or with
     * a malformed entry, reaches callback.error with the JSON exception message.
     */
    public static WebService select(Activity activity, final selectFromServerCallback callback) {
        return WebService.newInstance(activity).setAction("RVCRM_05_01")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        try {
                            // A missing "Data" array throws here. setProperty swallows its own
                            // failures and returns null, so null is rethrown to reach the same
                            // error path.
                            List<FormListModel> listData = setProperty(result.getJSONArray("Data"));
                            if (listData == null)
                                throw new JSONException("Invalid form data");
                            callback.success(listData);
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
     * All or nothing: one bad entry makes the whole result null. An empty array gives an empty
     * list, not null. The bound i <= length - 1 is the same as i < length.
     */
    private static List<FormListModel> setProperty(JSONArray result) {
        List<FormListModel> listFormList = new LinkedList<>();
        try {
            for (int i = 0; i <= result.length() - 1; i++) {
                JSONObject temp = result.getJSONObject(i);
                FormListModel form = new FormListModel();
                form.id = temp.getInt("id");
                form.title = temp.getString("title");
                form.isPublic = temp.getBoolean("isPublic");
                // The colour arrives without a '#', e.g. "ff8800" becomes "#ff8800". A value
                // parseColor rejects throws, and the catch-all below turns that into null.
                form.color = Color.parseColor("#" + temp.getString("color"));
                form.formValueCount = temp.getInt("formValueCount");
                form.access = FormAccessModel.setProperty((temp.getJSONObject("access")));
                listFormList.add(form);
            }
        } catch (Exception e) {
            return null;
        }
        return listFormList;
    }
}
