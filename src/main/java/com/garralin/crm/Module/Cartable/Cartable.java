/*
 * Holds one cartable entry and the static calls that fetch, send and star entries through
 * WebService. select builds a paged query from mode, search key and user code, then turns the
 * response's Data array into Cartable objects via setProperty and its Message field into a row
 * count. send posts a message and hands back the int id found in Data, while setStar posts a flag
 * without any callback. The MODE_ constants are the codes passed as the mode parameter and read
 * back per row by isModeReceive.
 */
package com.garralin.crm.Module.Cartable;

import android.app.Activity;

import com.garralin.crm.Service.WebService;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry as built by setProperty; every field is filled from a server row, and isReceive is
 * derived from the row's mode rather than read directly.
 */
public class Cartable
{
    public int id;
    public int id_step;
    public String title;
    public String date;
    public String from;
    public String fromPicture;
    public String fromName;
    public String to;
    public String toName;
    public String toPicture;
    public boolean stared;
    public boolean viewed;
    public boolean isReceive;

    /**
     * Mode codes sent as the mode parameter of select and read back per row; isModeReceive treats
     * 1 to 5 as receive modes and 6 to 8 as send modes.
     */
    public final static int MODE_RECEIVE_ALL        = 1;
    public final static int MODE_RECEIVE_READ       = 3;
    public final static int MODE_RECEIVE_UNREAD     = 2;
    public final static int MODE_RECEIVE_STARED     = 4;
    public final static int MODE_RECEIVE_USER       = 5;
    public final static int MODE_SEND_ALL           = 6;
    public final static int MODE_SEND_STARED        = 7;
    public final static int MODE_SEND_USER          = 8;

    /**
     * Sends page, pageSize, mode, searchKey and userCode in one request. On success the callback
     * gets the parsed list plus the count from Message, and failures from the service or from
     * parsing go to callback.error instead.
     */
    public static WebService select(final Activity activity, int page, int pageSize, int mode, String searchKey,
                                    String userCode, final selectListener callback)
    {
        return WebService.newInstance(activity)
                .setAction("RVCRM_02_01")
                .setParam("page", page)
                .setParam("pageSize", pageSize)
                .setParam("mode", mode)
                .setParam("searchKey", searchKey)
                .setParam("userCode", userCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject row) {
                        try {
                            JSONArray jsonArray = row.getJSONArray("Data");
                            // Message carries the row count as text. If it is not a number,
                            // Integer.valueOf throws NumberFormatException, a subclass of
                            // IllegalArgumentException, so the catch below reports it through
                            // error.
                            String rowsCount = row.getString("Message");
                            // Parse failures inside setProperty are reported through error.
                            List<Cartable> list = setProperty(jsonArray);
                            callback.success(list, Integer.valueOf(rowsCount));

                        } catch (JSONException | IllegalArgumentException ex) {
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
     * Passes cartableId and stepId as strings. On success Data must hold an int id; otherwise the
     * JSONException message goes to callback.error.
     */
    public static WebService send(Activity activity, String subject, String text, String to, String cartableId,
                                  String stepId, final sendListener callback)
    {
        return WebService.newInstance(activity)
                .setAction("RVCRM_02_03")
                .setParam("subject", subject)
                .setParam("text", text)
                .setParam("to", to)
                .setParam("id", cartableId)
                .setParam("step_id", stepId)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject row) {
                        try {
                            int id = row.getInt("Data");
                            callback.success(id);

                        } catch (JSONException ex) {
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
     * Sets no callback, so neither the outcome nor any error reaches the caller, and the
     * WebService returned by the chain is dropped.
     */
    public static void setStar(Activity activity, int id, boolean flag)
    {
        WebService.newInstance(activity)
                .setAction("RVCRM_02_02")
                .setParam("id", id)
                .setParam("enable", flag)
                .post();
    }

    /**
     * Builds entries in server order, and an empty array gives an empty list. A missing or
     * mistyped field ends parsing and is rethrown as an IllegalArgumentException, so no partial
     * list is returned.
     */
    private static List<Cartable> setProperty(JSONArray jsonArray) {
        List<Cartable> list = new LinkedList<>();
        try {
            // Same as i < length(), so an empty array runs no iterations.
            for (int i=0; i<=jsonArray.length()-1; i++) {
                JSONObject row = jsonArray.getJSONObject(i);
                Cartable item  = new Cartable();

                item.id             = row.getInt("id");
                item.id_step        = row.getInt("id_step");
                item.title          = row.getString("title");
                item.stared         = row.getBoolean("stared");
                item.viewed         = row.getBoolean("viewed");
                item.date           = row.getString("date");
                item.from           = row.getString("from");
                item.fromPicture    = row.getString("fromPicture");
                item.fromName       = row.getString("fromName");
                item.to             = row.getString("to");
                item.toName         = row.getString("toName");
                item.toPicture      = row.getString("toPicture");

                // For example, a row with mode 3 gives true and one with mode 7 gives false.
                item.isReceive      = isModeReceive( row.getInt("mode") );

                list.add(item);
            }
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
        return list;
    }


    /**
     * True only for 1 to 5; 6, 7, 8 and any other value, including 0, give false.
     */
    public static boolean isModeReceive(int mode) {
        return (mode == MODE_RECEIVE_ALL || mode == MODE_RECEIVE_READ || mode == MODE_RECEIVE_UNREAD ||
                mode == MODE_RECEIVE_STARED || mode == MODE_RECEIVE_USER);
    }

    /**
     * rows is the count parsed from Message, not list.size().
     */
    public interface selectListener
    {
        void success(List<Cartable> list, int rows);
        void error(String message);
    }

    public interface sendListener
    {
        void success(int id);
        void error(String message);
    }

}
