/*
 * Sends one POST to the CRM service and reports the parsed reply through a Callback. A caller
 * chains the setters, then calls post, postFile or postFiles; send freezes the action, session
 * fields, parameters and files at that moment and hands them to a new thread, which writes the
 * body, reads the JSON reply and queues the outcome on the main looper. Only the callback and the
 * canceled flag are read later, at delivery time, so parameter changes after posting never reach a
 * request already sent. Certain server messages sign the user out in place of calling back.
 */
package com.zenrobex.crm.Service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.ZenrobexApp;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the CRM server: HTTP POST to (setServerUrl or the user's serverURL) +
 * GlobalValue.SERVICE_PATH, form-encoded UTF-8, or multipart when files are attached. The reply
 * is {"Result", "Message", "Data"}; callbacks run on the main thread, none after cancel().
 */
public class WebService {

    /**
     * Server messages that end the session and open the matching message screen on login.
     */
    private static final List<String> SIGN_OUT_MESSAGES = Arrays.asList("error_update_app", "error_update_server", "error_end_domain_time");

    /**
     * May be null: failText then uses the application context, and sign-out messages go to the
     * callback instead of signing out.
     */
    private final Activity activity;
    /**
     * When true, send adds the session fields from UserCurrent before the parameters.
     */
    private final boolean withLoginId;
    /**
     * Already passed through rewriteAddress; when null, send uses the user's serverURL instead.
     */
    private String serverUrl;
    private String action = "";
    /**
     * Insertion order carries into the request body; setting a key again replaces its value in
     * place.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();
    /** name -> {file path, mime type} */
    private final Map<String, String[]> files = new LinkedHashMap<>();
    private Callback callback;
    /**
     * Written by cancel on any thread and read by the runnable deliver posts on the main thread,
     * hence volatile.
     */
    private volatile boolean canceled;

    private WebService(Activity activity, boolean withLoginId) {
        this.activity = activity;
        this.withLoginId = withLoginId;
    }

    public static WebService newInstance(Activity activity) {
        return new WebService(activity, true);
    }

    /**
     * A request that carries no session (accounts server, feedback).
     */
    public static WebService newInstanceNoLoginId(Activity activity) {
        return new WebService(activity, false);
    }

    /**
     * When the JVM system property crm.server is set (e.g. "http://127.0.0.1:8090"), its scheme,
     * host and port replace those of the address; otherwise the address stays.
     */
    public static String rewriteAddress(String address) {
        String server = System.getProperty("crm.server");
        if (server == null || server.isEmpty())
            return address;
        // Only scheme and authority come from the override; the address keeps its raw path and
        // query, so path /api/x with query a=1 moves unchanged to the new host and port. Any
        // fragment is dropped, and text URI.create cannot parse throws IllegalArgumentException.
        URI from = URI.create(address), to = URI.create(server);
        return to.getScheme() + "://" + to.getRawAuthority() + from.getRawPath()
                + (from.getRawQuery() == null ? "" : "?" + from.getRawQuery());
    }

    public WebService setServerUrl(String serverUrl) {
        // The rewrite happens once here; the user's serverURL that send falls back on is used
        // without it.
        this.serverUrl = rewriteAddress(serverUrl);
        return this;
    }

    public WebService setAction(String action) {
        this.action = action;
        return this;
    }

    public WebService setParam(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public WebService setParams(Map<String, ?> params) {
        this.params.putAll(params);
        return this;
    }

    public WebService setFile(String key, String filePath) {
        // An empty mime type is filled in later by multipartBody from the file name; post ignores
        // files, so only the multipart posts upload it.
        files.put(key, new String[]{filePath, ""});
        return this;
    }

    public WebService setCallback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public WebService post() {
        return send(false);
    }

    /**
     * Multipart post of the parameters and one file (field "file").
     */
    public WebService postFile(String filePath, String mimeType) {
        // Replaces any entry setFile stored under the key "file".
        files.put("file", new String[]{filePath, mimeType});
        return send(true);
    }

    /**
     * Multipart post of the parameters and the files given with setFile.
     */
    public WebService postFiles() {
        return send(true);
    }

    public void cancel() {
        // Only suppresses callbacks not yet run; the request itself still goes out and completes
        // on its thread.
        canceled = true;
    }

    private WebService send(boolean multipart) {
        // Session and address are taken now: sign-out clears the user right after posting.
        UserCurrent user = UserCurrent.getInstance();
        String address = (serverUrl != null ? serverUrl : user.serverURL) + GlobalValue.SERVICE_PATH;
        Map<String, String> fields = new LinkedHashMap<>();
        // A LinkedHashMap keeps a key's first position, so a parameter named like action or a
        // session field overrides that value, while version is written last and always ends up as
        // GlobalValue.VERSION.
        fields.put("action", action);
        if (withLoginId) {
            fields.put("loginId", user.loginId);
            fields.put("domain", user.domain);
            fields.put("userCode", user.usercode);
            fields.put("appTime", user.getAppTime());
        }
        for (Map.Entry<String, Object> param : params.entrySet())
            fields.put(param.getKey(), param.getValue() == null ? "" : String.valueOf(param.getValue()));
        fields.put("version", String.valueOf(GlobalValue.VERSION));
        // A copy, so setFile or postFile calls made after this do not change what the worker
        // thread uploads.
        Map<String, String[]> fileList = new LinkedHashMap<>(files);

        // Every post starts its own thread, so posting one instance twice sends two requests that
        // share one callback.
        new Thread(() -> request(address, fields, fileList, multipart)).start();
        return this;
    }

    private void request(String address, Map<String, String> fields, Map<String, String[]> fileList, boolean multipart) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(address).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // 15 s to connect and 60 s between reads; hitting either throws and is reported as the
            // generic failure text.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);

            byte[] body;
            if (multipart) {
                // The nanoTime suffix makes the separator differ between requests; the parts are
                // not scanned for it.
                String boundary = "----CrmBoundary" + System.nanoTime();
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                body = multipartBody(boundary, fields, fileList);
            } else {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    if (sb.length() > 0)
                        sb.append('&');
                    // Standard form encoding in UTF-8: a space becomes '+' and non-ASCII text
                    // becomes percent-escaped bytes.
                    sb.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
                }
                body = sb.toString().getBytes(StandardCharsets.UTF_8);
            }
            // Closing the stream completes the body before the response code is asked for.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }

            // Any status other than 200, other 2xx codes included, gives the generic failure
            // without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error(failText());
                return;
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                copy(in, reply);
            }
            // Text that is not a JSON object throws JSONException, which the catch below turns
            // into the generic failure.
            JSONObject root = new JSONObject(new String(reply.toByteArray(), StandardCharsets.UTF_8));

            // Result must be exactly "success"; a missing or differently cased Result falls to the
            // error path with the server's Message.
            if (ResultStatus.success.name().equals(root.optString("Result"))) {
                deliver(() -> {
                    if (callback != null)
                        callback.success(root);
                });
            } else {
                String message = root.optString("Message");
                // A missing or empty Message falls back to the localized generic text.
                error(message.isEmpty() ? failText() : message);
            }
        } catch (Exception e) {
            // Covers network, file and parse failures alike, so the caller sees one generic
            // message without the cause.
            error(failText());
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * The whole body, every file's bytes included, is built in memory before anything is written.
     * Each part is the boundary line, its headers, a blank line, the content and CRLF; the closing
     * boundary ends with two dashes.
     */
    private static byte[] multipartBody(String boundary, Map<String, String> fields, Map<String, String[]> fileList) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n"
                    + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                    + (field.getValue() == null ? "" : field.getValue()) + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        for (Map.Entry<String, String[]> file : fileList.entrySet()) {
            File f = new File(file.getValue()[0]);
            String mimeType = file.getValue()[1];
            // The type falls back from the given one, to a guess from the file extension, to
            // application/octet-stream.
            if (mimeType == null || mimeType.isEmpty())
                mimeType = URLConnection.guessContentTypeFromName(f.getName());
            if (mimeType == null)
                mimeType = "application/octet-stream";
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                    + "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: " + mimeType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // A missing or unreadable file throws out of here and fails the whole request.
            try (InputStream in = new FileInputStream(f)) {
                copy(in, out);
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }

    private String failText() {
        // Without an activity the string comes from the application context, so the text is still
        // localized.
        Context context = activity != null ? activity : ZenrobexApp.getContext();
        return context.getString(R.string.abc_problem_try_again);
    }

    private void error(String message) {
        deliver(() -> {
            // A message in SIGN_OUT_MESSAGES signs the user out and the callback is not told;
            // without an activity the same message goes to callback.error instead.
            if (activity != null && SIGN_OUT_MESSAGES.contains(message))
                UserCurrent.signOutLocal(activity, message);
            else if (callback != null)
                callback.error(message);
        });
    }

    private void deliver(Runnable runnable) {
        // canceled is checked when the runnable reaches the main thread, so a cancel made after
        // the reply arrived but before it was handled still suppresses it.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!canceled)
                runnable.run();
        });
    }

    /**
     * Called on the main thread at most once per post: success with the whole reply object, or
     * error with a message to show.
     */
    public interface Callback {
        void success(JSONObject root);

        void error(String message);
    }

    /**
     * The names match the server's Result text; only success is compared.
     */
    public enum ResultStatus {
        success,
        error
    }
}
