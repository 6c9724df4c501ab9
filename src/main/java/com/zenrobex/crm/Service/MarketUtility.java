/*
 * Builds app-store links and intents for an app listing and drives a one-time rating prompt.
 * getLinkMarket turns a package name into a web URL for the chosen market_mode. getLinkIntent then
 * rewrites a store web link into that store app's own URI scheme when its package is installed,
 * and otherwise opens the plain link. showDialogRate reads the "rate_it" flag through
 * MyPreferences and, on the positive answer, calls showRate, which targets
 * GlobalValue.APP_MARKET's store app and falls back to the Play web page.
 */
package com.zenrobex.crm.Service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.zenrobex.crm.R;

import java.util.HashMap;
import java.util.Map;

public class MarketUtility {

    /**
     * Uses the build-wide GlobalValue.APP_MARKET as the store.
     */
    public static String getLinkMarket(String PackageName) {
        return getLinkMarket(PackageName, GlobalValue.APP_MARKET);
    }

    public static String getLinkMarket(String PackageName, market_mode APP_MARKET) {
        String linkmarket = PackageName;
        switch (APP_MARKET) {
            case cafebazaar: {
                linkmarket = "http://cafebazaar.ir/app/" + PackageName;
                break;
            }
            case myket: {
                linkmarket = "http://myket.ir/app/" + PackageName;
                break;
            }
            case play: {
                linkmarket = "https://play.google.com/store/apps/details?id=" + PackageName;
                break;
            }
        }
        return linkmarket;
    }

    /**
     * Chains the two steps: package name to web link, then web link to intent.
     */
    public static Intent getLinkIntent(Context context, String PackageName, market_mode APP_MARKET) {
        return getLinkIntent(context, getLinkMarket(PackageName, APP_MARKET));
    }

    /**
     * The branch is chosen by substring, so any link containing "cafebazaar" anywhere takes the
     * first branch. When the matching store package is not installed, control falls through to the
     * generic ACTION_VIEW intent at the end. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context
     * start the result.
     */
    public static Intent getLinkIntent(Context context, String link) {

        if (link.contains("cafebazaar")) {

            if (Utility.appInstalledOrNot(context, "com.farsitel.bazaar")) {

                link = link.replace("http://cafebazaar.ir/app/", "");
                link = link.replace("https://cafebazaar.ir/app/", "");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("bazaar://details?id=" + link));
                // Pinning the package sends the intent straight to the store app rather than to
                // any app that handles the scheme.
                intent.setPackage("com.farsitel.bazaar");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return intent;
            }

        } else if (link.contains("myket")) {

            if (Utility.appInstalledOrNot(context, "ir.mservices.market")) {

                link = link.replace("http://myket.ir/app/", "");
                link = link.replace("https://myket.ir/app/", "");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The stripped package id is embedded between "package=" and ";end" of this
                // intent-style URI.
                intent.setData(Uri.parse("myket://application/#Intent;scheme=myket;package=" + link + ";end"));
                return intent;
            }

        } else if (link.contains("iranapps")) {

            if (Utility.appInstalledOrNot(context, "ir.tgbs.android.iranapp")) {

                link = link.replace("http://iranapps.ir/app/", "");
                link = link.replace("https://iranapps.ir/app/", "");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("iranapps://app/" + link));
                return intent;
            }
        }

        // Used for links matching no store, and for a matched store whose app is absent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Shows the dialog only while "rate_it" is empty, which is also what MyPreferences.get returns
     * on a missing key or an error. Once the positive button stores "1", later calls just finish
     * the activity. The negative button finishes without storing, so the prompt appears again next
     * time. Cancelling the dialog runs neither handler.
     */
    public static void showDialogRate(final Activity activity) {
        String rate_record = MyPreferences.get("rate_it");
        if (rate_record.isEmpty()) {
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();

            alertDialog.setTitle(activity.getString(R.string.app_name));
            alertDialog.setMessage("\u0628\u0647 \u0627\u06cc\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 5 \u0633\u062a\u0627\u0631\u0647 \u0645\u06cc \u062f\u0647\u06cc\u062f\u061f\u061f");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "\u0628\u0644\u0647 \u062d\u062a\u0645\u0627", (dialog, which) -> {
                showRate(activity);
                MyPreferences.set("rate_it", "1");
            });


            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "\u062e\u06cc\u0631", (dialog, which) -> {
                activity.finish();
            });

            alertDialog.show();

            // The fonts are set after show(), since the dialog's views are looked up on the shown
            // dialog. Any exception from these calls is ignored, so the dialog stays usable with
            // default fonts.
            try {
                FontFace.instance.setFont(alertDialog.findViewById(
                        android.R.id.button1));
                FontFace.instance.setFont(alertDialog.findViewById(
                        android.R.id.button2));
                FontFace.instance.setFont(alertDialog.findViewById(
                        android.R.id.message));
                FontFace.instance.setFont(alertDialog.findViewById(
                        android.R.id.title));
            } catch (Exception ignored) {

            }

        } else {
            activity.finish();
        }
    }

    /**
     * For cafebazaar the code sends ACTION_EDIT on the details URI, pinned to the store package.
     * For myket it opens the comment URI. Each returns after starting its intent. If the store app
     * is missing, if APP_MARKET is play, or if either startActivity throws, control reaches the
     * Play web link below.
     */
    public static void showRate(Activity activity) {
        try {
            if (GlobalValue.APP_MARKET == market_mode.cafebazaar) {

                if (Utility.appInstalledOrNot(activity, "com.farsitel.bazaar")) {

                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setData(Uri.parse("bazaar://details?id=" + activity.getPackageName()));
                    intent.setPackage("com.farsitel.bazaar");
                    activity.startActivity(intent);
                    return;
                }

            } else if (GlobalValue.APP_MARKET == market_mode.myket) {

                if (Utility.appInstalledOrNot(activity, "ir.mservices.market")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("myket://comment/#Intent;scheme=comment;package=" + activity.getPackageName()
                            + ";end"));
                    activity.startActivity(intent);
                    return;
                }
            }
        } catch (Exception ignored) {

        }

        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
    }

    /**
     * Each constant carries a fixed code from 1 to 3. The static block indexes the constants by
     * that code, so getValue(int) is the reverse of getValue().
     */
    public enum market_mode {
        play(1), cafebazaar(2), myket(3);

        private static final Map<Integer, market_mode> _map = new HashMap<Integer, market_mode>();

        static {
            for (market_mode market : market_mode.values())
                _map.put(market.value, market);
        }

        private final int value;

        market_mode(final int value) {
            this.value = value;
        }

        public static market_mode getValue(int trans) {
            // Returns null for any code other than 1, 2 or 3.
            return _map.get(trans);
        }

        public int getValue() {
            return value;
        }

        /**
         * Gives the label for the store. Play maps to "googlePlay", not to its constant name. A
         * null argument throws at the switch.
         */
        public static String getStr(market_mode market) {
            String _str = "";
            switch (market) {
                case play:
                    _str = "googlePlay";
                    break;
                case myket:
                    _str = "myket";
                    break;
                case cafebazaar:
                    _str = "cafebazaar";
                    break;
            }
            return _str;
        }
    }
}
