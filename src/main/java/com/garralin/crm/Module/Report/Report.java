/*
 * Fetches the report tree from the server and turns its JSON rows into Report entries, each
 * holding a code, a parent code, a name, folder and filter flags and a child count. select posts
 * the "RVCRM_07_01" action and hands the "Data" array to the array form of setProperty, which
 * delegates each element to the object form. Results and failures both reach the caller through
 * selectFromServerCallback.
 */
package com.garralin.crm.Module.Report;

import android.app.Activity;

import com.garralin.crm.Service.WebService;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess", "unused"})
public class Report implements Serializable {

    public String code;
    public String parent;
    public String name;
    public boolean isFolder;
    public boolean isFilter;
    public int childCount;

    // ***************************************************************************** Get From Server

    public interface selectFromServerCallback {
        void success(List<Report> items);

        void error(String error);
    }

    // Returns the WebService produced by post(), so the caller keeps a handle on the request.
    public static WebService select(final Activity mActivity, final selectFromServerCallback callback) {
        WebService mWebService = WebService.newInstance(mActivity);
        return mWebService.setAction("RVCRM_07_01").setCallback(new WebService.Callback() {
            @Override
            public void success(JSONObject result) {
                try {
                    // Only a missing or non-array "Data" reaches the error callback here, because
                    // both setProperty forms swallow their own parse errors.
                    List<Report> items = setProperty(result.getJSONArray("Data"));
                    callback.success(items);
                } catch (JSONException e) {
                    callback.error(e.getMessage());
                }
            }

            @Override
            public void error(String error) {
                callback.error(error);
            }
        }).post();
    }

    // ***************************************************************************** Set Property

    static public List<Report> setProperty(JSONArray result) {
        List<Report> items = new LinkedList<>();
        try {
            // The loop stops at the first element that is not an object, and the entries parsed
            // before it are still returned, with no error reported.
            for (int i = 0; i <= result.length() - 1; i++) {
                Report item = setProperty(result.getJSONObject(i));
                items.add(item);
            }
        } catch (Exception ignored) {

        }

        return items;
    }

    static public Report setProperty(JSONObject result) {
        Report item = new Report();

        // Fields are read in order, and the first missing key ends the reads. For example, a
        // missing "name" leaves name null, isFolder and isFilter false and childCount 0. The
        // half-filled item is still returned.
        try {
            item.code = result.getString("code");
            item.parent = result.getString("parent");
            item.name = result.getString("name");
            item.isFolder = result.getBoolean("isFolder");
            item.isFilter = result.getBoolean("isFilter");
            item.childCount = result.getInt("childCount");
        } catch (Exception ignored) {

        }

        return item;
    }

}
