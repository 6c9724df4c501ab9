/*
 * Holds one activity area row: code, name, parent code and a child flag. select posts the
 * RVCRM_11_01 action and hands the parsed rows, plus an access flag, to the caller's callback. The
 * two setProperty overloads map a JSON array or object into these records.
 */
package com.zenrobex.crm.Module.ActivityArea;

import android.app.Activity;

import com.zenrobex.crm.Service.WebService;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityArea implements Serializable {
    public String code;
    public String name;
    public String parent;
    public boolean hasChild;



    ////////////////////////////////////////
    ////////////////Server////////////////
    ////////////////////////////////////////
    public static WebService select(Activity mActivity, selectFromServerCallback callback){
        // Transport errors from WebService go straight to the caller's error(), just as JSON parse
        // errors do.
        return WebService.newInstance(mActivity).setAction("RVCRM_11_01")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        try {
                            // Data holds two entries: index 0 is the rows, index 1 the access
                            // flag. A missing or wrong-typed entry sends the JSON error message to
                            // error().
                            JSONArray jArrayData=result.getJSONArray("Data");
                            List<ActivityArea> dataSet=setProperty(jArrayData.getJSONArray(0));
                            boolean hasAccess = jArrayData.getBoolean(1);

                            callback.success(dataSet, hasAccess);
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

    ////////////////////////////////////////
    ////////////////Function////////////////
    ////////////////////////////////////////
    public static List<ActivityArea> setProperty(JSONArray jArrayData){
        List<ActivityArea> dataSet=new LinkedList<>();

        try{
            // If an element cannot be read as an object, the loop stops and only the items already
            // added are returned.
            for(int i=0; i<=jArrayData.length()-1; i++){
                ActivityArea dataSetItem=setProperty(jArrayData.getJSONObject(i));
                dataSet.add(dataSetItem);
            }
        }catch (Exception e){
        }

        return dataSet;
    }

    public static ActivityArea setProperty(JSONObject jObjData){
        ActivityArea dataSetItem=new ActivityArea();

        try{
            // Fields are read in order, and a missing key stops reading there; for example, a
            // missing "parent" leaves parent null and hasChild false.
            dataSetItem.code=jObjData.getString("code");
            dataSetItem.name=jObjData.getString("name");
            dataSetItem.parent=jObjData.getString("parent");
            dataSetItem.hasChild=jObjData.getBoolean("hasChild");
        }catch (Exception e){
        }

        return dataSetItem;
    }

    /**
     * Exactly one of these methods is called for each select request.
     */
    public interface selectFromServerCallback {
        void success(List<ActivityArea> dataSet, boolean hasAccess);
        void error(String message);
    }
}
