/*
 * Holds a tag string and two methods whose bodies do nothing.
 */
package com.zenrobex.crm;

public class MyFirebaseInstanceIDService {

    private static final String TAG = "MyFirebaseIIDService";

    private void sendRegistrationToServer(String token)
    {
    }

    public void onTokenRefresh() {
    }
}
