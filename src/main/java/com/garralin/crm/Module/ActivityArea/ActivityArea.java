/*
 * Model of an activity area, a node holding its own code, name, parent code and a has-children
 * flag, plus a server request that fetches a page of areas. select posts a fixed action and
 * expects a Data array whose first element holds the area objects and whose second is a next-page
 * flag. The objects go through the array setProperty, which calls the object setProperty for each
 * one. JSON structure errors in the response are passed to callback.error with the exception
 * message.
 */
package com.garralin.crm.Module.ActivityArea;

import android.app.Activity;

import com.garralin.crm.Service.WebService;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Serializable, so any field added here must also be serializable.
 */
public class ActivityArea implements Serializable {

    public String   code;
    public String   name;
    public String   parent;
    public boolean  hasChild;


    /**
     * Returns the WebService so the caller can hold it and cancel the request.
     */
    public static WebService select(Activity activity, final selectFromServerCallback callback){
        return WebService.newInstance(activity)
                .setAction("RVCRM_11_01")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            // Get data array
                            JSONArray jsonArray = response.getJSONArray("Data");

                            // Declare Variables
                            List<ActivityArea> Areas   = ActivityArea.setProperty(jsonArray.getJSONArray(0));
                            // A missing Data key or a missing or non-boolean second element throws
                            // JSONException and is reported through callback.error instead of
                            // success.
                            boolean                    NextPage   = jsonArray.getBoolean(1);

                            callback.success(Areas, NextPage);
                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String MessageError) {
                        callback.error(MessageError);
                    }
                })
                .post();
    }

    /**
     * Any exception stops the loop and returns the areas parsed so far; if the third element is
     * not an object, only the first two are returned. An empty array gives an empty list.
     */
    public static List<ActivityArea> setProperty(JSONArray mJSONArray){
        List<ActivityArea> Activitys = new LinkedList<>();

        try {
            for(int i = 0; i<=mJSONArray.length()-1; i++){
                JSONObject object = mJSONArray.getJSONObject(i);
                Activitys.add(setProperty(object));
            }
        }catch (Exception e){
        }
        return Activitys;
    }

    /**
     * Fields are read in order and the first missing or mistyped key skips the rest, so a partly
     * filled object is returned; a missing parent leaves parent null and hasChild false.
     */
    public static ActivityArea setProperty(JSONObject mJSONObject){
        ActivityArea Activity = new ActivityArea();

        try {
            Activity.code      = mJSONObject.getString("code");
            Activity.name      = mJSONObject.getString("name");
            Activity.parent    = mJSONObject.getString("parent");
            Activity.hasChild  = mJSONObject.getBoolean("hasChild");


        }catch (Exception e){
        }
        return Activity;
    }


    //region ====================== EVENTS ===============================
    public interface selectFromServerCallback {
        /**
         * NextPage is the second element of the response's Data array, passed through unchanged.
         */
        void success(List<ActivityArea> mActivityAreas, boolean NextPage);
        void error(String MessageError);
    }
    //endregion
}
