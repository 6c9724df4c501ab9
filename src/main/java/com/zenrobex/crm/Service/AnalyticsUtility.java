/*
 * Static hooks for screen and event tracking; the short overloads fill in a default name, either
 * the activity's simple class name or the action itself, and then forward.
 */
package com.zenrobex.crm.Service;

import android.app.Activity;

public class AnalyticsUtility {

    public static void setActivity(Activity mActivity) {
        setActivity(mActivity, mActivity.getClass().getSimpleName());
    }

    public static void setActivity(Activity mActivity, String name) {
    }

    public static void setEvent(Activity activity, String action) {
        setEvent(activity, action, action);
    }

    public static void setEvent(Activity activity, String action, String actionLabel) {
    }

}
