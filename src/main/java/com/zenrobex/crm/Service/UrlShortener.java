/*
 * Requests a shortened URL from a remote service and returns it through a callback. getShortUrl
 * runs on a new background thread, POSTs a JSON body and calls ListenerGetShortUrl on that thread,
 * so callers must switch to the UI thread themselves. getShortUrlWebVersion uses it to open the
 * user's web panel. It reuses the cached UserCurrent.webUrl when present, and otherwise builds the
 * long URL, shows a loading dialog and caches the result.
 */
package com.zenrobex.crm.Service;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class UrlShortener {

    /**
     * Returns at once. Any exception, whether from the network, the JSON or a missing field, ends
     * in error("error"). An exception thrown inside listener.success is caught too, so error can
     * follow success.
     */
    public static void getShortUrl(String LongUrl, String WishUrl, boolean AllowDuplicate, UrlShortener.UrlMode Mode, ListenerGetShortUrl listener) {

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                String baseAddress = "https://shortlinks.example/UrlShorterService.asmx/SaveUrl_";
                // The fixed address is passed through WebService.rewriteAddress before the
                // connection is opened.
                URL url = new URL(WebService.rewriteAddress(baseAddress));
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                JSONObject jsonParam = new JSONObject();
                jsonParam.put("LongUrl", LongUrl);
                jsonParam.put("WishUrl", WishUrl);
                jsonParam.put("AllowDuplicate", AllowDuplicate);
                // Mode is sent as its ordinal, so the wire values are Redirect 0, IFrame 1 and
                // OnlyOnPc 2.
                jsonParam.put("Mode", Mode.ordinal());
                OutputStream os = conn.getOutputStream();
                os.write(jsonParam.toString().getBytes(StandardCharsets.UTF_8));
                os.close();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                    BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream()), StandardCharsets.UTF_8));
                    StringBuilder jsonString = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        jsonString.append(line);
                    }
                    br.close();
                    JSONObject json = new JSONObject(jsonString.toString());
                    // The result is nested under "d". A "status" of "success" yields "url" and
                    // "message", and any other status yields only "message".
                    json = json.getJSONObject("d");
                    if (json.getString("status").equals("success")) {

                        listener.success(json.getString("url"), json.getString("message"));
                    } else {

                        listener.error(json.getString("message"));
                    }
                } else {

                    // A non-200 response reports a generic error without reading the body.
                    listener.error("error");
                }

            } catch (Exception ex) {

                listener.error("error");
            } finally {
                // conn stays null only if opening the connection failed, hence the check.
                if (conn != null)
                    conn.disconnect();
            }

        }).start();
    }

    public static void getShortUrlWebVersion(AppCompatActivity activity) {
        String urlPanelCrm = UserCurrent.getInstance().webUrl;

        if (!urlPanelCrm.isEmpty()) {

            Utility.callURL(activity, urlPanelCrm);

        } else {
            DialogLoading dialogLoading = DialogLoading.newInstance(activity.getString(R.string.abc_waiting), true);
            dialogLoading.show(activity.getSupportFragmentManager(), "");

            UserCurrent userCurrent = UserCurrent.getInstance();
            String longUrl = userCurrent.serverURL + "pages/" + userCurrent.domain + "?ud=" + userCurrent.usercode;

            getShortUrl(longUrl, "", true, UrlMode.OnlyOnPc, new ListenerGetShortUrl() {
                @Override
                public void success(String url, String message) {
                    // The listener runs on the worker thread, so dismissing the dialog, opening
                    // the URL and caching it are posted to the UI thread.
                    activity.runOnUiThread(() -> {
                        dialogLoading.dismiss();
                        Utility.callURL(activity, url);
                        UserCurrent.getInstance().setWebUrl(url);
                    });
                }

                @Override
                public void error(String message) {
                    activity.runOnUiThread(dialogLoading::dismiss);
                    // Called directly from the worker thread.
                    Utility.showToastInThread(activity, activity.getString(R.string.abc_problem_try_again), 2000);
                }
            });
        }

        // Logged on both paths, before the asynchronous request has finished.
        AnalyticsUtility.setEvent(activity, "Web", "View Web Platform");
    }

    public interface ListenerGetShortUrl {
        void success(String Url, String Message);

        void error(String Message);
    }

    /**
     * The order of these constants fixes the ordinal sent to the service.
     */
    public enum UrlMode {
        Redirect,
        IFrame,
        OnlyOnPc
    }
}
