/*
 * Fetches the user list from the server, turns its JSON into User objects, and shows a user's
 * picture in an ImageView. select builds a request whose success callback reads the "Data" array,
 * passes it through the array parser, and hands the list to the caller's callback. The array
 * parser calls the object parser once per element. setUserPicture resolves the stored picture path
 * against the current server URL and loads a circular image, or shows the default drawable when
 * the path is empty.
 */
package com.zenrobex.crm.Module.User;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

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
     * Returns the posted WebService so the caller can keep it and cancel it later. Both outcomes
     * reach the given callback, and a missing or non-array "Data" key arrives as error() with the
     * JSON exception's message.
     */
    public static WebService select(final Activity activity, final selectFromServerCallback callback) {
        return WebService.newInstance(activity)
                .setAction("RVCRM_01_04")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {

                        try {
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

    /**
     * Any exception ends the loop and keeps the users parsed so far, so a bad element in the
     * middle gives a partial list. An empty array gives an empty list, and a null array throws at
     * length(), which is caught and also gives an empty list.
     */
    public static List<User> setProperty(JSONArray json) {
        List<User> items = new LinkedList<>();
        try {
            for (int i = 0; i < json.length(); i++) {
                items.add(setProperty(json.getJSONObject(i)));
            }
        } catch (Exception ignored) {
        }
        return items;
    }

    /**
     * Keys are read in this order and reading stops at the first missing or mistyped one. Later
     * fields keep their defaults, and the picture stays an empty string when it is not read.
     */
    public static User setProperty(JSONObject json) {
        User item = new User();
        try {
            item.name = json.getString("name");
            // Unlike the other keys, a missing picture does not stop reading: optString yields "",
            // and cust_code and user_code are still read after it.
            item.picture = json.optString("picture", "");
            item.cust_code = json.getInt("cust_code");
            item.user_code = json.getString("user_code");
        } catch (Exception ignored) {
        }
        return item;
    }

    /**
     * Every "../" in the path is replaced by the server URL, so with server URL S the path
     * "../img/a.png" becomes S + "img/a.png". profileUrl must not be null, since replace is called
     * on it without a check.
     */
    public static void setUserPicture(Context context, ImageView imgUser, String profileUrl) {
        String webUrl = UserCurrent.getInstance().serverURL;
        String replacedUrl = profileUrl.replace("../", webUrl);
        // Only an empty path skips the loader and draws the default drawable as a circle directly.
        // Otherwise the same drawable stands in while loading and on failure.
        if(!replacedUrl.isEmpty()) {
            // The image is scaled and center-cropped to 200 by 200 before CircleTransform runs on
            // it.
            Utility.getImageLoader(context)
                    .load(replacedUrl)
                    .error(R.drawable.nouser)
                    .placeholder(R.drawable.nouser)
                    .centerCrop()
                    .resize(200, 200)
                    .noFade()
                    .transform(new Utility.CircleTransform())
                    .into(imgUser);
        }else {
            Bitmap bitmap = Utility.getCircularBitmap(context, R.drawable.nouser);
            imgUser.setImageBitmap(bitmap);
        }
    }

    public interface selectFromServerCallback {
        /**
         * items is never null but can be empty or partial, as the array parser gives it.
         */
        void success(@NonNull List<User> items);
        void error(String message);
    }
}
