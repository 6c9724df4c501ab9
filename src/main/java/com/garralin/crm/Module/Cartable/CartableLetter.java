/*
 * Holds one letter within a cartable, including its attachments as title and url pairs, and
 * fetches all letters of a cartable through WebService. select posts the cartable id and, on
 * success, turns the Data array into CartableLetter objects via setProperty. Both service errors
 * and parse failures reach the listener's error method.
 */
package com.garralin.crm.Module.Cartable;

import android.app.Activity;

import com.garralin.crm.Service.WebService;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartableLetter
{
    public int id;
    public int id_step;
    public int id_cartable;
    public String date;
    public String from;
    public String fromPicture;
    public String fromName;
    public String to;
    public String text;
    public String mode;
    public String modeCode;
    /**
     * Each element is a two-item array holding the title at index 0 and the url at index 1, filled
     * in setProperty.
     */
    public List<String[]> attach;

    /**
     * Starts empty so that letters without an attach field have an empty list rather than null.
     */
    public CartableLetter() {
        attach = new LinkedList<>();
    }

    /**
     * cartableId is the Cartable id whose letters are wanted; the list arrives in server order.
     */
    public static WebService select(final Activity activity, int cartableId, final selectListener callback)
    {
        return WebService.newInstance(activity)
                .setAction("RVCRM_02_04")
                .setParam("id", cartableId)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject row) {
                        try {
                            JSONArray jsonArray = row.getJSONArray("Data");
                            List<CartableLetter> list = setProperty(jsonArray);
                            callback.success(list);

                        } catch (JSONException | IllegalArgumentException ex) {
                            // An IllegalArgumentException here comes from setProperty wrapping the
                            // first bad field.
                            callback.error(ex.getMessage());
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
     * Same rule as in Cartable: the first bad field is rethrown as an IllegalArgumentException, so
     * no partial list is returned.
     */
    private static List<CartableLetter> setProperty(JSONArray jsonArray) {
        List<CartableLetter> list = new LinkedList<>();
        try {
            // Same bound as i < length(), so an empty Data array yields an empty list.
            for (int i=0; i<=jsonArray.length()-1; i++) {
                JSONObject row = jsonArray.getJSONObject(i);
                CartableLetter item  = new CartableLetter();

                item.id             = row.getInt("id");
                item.id_step        = row.getInt("id_step");
                item.id_cartable    = row.getInt("id_cartable");
                item.date           = row.getString("date");
                item.from           = row.getString("from");
                item.fromPicture    = row.getString("fromPicture");
                item.fromName       = row.getString("fromName");
                item.to             = row.getString("to");
                item.text           = row.getString("text");
                // mode and modeCode are kept as strings here, unlike the int mode read from
                // Cartable rows.
                item.mode           = row.getString("mode");
                item.modeCode       = row.getString("modeCode");

                // attach is optional. When present, each entry must be an array holding title and
                // url as its first two items; otherwise the whole parse fails.
                if (row.has("attach")) {
                    JSONArray jsonAttach = row.getJSONArray("attach");
                    for (int a=0; a<=jsonAttach.length()-1; a++) {
                        String title = jsonAttach.getJSONArray(a).getString(0);
                        String url   = jsonAttach.getJSONArray(a).getString(1);
                        item.attach.add(new String[]{title, url});
                    }
                }

                list.add(item);
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        return list;
    }

    /**
     * Listener for select; success receives the complete parsed list.
     */
    public interface selectListener
    {
        void success(List<CartableLetter> list);
        void error(String message);
    }
}
