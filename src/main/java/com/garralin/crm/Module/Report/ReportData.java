/*
 * Loads one report's chart data from the server for a set of filter conditions and parses it into
 * a ReportData. select turns the conditions into JSON with Gson and posts them with the report id
 * under the "RVCRM_07_03" action. On success it parses "Data" with setProperty, then stamps the
 * requested id and the current short date and time as the last update. Parsing succeeds in full or
 * not at all: setProperty returns null on any failure, and select passes that on as an error.
 */
package com.garralin.crm.Module.Report;

import android.app.Activity;

import com.garralin.crm.Service.DateTimeUtility;
import com.garralin.crm.Service.WebService;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess", "unused"})
public class ReportData {

    // Filled with the device's date and time when the response arrives, not by the server.
    public String lastUpdateDate = "";
    public String lastUpdateTime = "";
    public ArrayList<String> xValues = new ArrayList<>();
    public ArrayList<Integer> yValues = new ArrayList<>();
    public ReportType chartType;
    public String reportId;
    public String xValueStr;
    public String yValueStr;
    public String title;

    // ***************************************************************************** Get From Server

    public interface selectFromServerCallback {
        void success(ReportData data);

        void error(String error);
    }

    public static WebService select(final Activity mActivity, final String reportId, ArrayList<ReportFilterCondition> conditions, final selectFromServerCallback callback) {
        Gson gson = new Gson();
        // The conditions travel as a JSON array string in the "parameters" field, not as separate
        // form fields.
        String json = gson.toJson(conditions);
        WebService mWebService = WebService.newInstance(mActivity);
        return mWebService.setAction("RVCRM_07_03").setParam("reportId", reportId).setParam("parameters", json).setCallback(new WebService.Callback() {
            @Override
            public void success(JSONObject result) {
                try {
                    // The time is read when the response is handled, so it records when the data
                    // arrived.
                    DateTimeUtility.DateTimeObj currentDate = DateTimeUtility.getDateTime(mActivity);
                    // A missing or non-object "Data", or a missing or malformed field, reaches the
                    // error callback.
                    ReportData item = setProperty(result.getJSONObject("Data"));
                    if (item == null) {
                        callback.error("Invalid report data");
                        return;
                    }
                    // The server payload has no id, so the id used in the request is copied onto
                    // the item.
                    item.reportId = reportId;
                    item.lastUpdateDate = currentDate.getShortDate();
                    item.lastUpdateTime = currentDate.getShortTime();
                    callback.success(item);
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

    static public ReportData setProperty(JSONObject result) {
        ReportData item = new ReportData();
        // The first failing key stops parsing, and null is returned instead of a partial item.
        try {
            item.xValueStr = result.getString("xValueStr");
            item.yValueStr = result.getString("yValueStr");
            item.title = result.getString("title");

            // chartType is sent as a string and mapped to ReportType by ReportType.getValue.
            item.chartType = ReportType.getValue(result.getString("chartType"));

            JSONArray jsonValues = result.getJSONArray("yValues");
            // Going up to length - 1 inclusive is the same as going below length, so an empty
            // array leaves the list empty.
            for (int i = 0; i <= jsonValues.length() - 1; i++) {
                // A value that cannot be read as an int, such as "abc", throws and makes the whole
                // parse return null.
                item.yValues.add(jsonValues.getInt(i));
            }

            jsonValues = result.getJSONArray("xValues");
            for (int i = 0; i <= jsonValues.length() - 1; i++) {
                item.xValues.add(jsonValues.getString(i));
            }
        } catch (Exception ignored) {
            return null;
        }

        return item;
    }

}
