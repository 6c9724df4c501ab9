/*
 * Models a group record (code, name, parent code, child flag) and loads the full group list from
 * the server. select posts the action RVCRM_10_01 through WebService. On success the response's
 * Data array is read as a pair of a group array and an access flag. The array is turned into Group
 * objects by setProperty, and both values go to the caller's callback. A JSON failure in that step
 * is passed to the callback's error method.
 */
package com.garralin.crm.Module.Group;

import android.app.Activity;

import com.garralin.crm.Service.WebService;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Serializable {
    public String code;
    public String name;
    public String parent;
    public boolean hasChild;

    public interface selectFromServerCallback{
        void success(List<Group> customerGroups,boolean isAccess);
        void error(String error);
    }
    public static WebService select(final Activity activity,final selectFromServerCallback callback){
        return WebService.newInstance(activity)
                .setAction("RVCRM_10_01")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject root) {
                        try {
                            // Data is positional: index 0 holds the array of group objects and
                            // index 1 holds the access boolean, so a reordered response fails here
                            // or below.
                            final JSONArray dataRoot=root.getJSONArray("Data");
                            final List<Group> customerGroups= setProperty(dataRoot.getJSONArray(0));
                            final boolean isAccess=dataRoot.getBoolean(1);
                            callback.success(customerGroups,isAccess);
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
     * Converts each element of the array in order. An element that is not an object stops the loop
     * and the exception is swallowed, so the caller gets the groups read so far rather than an
     * error. An empty array gives an empty list.
     */
    public static List<Group> setProperty(JSONArray dataRoot) {
        List<Group> customerGroups=new LinkedList<Group>();
        try {

            for (int i = 0; i <= dataRoot.length() - 1; i++) {
                JSONObject customerGroupJSONObject = dataRoot.getJSONObject(i);
                Group customerGroup = setProperty(customerGroupJSONObject);
                customerGroups.add(customerGroup);
            }
        } catch (Exception e) {
        }
        return customerGroups;
    }

    /**
     * Reads code, name, parent and hasChild in that order. A missing or mistyped key stops the
     * reads there, and the partly filled Group is still returned. For example, a missing parent
     * leaves parent null and hasChild false.
     */
    public static Group setProperty(JSONObject customerGroupJSONObject){
        Group customerGroup = new Group();
        try {
            customerGroup.code = customerGroupJSONObject.getString("code");
            customerGroup.name = customerGroupJSONObject.getString("name");
            customerGroup.parent = customerGroupJSONObject.getString("parent");
            customerGroup.hasChild=customerGroupJSONObject.getBoolean("hasChild");
        } catch (Exception e) {
        }
        return customerGroup;
    }
}
