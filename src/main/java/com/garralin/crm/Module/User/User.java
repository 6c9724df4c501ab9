/*
 * Fetches the user list from the server, turns its JSON into User objects, and loads a user's
 * picture into an image view. select posts the request through WebService. On success, the
 * response's Data array goes through setProperty(JSONArray), which calls setProperty(JSONObject)
 * for each element, and the resulting list is passed to the caller's selectFromServerCallback. A
 * JSON failure at the Data level reaches the callback's error method as a message instead.
 */
package com.garralin.crm.Module.User;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.R;
import com.garralin.crm.Service.WebService;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

    public int cust_code;
    public String name;
    public String picture = "";
    public String user_code;


    /**
     * Returns the posted WebService so the caller can keep it, as UserActivity does in order to
     * cancel it in onDestroy.
     */
    public static WebService select(final Activity activity, final selectFromServerCallback callback) {
        return WebService.newInstance(activity).setAction("RVCRM_01_04")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            // A missing or non-array Data key throws JSONException, which is
                            // reported through error, so success is never called with a partial
                            // response.
                            List<User> items = setProperty(response.getJSONArray("Data"));
                            callback.success(items);
                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }

                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }

    public static List<User> setProperty(JSONArray arr) {
        List<User> items = new LinkedList<>();
        // An exception stops the loop, but the users parsed before it are still returned, so a bad
        // element shortens the list rather than failing it. A null array yields an empty list.
        try {
            // The bound length - 1 with <= visits every index; for 3 elements i runs 0, 1, 2.
            for (int i = 0; i <= arr.length() - 1; i++) {
                JSONObject jresult = arr.getJSONObject(i);
                items.add(setProperty(jresult));
            }
        } catch (Exception ex) {
        }
        return items;
    }

    /**
     * Keys are read in order. The first missing or mistyped key leaves that field and all later
     * ones at their defaults (null or 0, and an empty string for the picture).
     */
    public static User setProperty(JSONObject item) {
        User run = new User();
        try {
            run.name = item.getString("name");
            run.picture = item.optString("picture", "");
            run.cust_code = item.getInt("cust_code");
            run.user_code = item.getString("user_code");
        } catch (Exception ex) {
        }
        return run;
    }

    /**
     * Each "../" is replaced with the current user's server URL, so "../img/a.jpg" becomes
     * serverURL + "img/a.jpg". The argument must be non-null, because replace is called on it
     * first.
     */
    public static void setUserPicture(Context context, ImageView imageView, String picureURL) {
        picureURL = picureURL.replace("../", UserCurrent.getInstance().serverURL);
        // An empty URL skips Picasso and shows the nouser image directly. Otherwise nouser shows
        // while loading and on failure, and the picture is center-cropped to 200x200.
        if (!picureURL.equals("")) {
            Picasso.with(context).load(picureURL)
                    .error(R.drawable.nouser)
                    .placeholder(R.drawable.nouser)
                    .centerCrop()
                    .resize(200, 200)
                    .noFade()
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.nouser);
        }

    }

    /**
     * Receives either the parsed users or an error message from select.
     */
    public interface selectFromServerCallback {
        void success(List<User> items);

        void error(String message);
    }


}
