/*
 * Sends a long URL to a remote JSON shortening service on a background thread and reports the
 * outcome through a two-method listener. getShortUrl builds the POST body, reads the JSON reply
 * and calls success or error on the worker thread. getShortUrlWebVersion builds on it: it reuses a
 * short link cached in UserCurrent, or requests one while a loading dialog is shown, then opens it
 * and caches it. UrlMode is sent to the service as its ordinal.
 */
package com.garralin.crm.Service;

import android.app.Activity;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UrlShortener {


    /**
     * Returns at once; the result arrives later through listener, always on the new worker thread
     * and never on the UI thread, so callers that touch views must switch threads themselves.
     */
    public static void getShortUrl(final String longUrl, final String wishUrl, final boolean allowDuplicate, final UrlMode urlMode, final ListenerGetShortUrl listener) {
        // The whole request runs off the calling thread because Android forbids network I/O on the
        // main thread.
        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL("https://shortener.example/UrlShorterService.asmx/SaveUrl_");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    // Connect and read are each capped at 10 seconds; a timeout throws and ends in
                    // the catch below as error("error").
                    connection.setConnectTimeout(10 * 1000);
                    connection.setReadTimeout(10 * 1000);
                    JSONObject postParameter = new JSONObject();
                    postParameter.put("LongUrl", longUrl);
                    postParameter.put("WishUrl", wishUrl);
                    postParameter.put("AllowDuplicate", allowDuplicate);
                    // The enum's position is sent, not its name: Redirect is 0, IFrame 1 and
                    // OnlyOnPc 2, so reordering UrlMode changes what the server receives.
                    postParameter.put("Mode", urlMode.ordinal());

                    OutputStream os = connection.getOutputStream();
                    os.write(postParameter.toString().getBytes("UTF-8"));
                    os.close();
                    // Any status other than 200 skips parsing and reports the fixed text "error".
                    if (connection.getResponseCode() == 200) {
                        BufferedReader br = new BufferedReader(new InputStreamReader((connection.getInputStream()), "utf-8"));
                        StringBuilder response = new StringBuilder();
                        String responseLine = "";
                        // readLine drops line breaks, so the body is joined into one string before
                        // it is parsed as JSON.
                        while ((responseLine = br.readLine()) != null) {
                            response.append(responseLine);
                        }
                        br.close();
                        JSONObject jsonObject = new JSONObject(response.toString());
                        // The service wraps its payload in a "d" object; status, url and message
                        // are read from inside it, and a missing key throws into the catch.
                        JSONObject jsonResult = jsonObject.getJSONObject("d");
                        if (jsonResult.getString("status").equals("success")) {
                            listener.success(jsonResult.getString("url"), jsonResult.getString("message"));
                        } else {
                            listener.error(jsonResult.getString("message"));
                        }
                    } else {
                        listener.error("error");
                    }
                } catch (Exception ex) {
                    listener.error("error");
                } finally {
                    // Runs on every path, including after a callback, so the connection is
                    // released whichever way the request ended.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
        newThread.start();
    }

    /**
     * Opens the user's web page; the short link is requested from the service only when none is
     * cached yet, and the result is reused on later calls.
     */
    public static void getShortUrlWebVersion(final Activity activity) {
        final UserCurrent user = UserCurrent.getInstance();
        String webUrl = user.webUrl;
        // A non-empty cached webUrl is opened directly, with no dialog and no network call.
        if (!webUrl.equals("")) {
            Utility.callURL(activity, webUrl);
        } else {
            final DialogLoading dialogLoading = DialogLoading.newInstance(activity.getString(R.string.abc_waiting), true);
            dialogLoading.show(activity.getFragmentManager(), "");
            // serverURL is used as a plain prefix with nothing added between, so it must already
            // end where "pages/" can follow.
            String longUrl = user.serverURL + "pages/" + user.domain + "?ud=" + user.usercode;
            UrlShortener.getShortUrl(longUrl, "", true, UrlMode.OnlyOnPc, new ListenerGetShortUrl() {
                @Override
                public void success(final String shortUrl, String message) {
                    // The callback runs on the worker thread, so dismissing the dialog and opening
                    // the link are posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            Utility.callURL(activity, shortUrl);
                            // Caching the short link makes the next call take the direct branch
                            // above.
                            UserCurrent.getInstance().setWebUrl(shortUrl);
                        }
                    });
                }

                @Override
                public void error(String message) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                        }
                    });
                    // The toast is requested from the worker thread through
                    // Utility.showToastInThread, outside the runOnUiThread block.
                    Utility.showToastInThread(activity, activity.getString(R.string.abc_problem_try_again), 2000);
                }
            });
        }
        // Logged on both branches as soon as the request is started, before its result is known.
        AnalyticsUtility.setEvent(activity, "Web", "View Web Platform");
    }

    public interface ListenerGetShortUrl {
        void success(String shortUrl, String message);

        void error(String message);
    }

    /**
     * Order matters: getShortUrl sends ordinal(), so each constant's position is its value on the
     * wire.
     */
    public enum UrlMode {
        Redirect, IFrame, OnlyOnPc
    }


}
