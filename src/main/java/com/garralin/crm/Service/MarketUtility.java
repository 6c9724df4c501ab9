/*
 * Turns an app package name into a store web link for one of three markets and turns such links
 * into intents. When the matching store app is installed, the intent uses that app's own URI
 * scheme; otherwise it falls back to the plain web link. It also shows a one-time rating dialog
 * whose answer is kept under the "rate_it" preference through MyPreferences. Accepting the dialog
 * opens the rating screen for GlobalValue.APP_MARKET, and declining finishes the calling activity.
 */
package com.garralin.crm.Service;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.garralin.crm.R;

import java.util.HashMap;
import java.util.Map;

public class MarketUtility {

    /**
     * Each market has a numeric code (1 to 3), and _map allows a lookup from the code back to the
     * constant.
     */
    public enum market_mode {
        play(1),
        cafebazaar(2),
        myket(3),;
        private final int value;
        /**
         * Filled in the static block once all constants exist; getValue(int) returns null for an
         * unknown code such as 4.
         */
        private static final Map<Integer, market_mode> _map = new HashMap<Integer, market_mode>();

        static {
            for (market_mode flowMode : market_mode.values())
                _map.put(flowMode.value, flowMode);
        }

        private market_mode(int Value) {
            this.value = Value;
        }

        public static market_mode getValue(int value) {
            return _map.get(value);
        }

        public int getValue() {
            return value;
        }

        public static String getStr(market_mode market) {
            switch (market) {
                case play:
                    return "googlePlay";
                case cafebazaar:
                    return "cafebazaar";
                case myket:
                    return "myket";
            }
            return "";
        }
    }

    public static String getLinkMarket(String pakageName) {
        return getLinkMarket(pakageName, GlobalValue.APP_MARKET);
    }

    public static String getLinkMarket(String pakageName, market_mode market) {
        switch (market) {
            case play:
                pakageName = "https://play.google.com/store/apps/details?id=" + pakageName;
                break;
            case cafebazaar:
                pakageName = "http://cafebazaar.ir/app/" + pakageName;
                break;
            case myket:
                pakageName = "http://myket.ir/app/" + pakageName;
                break;
        }
        return pakageName;
    }

    public static Intent getLinkIntent(Context context, String pakageName, market_mode market) {
        return getLinkIntent(context, getLinkMarket(pakageName, market));
    }

    // opens the link in the market app when it is installed, otherwise as a plain web link
    public static Intent getLinkIntent(Context context, String url) {
        // Markets are matched by substring in the order cafebazaar, myket, iranapps, so any URL
        // containing "cafebazaar" is routed to the first branch; iranapps has no enum constant and
        // is reached only through a raw URL.
        if (url.contains("cafebazaar")) {
            if (Utility.appInstalledOrNot(context, "com.farsitel.bazaar")) {
                // Removing both the http and https prefixes leaves just the package id; a URL
                // without either prefix is passed through whole as the id.
                url = url.replace("http://cafebazaar.ir/app/", "").replace("https://cafebazaar.ir/app/", "");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("bazaar://details?id=" + url));
                intent.setPackage("com.farsitel.bazaar");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                return intent;
            }
        } else if (url.contains("myket")) {
            if (Utility.appInstalledOrNot(context, "ir.mservices.market")) {
                url = url.replace("http://myket.ir/app/", "").replace("https://myket.ir/app/", "");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Myket's intent-style URI carries the package id between "package=" and ";end".
                intent.setData(Uri.parse("myket://application/#Intent;scheme=myket;package=" + url + ";end"));
                return intent;
            }
        } else if (url.contains("iranapps")) {
            if (Utility.appInstalledOrNot(context, "ir.tgbs.android.iranapp")) {
                url = url.replace("http://iranapps.ir/app/", "").replace("https://iranapps.ir/app/", "");
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("iranapps://app/" + url));
                return intent;
            }
        }

        // Used when no market matched or the matching store app is not installed;
        // FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }


    public static void showDialogRate(final Activity mActivity) {
        // get returns "" for a missing key or on error, so the dialog keeps appearing until "1"
        // has been stored.
        if (MyPreferences.get("rate_it").isEmpty()) {
            AlertDialog mdDialog = new AlertDialog.Builder(mActivity).create();
            mdDialog.setTitle(mActivity.getString(R.string.app_name));
            mdDialog.setMessage("به این برنامه 5 ستاره می دهید؟؟");
            mdDialog.setButton(DialogInterface.BUTTON_POSITIVE, "بله حتما", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showRate(mActivity);
                    // The flag is stored only after showRate returns, so an exception from its
                    // final web-link startActivity leaves the flag unset.
                    MyPreferences.set("rate_it", "1");
                }
            });
            mdDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "خیر", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Declining records nothing, so the dialog is shown again on the next call.
                    mActivity.finish();
                }
            });
            mdDialog.show();
            // The dialog's views exist only after show(); a null view just skips the typeface, and
            // any other failure is ignored so the dialog still appears.
            try {
                FontFace.instance.setFont(mdDialog.findViewById(android.R.id.button1));
                FontFace.instance.setFont(mdDialog.findViewById(android.R.id.button2));
                FontFace.instance.setFont(mdDialog.findViewById(android.R.id.message));
                FontFace.instance.setFont(mdDialog.findViewById(android.R.id.title));
            } catch (Exception ignored) {
            }
        } else mActivity.finish();
    }

    public static void showRate(Activity mActivity) {
        try {
            // The in-app rating screen is used only when APP_MARKET is cafebazaar or myket and
            // that store app is installed; every other case, play included, falls through to the
            // web link below.
            if (GlobalValue.APP_MARKET == market_mode.cafebazaar) {
                if (Utility.appInstalledOrNot(mActivity, "com.farsitel.bazaar")) {
                    // ACTION_EDIT aimed at the Bazaar package opens its rating page for this app.
                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    intent.setData(Uri.parse("bazaar://details?id=" + mActivity.getPackageName()));
                    intent.setPackage("com.farsitel.bazaar");
                    mActivity.startActivity(intent);

                    return;
                }

            } else if (GlobalValue.APP_MARKET == market_mode.myket) {
                if (Utility.appInstalledOrNot(mActivity, "ir.mservices.market")) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("myket://comment/#Intent;scheme=comment;package=" +
                            mActivity.getPackageName() + ";end"));
                    mActivity.startActivity(intent);

                    return;
                }
            }
        } catch (Exception ignored) {
        }

        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                .parse("http://play.google.com/store/apps/details?id=" + mActivity.getPackageName())));
    }
}
