/*
 * Models one cartable row and wraps three server calls: listing a page of rows, sending a message
 * and setting a star. select and send each build a WebService request from named params, post it,
 * and turn the JSON reply into callback calls. On success select parses the "Data" array along
 * with a total count sent as text in "Message", while send reads a new id from "Data". Any parse
 * failure goes to the listener's error method. setStar posts without a callback. The MODE_
 * constants are used by the activities below, and isModeReceive splits them into received and sent
 * groups.
 */
package com.zenrobex.crm.Module.Cartable;

import android.app.Activity;

import com.zenrobex.crm.Service.WebService;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cartable {

    public int id, id_step;
    public String title, date;
    public boolean stared, viewed;
    public String from, fromName, fromPicture;
    public String to, toName, toPicture;
    /**
     * Filled from the row's "mode" number through isModeReceive, so it is true for modes 1 to 5
     * and false otherwise.
     */
    public boolean isReceive;

    public interface selectListener {
        void success(List<Cartable> list, int count);

        void error(String msg);
    }

    /**
     * All arguments are sent as given. CartableActivity passes an empty forUser when no user
     * filter is active. The returned WebService is the one already posted.
     */
    public static WebService select(Activity activity, int Page, int pageSize, int mode, String searchKey, String forUser, selectListener callback) {
        return WebService.newInstance(activity)
                .setAction("RVCRM_02_01")
                .setParam("page", Page)
                .setParam("pageSize", pageSize)
                .setParam("mode", mode)
                .setParam("searchKey", searchKey)
                .setParam("userCode", forUser)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("Data");
                            // The total count arrives as text. If it is not a number,
                            // Integer.valueOf throws NumberFormatException, a subclass of
                            // IllegalArgumentException, so the catch below reports it as an error
                            // instead of crashing.
                            String count = response.getString("Message");
                            List<Cartable> list = setProperty(jsonArray);
                            callback.success(list, Integer.valueOf(count));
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
     * The filter screen finds its radio buttons by a tag equal to these numbers as text and parses
     * that tag back, so the values and those layout tags must stay in step.
     */
    public static final int MODE_RECEIVE_ALL = 1;
    public static final int MODE_RECEIVE_UNREAD = 2;
    public static final int MODE_RECEIVE_READ = 3;
    public static final int MODE_RECEIVE_STARED = 4;
    public static final int MODE_RECEIVE_USER = 5;
    public static final int MODE_SEND_ALL = 6;
    public static final int MODE_SEND_STARED = 7;
    public static final int MODE_SEND_USER = 8;

    public interface sendListener {
        void success(int id);

        void error(String msg);
    }

    /**
     * ref_id and ref_step_id are sent as "id" and "step_id". On success the server's "Data" must
     * be an int, which is passed on as the new id.
     */
    public static WebService send(Activity activity, String subject, String text, String to, String ref_id, String ref_step_id, sendListener callback) {
        return WebService.newInstance(activity)
                .setAction("RVCRM_02_03")
                .setParam("subject", subject)
                .setParam("text", text)
                .setParam("to", to)
                .setParam("id", ref_id)
                .setParam("step_id", ref_step_id)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            int id = response.getInt("Data");
                            callback.success(id);
                        } catch (JSONException e) {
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
     * No callback is set and the WebService is not returned, so the caller learns nothing about
     * whether the star change succeeded.
     */
    public static void setStar(Activity activity, int id, boolean enable) {
        WebService.newInstance(activity)
                .setAction("RVCRM_02_02")
                .setParam("id", id)
                .setParam("enable", enable)
                .post();
    }

    /**
     * Reads the rows in order. A missing key or a value of the wrong type ends the loop through
     * the catch, which rethrows it as an IllegalArgumentException so that no partial list is
     * returned. An empty array gives an empty list.
     */
    private static List<Cartable> setProperty(JSONArray jsonArray) {
        List<Cartable> list = new LinkedList<>();
        try {
            // Same as i < length(). An empty array skips the loop.
            for (int i = 0; i <= (jsonArray.length() - 1); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Cartable item = new Cartable();
                item.id = jsonObject.getInt("id");
                item.id_step = jsonObject.getInt("id_step");
                item.title = jsonObject.getString("title");
                item.stared = jsonObject.getBoolean("stared");
                item.viewed = jsonObject.getBoolean("viewed");
                item.date = jsonObject.getString("date");
                item.from = jsonObject.getString("from");
                item.fromPicture = jsonObject.getString("fromPicture");
                item.fromName = jsonObject.getString("fromName");
                item.to = jsonObject.getString("to");
                item.toName = jsonObject.getString("toName");
                item.toPicture = jsonObject.getString("toPicture");
                item.isReceive = isModeReceive(jsonObject.getInt("mode"));
                list.add(item);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        return list;
    }

    /**
     * Values 1 to 5 return true. Anything else, including 6 to 8 and out-of-range values such as 0
     * or 9, returns false and so counts as sent.
     */
    public static boolean isModeReceive(int mode) {
        switch (mode) {
            case MODE_RECEIVE_ALL:
            case MODE_RECEIVE_STARED:
            case MODE_RECEIVE_UNREAD:
            case MODE_RECEIVE_READ:
            case MODE_RECEIVE_USER:
                return true;
            default:
                return false;
        }
    }
}
