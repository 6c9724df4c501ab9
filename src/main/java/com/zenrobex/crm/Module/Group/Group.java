/*
 * Holds one customer group and builds groups from the server's JSON. select posts its action
 * through WebService and, on success, reads the Data array: element 0 is the array of group
 * objects and element 1 is the access flag. Both go to the caller's selectFromServerCallback, and
 * a JSON error goes to its error method instead. The array form of setProperty calls the object
 * form for each element.
 */
package com.zenrobex.crm.Module.Group;

import android.app.Activity;

import com.zenrobex.crm.Service.WebService;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Serializable {
    public String name;
    public String code;
    public String parent;
    public boolean hasChild;

    /**
     * Returns the WebService so the caller can keep it and cancel the request later.
     */
    public static WebService select(final Activity activity, final selectFromServerCallback callback) {
        return WebService.newInstance(activity)
                .setAction("RVCRM_10_01")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            JSONArray _array = response.getJSONArray("Data");
                            List<Group> result = setProperty(_array.getJSONArray(0));
                            boolean hasAccess = _array.getBoolean(1);
                            callback.success(result, hasAccess);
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

    public static List<Group> setProperty(JSONArray _array) {
        List<Group> result = new LinkedList<>();
        try {
            // If an element is not an object, the loop stops and the groups parsed so far are
            // returned. An empty array gives an empty list.
            for (int i = 0; i <= _array.length() - 1; i++) {
                JSONObject _object = _array.getJSONObject(i);
                result.add(setProperty(_object));
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    public static Group setProperty(JSONObject _object) {
        Group result = new Group();
        // Fields are read in this order. A missing key stops the reading at that field and leaves
        // the later fields at their defaults (null, false), but the group is still returned.
        try {
            result.code = _object.getString("code");
            result.name = _object.getString("name");
            result.parent = _object.getString("parent");
            result.hasChild = _object.getBoolean("hasChild");
        } catch (Exception ignored) {
        }
        return result;
    }

    public interface selectFromServerCallback {
        void success(List<Group> data, boolean hasAccess);

        void error(String message);
    }


}
