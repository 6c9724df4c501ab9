/*
 * Starts the Cordova app by loading its launch URL once the activity is created.
 */
package com.zenrobex.crm;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class ZenrobexCRM extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // launchUrl is inherited from CordovaActivity and is loaded only after super.onCreate has
        // run.
        super.loadUrl(launchUrl);
    }
}
