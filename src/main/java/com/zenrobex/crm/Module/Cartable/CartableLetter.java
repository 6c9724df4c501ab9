/*
 * Models one letter (sender, recipient, text, mode and attachments) and loads every letter for one
 * cartable id from the server. select posts the id, parses the reply's "Data" array through
 * setProperty, and passes the list to the listener. A JSON or parse failure goes to the listener's
 * error method instead. Each attachment is kept as a two-element String array taken from the first
 * two entries of an inner JSON array.
 */
package com.zenrobex.crm.Module.Cartable;

import android.app.Activity;

import com.zenrobex.crm.Service.WebService;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartableLetter {

    public int id, id_step, id_cartable;
    public String date;
    public String from, fromName, fromPicture;
    public String to;
    public String text;
    public String mode, modeCode;
    /**
     * Starts empty, so a letter without "attach" has an empty list, not null.
     */
    public List<String[]> attach = new LinkedList<>();

    public interface selectListener {
        void success(List<CartableLetter> list);

        void error(String msg);
    }

    /**
     * Gives the listener either the full parsed list or an error, never both. A missing "Data"
     * array counts as an error.
     */
    public static WebService select(Activity activity, int id, selectListener callback) {
        return WebService.newInstance(activity)
                .setAction("RVCRM_02_04")
                .setParam("id", id)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("Data");
                            List<CartableLetter> list = setProperty(jsonArray);
                            callback.success(list);
                        } catch (JSONException | IllegalArgumentException e) {
                            callback.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String msg) {
                        callback.error(msg);
                    }
                })
                .post();
    }

    /**
     * Letters are parsed in order. The first bad field ends the loop through the catch, which
     * rethrows it as an IllegalArgumentException so that no partial list is returned.
     */
    private static List<CartableLetter> setProperty(JSONArray jsonArray) {
        List<CartableLetter> list = new LinkedList<>();
        try {
            for (int i = 0; i <= (jsonArray.length() - 1); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                CartableLetter item = new CartableLetter();
                item.id = jsonObject.getInt("id");
                item.id_step = jsonObject.getInt("id_step");
                item.id_cartable = jsonObject.getInt("id_cartable");
                item.date = jsonObject.getString("date");
                item.from = jsonObject.getString("from");
                item.fromPicture = jsonObject.getString("fromPicture");
                item.fromName = jsonObject.getString("fromName");
                item.to = jsonObject.getString("to");
                item.text = jsonObject.getString("text");
                item.mode = jsonObject.getString("mode");
                item.modeCode = jsonObject.getString("modeCode");
                // "attach" is optional. A malformed attachment entry throws out to the outer
                // catch, which fails the whole parse.
                if (jsonObject.has("attach")) {
                    JSONArray jsonAttach = jsonObject.getJSONArray("attach");
                    for (int j = 0; j <= (jsonAttach.length() - 1); j++) {
                        // Each entry must be an array with at least two strings. For example,
                        // ["a","b","c"] is stored as {"a","b"}, while an entry with one element
                        // throws.
                        item.attach.add(new String[]{jsonAttach.getJSONArray(j).getString(0), jsonAttach.getJSONArray(j).getString(1)});
                    }
                }
                list.add(item);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return list;
    }
}
