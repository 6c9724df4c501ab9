/*
 * Static helpers shared across the app, grouped into language and look, messages and dialogs,
 * intents and device checks, input validation, build information and bitmap handling.
 * changeLanguage reads UserCurrent's language and writes it into the given context's resources,
 * the application's resources and the default Locale, while localizeImageView mirrors icons from
 * the same value. Toast and snackbar messages, dialog labels and the HTML dialog's title go
 * through FontFace before they are shown. The validators first turn Persian and Arabic-Indic
 * digits into ASCII with arabicToDecimal, so regex checks and date parsing accept either script.
 * The only shared state is the Picasso instance that getImageLoader creates on first use.
 */
package com.zenrobex.crm.Service;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.zenrobex.crm.BuildConfig;
import com.zenrobex.crm.Module.Account.UserCurrent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Utility {

    /**
     * Created on the first getImageLoader call from the application context, then returned for
     * every later call whatever context is passed, so it holds on to no activity.
     */
    private static Picasso imageLoader;

    ///region Language and look

    /**
     * Applies the user's language ("fa" or "en") as the locale of the context's resources, of the
     * application's resources and as the default Locale.
     */
    public static void changeLanguage(Context context) {
        // The user's language must be set, since the Locale constructor rejects null; setting the
        // default too makes locale-sensitive formatting without an explicit Locale follow the
        // chosen language.
        Locale locale = new Locale(UserCurrent.getInstance().language);
        Locale.setDefault(locale);
        // Both the given context's resources and the application's are updated, so strings loaded
        // through either one come out in the chosen language.
        setLocale(context.getResources(), locale);
        if (context.getApplicationContext() != null)
            setLocale(context.getApplicationContext().getResources(), locale);
    }

    private static void setLocale(Resources resources, Locale locale) {
        // Works on a copy of the current configuration so only locale and layout direction change;
        // setLayoutDirection makes "fa" lay views out right to left and "en" left to right.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);
        // Writes the changed configuration back into these resources in place, keeping the current
        // display metrics.
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void changeStatusColor(Activity activity, int colorRes) {
        Window window = activity.getWindow();
        // The translucent flag must be cleared and system bar backgrounds enabled, or the window
        // ignores setStatusBarColor; colorRes is a colour resource id, not a colour value.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
    }

    /**
     * Mirrors a direction icon (arrow, chevron) when the language is right-to-left. It sets the
     * rotation rather than toggling it, so calling it twice on one view is harmless.
     */
    public static void localizeImageView(Context context, ImageView imageView) {
        imageView.setRotationY(UserCurrent.getInstance().language.equals("fa") ? 180F : 0F);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * A colour text such as "#5484ED" or "5484ED" as a colour int.
     */
    public static int standardColor(String color) {
        // Surrounding spaces are trimmed and a missing '#' is added, so " 5484ED " becomes
        // "#5484ED"; eight hex digits are read as alpha plus RGB, and text Color.parseColor cannot
        // read throws IllegalArgumentException.
        color = color.trim();
        return Color.parseColor(color.startsWith("#") ? color : "#" + color);
    }

    /**
     * Unlike standardColor, the text is passed as is, so it must already start with '#' or be a
     * colour name Color.parseColor knows.
     */
    public static int rgb(String hex) {
        return Color.parseColor(hex);
    }

    public static float convertDpToPixel(float dp, Context context) {
        // Scales by densityDpi over the 160 dpi baseline: 8 dp on a 480 dpi screen gives 8 * 480 /
        // 160 = 24 px; the float cast keeps the ratio fractional, so 420 dpi gives 2.625 rather
        // than 2.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
    ///endregion

    ///region Messages and dialogs

    public static void showToast(Context context, String message, int duration) {
        // duration is in milliseconds but a toast has only two lengths: above 2000 picks
        // LENGTH_LONG, so 3000 is long while 2000 and below are short.
        Toast.makeText(context, FontFace.instance.getSpannable(message),
                duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void showToastInThread(Activity activity, String message, int duration) {
        // For callers on a background thread, since a toast must be shown from the UI thread.
        activity.runOnUiThread(() -> showToast(activity, message, duration));
    }

    public static void showSnackBar(View view, String message, int duration) {
        // Unlike showToast, duration goes straight to Snackbar, so it is a Snackbar LENGTH_
        // constant or a time in milliseconds.
        Snackbar.make(view, FontFace.instance.getSpannable(message), duration).show();
    }

    public static void showSnackBar(Activity activity, String message, int duration) {
        // android.R.id.content is the activity's root content view, from which Snackbar finds a
        // parent to attach to.
        showSnackBar(activity.findViewById(android.R.id.content), message, duration);
    }

    /**
     * A list dialog showing item[1] of each item; the listener gets the index into the list.
     */
    public static void createDialog(Activity activity, List<String[]> items, DialogInterface.OnClickListener listener) {
        // Each item needs at least two elements, since index 1 is read; a shorter array throws
        // here on the calling thread before any dialog is built.
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < items.size(); i++)
            labels[i] = FontFace.instance.getSpannable(items.get(i)[1]);
        // Only the dialog is built on the UI thread, so this may be called from a background
        // thread; which in the listener matches the position in items.
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setItems(labels, listener).show());
    }

    /**
     * Shows an HTML text under a title.
     */
    public static void viewHtml(Activity activity, String html, String title) {
        // The WebView and the dialog are made on the calling thread, so unlike createDialog this
        // must be called on the UI thread.
        WebView webView = new WebView(activity);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        new AlertDialog.Builder(activity)
                .setTitle(FontFace.instance.getSpannable(title))
                .setView(webView)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Runs the callback once on the UI thread after the delay. The returned Timer cancels it.
     */
    public static Timer setTimeOut(Activity activity, int delay, Runnable callback) {
        // A daemon timer, so a pending delay does not keep the process alive; each call starts its
        // own timer thread.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling from inside the task ends the timer thread after its single run.
                // Cancelling the returned Timer stops the callback only before the delay passes;
                // once posted to the UI thread it still runs.
                timer.cancel();
                activity.runOnUiThread(callback);
            }
        }, delay);
        return timer;
    }
    ///endregion

    ///region Intents

    public static void callURL(Context context, String url) {
        // Throws ActivityNotFoundException when no installed app handles the Uri.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A chooser with no title makes the user pick a target each time instead of a remembered
        // default.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static boolean appInstalledOrNot(Context context, String packageName) {
        try {
            // Any found package counts as installed; NameNotFoundException is the only
            // not-installed signal.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        // Stops at the first missing grant; with no permissions passed the loop is empty and the
        // result is true.
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline.
        return networkInfo != null && networkInfo.isConnected();
    }
    ///endregion

    ///region Validation and text

    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * An Iranian mobile number: 9xxxxxxxxx after 0, 98, +98 or 0098, or alone (at most 14 characters).
     */
    public static boolean isValidMobile(String mobile) {
        // Digits are normalised first, so Persian digits pass too: +989121234567 and 9121234567
        // match, while 0912123456 (only eight digits after the 9) does not. A null mobile throws.
        return arabicToDecimal(mobile).matches("(0|98|\\+98|0098)?9\\d{9}");
    }

    public static boolean isValidNumber(CharSequence number) {
        // Java's \d matches only ASCII digits, hence the conversion first; empty text fails
        // because at least one digit is required, and signs, spaces or separators fail too.
        return arabicToDecimal(number.toString()).matches("\\d+");
    }

    /**
     * At least 6 characters.
     */
    public static boolean isValidPassword(String password) {
        // A null password throws rather than returning false.
        return password.length() >= 6;
    }

    /**
     * Persian and Arabic-Indic digits to 0-9.
     */
    public static String arabicToDecimal(String number) {
        char[] chars = number.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            // Both ranges hold ten consecutive digits, so the offset from the range start is the
            // digit: U+06F5 minus U+06F0 is 5, giving '5'. Other characters stay and the length is
            // unchanged.
            if (c >= '\u06F0' && c <= '\u06F9')
                chars[i] = (char) (c - '\u06F0' + '0');
            else if (c >= '\u0660' && c <= '\u0669')
                chars[i] = (char) (c - '\u0660' + '0');
        }
        return new String(chars);
    }

    /**
     * A short date of the form MM/dd/yyyy, or null when it is not one.
     */
    public static Date convertDate(String date) {
        try {
            // Locale.US keeps parsing independent of the default locale changeLanguage sets. The
            // format is lenient and parse reads only a leading match, so a month of 13 rolls into
            // the next year and trailing text is ignored instead of giving null.
            return new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(arabicToDecimal(date));
        } catch (java.text.ParseException e) {
            return null;
        }
    }

    public static String randomString(int length) {
        // 62 letters and digits; nextInt(62) picks each position uniformly. A length of 0 gives ""
        // and a negative length throws from the StringBuilder constructor.
        final String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }
    ///endregion

    ///region Device and app

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already begins with it: maker "Acme" with
        // model "Acme X1" or with model "X1" both give "Acme X1". The check is case-sensitive.
        return model.startsWith(manufacturer) ? model : manufacturer + " " + model;
    }

    /**
     * This and the two getters below return build-time values from BuildConfig, not values read
     * from the installed package at run time.
     */
    public static String getPackageName() {
        return BuildConfig.APPLICATION_ID;
    }

    public static int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
    ///endregion

    ///region Images

    public static Picasso getImageLoader(Context context) {
        if (imageLoader == null)
            imageLoader = new Picasso.Builder(context.getApplicationContext()).build();
        return imageLoader;
    }

    /**
     * Crops a bitmap to a circle.
     */
    public static class CircleTransform implements Transformation {
        @Override
        public Bitmap transform(Bitmap source) {
            // Takes the centred square of the shorter side: a 300x200 source gives size 200 cut
            // from x 50, y 0.
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap squared = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
            // createBitmap can return the source itself when the square is the whole bitmap, so
            // the source is recycled here only when a new bitmap was made; Picasso expects a
            // transformation returning a new bitmap to recycle its input.
            if (squared != source)
                source.recycle();

            Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The shader bitmap is the same size as the result, so pixels map one to one; the
            // circle of radius size/2 centred at (r, r) touches all four edges and the corners
            // stay transparent in the ARGB_8888 result.
            paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            float r = size / 2f;
            new Canvas(result).drawCircle(r, r, r, paint);
            // The pixels are now drawn into result, so squared, which may be the original source,
            // is no longer needed.
            squared.recycle();
            return result;
        }

        @Override
        public String key() {
            // Picasso adds this key to its cache key, so every CircleTransform counts as the same
            // transformation.
            return "circle";
        }
    }

    private static Bitmap drawableToBitmap(Drawable drawable, int width, int height, float scaleX, float scaleY) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The drawable is centred at the scaled size: a 100x100 canvas with scale 0.5 gives bounds
        // 25..75, leaving a transparent margin; a scale above 1 overflows and is clipped at the
        // edges.
        int w = (int) (width * scaleX), h = (int) (height * scaleY);
        int left = (width - w) / 2, top = (height - h) / 2;
        drawable.setBounds(left, top, left + w, top + h);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap getCircularBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // Drawables without an intrinsic size, such as plain colours, report -1, so a 200 px side
        // is used instead.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 200;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 200;
        return new CircleTransform().transform(drawableToBitmap(drawable, width, height, 1, 1));
    }

    /**
     * The drawable on a width x height picture, drawn at scaleX / scaleY of it in the middle.
     */
    public static Drawable scaleImage(Context context, int drawableRes, int width, int height, float scaleX, float scaleY) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // Passing the resources gives the BitmapDrawable the screen density for its own sizing.
        return new BitmapDrawable(context.getResources(), drawableToBitmap(drawable, width, height, scaleX, scaleY));
    }

    /**
     * Saves the bitmap as a PNG picture in the device's pictures and returns its content Uri, which
     * a share intent can read.
     */
    public static Uri getImageUri(Context context, Bitmap bitmap) {
        ContentValues values = new ContentValues();
        // The millisecond timestamp keeps names distinct between calls.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "chart_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Any failure opening or writing the stream returns null instead of throwing.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            return null;
        }
        return uri;
    }

    /**
     * The picture as Base64 JPEG text (no line breaks), or "" when it cannot be read.
     */
    public static String getBase64Image(Activity activity, Uri uri) {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // decodeStream gives null for data that is not a picture; the exception from
            // compressing null is caught and ends in "".
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Re-encoding as JPEG at quality 80 shrinks the data and drops any transparency; the
            // picture is decoded at full size first.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            // NO_WRAP keeps the text on one line so it fits in a single field value.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }
    ///endregion
}
