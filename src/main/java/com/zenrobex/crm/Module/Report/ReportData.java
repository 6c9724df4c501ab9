/*
 * Fetches the data of one chart report from the server and turns it into a ReportData. select
 * sends the report id and the filter conditions, serialized by Gson into one JSON string, and on
 * success parses the "Data" object with setProperty. It then stamps the result with the report id
 * and the device's current short date and time. A reply without "Data" or with an unreadable
 * object reaches the caller through the callback's error method.
 */
package com.zenrobex.crm.Module.Report;

import android.app.Activity;

import com.google.gson.Gson;
import com.zenrobex.crm.Service.DateTimeUtility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportData {

    public String reportId;
    public String title;
    public String xValueStr;
    public String yValueStr;

    /**
     * Filled from the reply's "xValues" and "yValues" arrays in their order; an entry of yValues
     * that cannot be read as an int makes setProperty fail as a whole.
     */
    public ArrayList<String> xValues = new ArrayList<>();
    public ArrayList<Integer> yValues = new ArrayList<>();

    public ReportType chartType;
    /**
     * Stay empty unless select stamps them or the local table supplies them.
     */
    public String lastUpdateDate = "";
    public String lastUpdateTime = "";

    public interface selectFromServerCallback {
        void success(ReportData data);
        void error(String errorMessage);
    }

    public static WebService select(Activity activity, String reportId, ArrayList<ReportFilterCondition> parameters, selectFromServerCallback callback) {

        String parametersJson = new Gson().toJson(parameters);

        return WebService.newInstance(activity).setAction("RVCRM_07_03")
                .setParam("reportId", reportId)
                .setParam("parameters", parametersJson)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            //Set date and time
                            DateTimeUtility.DateTimeObj currentDate = DateTimeUtility.getDateTime(activity);
                            //Set property
                            ReportData result = setProperty(response.getJSONObject("Data"));
                            // A "Data" object with any field missing comes back as null and is
                            // reported as an error, so the caller never receives a half-filled
                            // object.
                            if (result == null) {
                                callback.error("Invalid report data");
                                return;
                            }
                            // The reply does not carry the report id; it is copied from the
                            // request so the result carries the id it was asked for.
                            result.reportId = reportId;
                            result.lastUpdateDate = currentDate.getShortDate();
                            result.lastUpdateTime = currentDate.getShortTime();
                            //Callback
                            callback.success(result);
                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }
                    @Override
                    public void error(String errorMessage) {
                        callback.error(errorMessage);
                    }
                })
                .post();

    }

    /**
     * Never throws. A missing or mistyped key gives null instead of a partial item. Nothing checks
     * that both lists have equal length.
     */
    public static ReportData setProperty(JSONObject jObj) {
        ReportData model = new ReportData();
        try {
            model.xValueStr = jObj.getString("xValueStr");
            model.yValueStr = jObj.getString("yValueStr");
            model.title = jObj.getString("title");
            // The chart type string is mapped to a ReportType here; the same mapping is used when
            // reading the cached copy back.
            model.chartType = ReportType.getValue(jObj.getString("chartType"));

            //Set yValues
            JSONArray jsonYValues = jObj.getJSONArray("yValues");
            for(int i = 0; i <= jsonYValues.length() - 1; i++){
                model.yValues.add(jsonYValues.getInt(i));
            }

            //Set xValues
            JSONArray jsonXValues = jObj.getJSONArray("xValues");
            for(int i = 0; i <= jsonXValues.length() - 1; i++){
                model.xValues.add(jsonXValues.getString(i));
            }

        } catch (Exception ignore) {
            return null;
        }
        return model;
    }
}
