/*
 * Reports user actions and screen views from an activity to analytics. Each event goes to Firebase
 * Analytics as a select-content event and also to the Google Analytics tracker held by the
 * application object. Screen views go to that tracker only, and the shorter overloads fill in
 * defaults and delegate.
 */
package com.garralin.crm.Service;

import android.app.Activity;
import android.os.Bundle;

import com.garralin.crm.ZenrobexApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsUtility {
    public static void setEvent(Activity context, String eventName, String contentType) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, eventName);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        // The cast needs the activity's application to be a ZenrobexApp, otherwise it throws
        // ClassCastException after the Firebase event has already been logged.
        Tracker mTracker = ((ZenrobexApp) context.getApplication()).getDefaultTracker();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(eventName)
                .setAction(eventName + " " + contentType)
                .build());
    }
    /**
     * Uses the name as content type as well, so the tracker action reads like "Login Login".
     */
    public static void setEvent(Activity context, String eventName) {
        setEvent(context, eventName, eventName);
    }

    public static void setActivity(Activity context, String activityName) {
        Tracker mTracker = ((ZenrobexApp) context.getApplication()).getDefaultTracker();
        mTracker.setScreenName(activityName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void setActivity(Activity context) {
        setActivity(context, context.getClass().getSimpleName());
    }
}
