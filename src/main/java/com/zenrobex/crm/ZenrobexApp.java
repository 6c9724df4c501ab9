package com.zenrobex.crm;

import android.app.Application;
import android.content.Context;

public class ZenrobexApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * The application context, for classes that run before any screen (MyPreferences, FontFace, BlockList).
     */
    public static Context getContext() {
        return context;
    }
}
