/*
 * Shows a splash sentence that changes on each launch and then, after a fixed delay, routes to the
 * login screen or the main screen. The sentence index is kept as a string preference, wraps to 0
 * when past the end of the array, and is saved as the next index. A Timer fires once after Time
 * milliseconds; onDestroy cancels it so no navigation happens after the screen is gone.
 */
package com.garralin.crm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.garralin.crm.Module.Account.LoginWithUsernameActivity;
import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.GlobalValue;
import com.garralin.crm.Service.MyPreferences;
import com.garralin.crm.Service.Utility;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends Activity{

    Context mContext;
    Activity mActivity;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView, or the window feature cannot be applied.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        mContext = getApplicationContext();
        mActivity = this;
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        // Empty on the first launch, which leaves the index at 0.
        String index = MyPreferences.get(SPLASH_SENTENCE_INDEX);
        int i = 0;
        if (!index.equals("")){
            i = Integer.parseInt(index);
        }
        String sentence = "";
        // the language code is fixed to Persian
        if ("fa".equals("fa")){
            // Wraps past the end: with five sentences, a stored 5 fails the bound of 4 and resets
            // to 0.
            if (i > GlobalValue.SPLASH_SENTENCE_PERSIAN.length - 1){
                i = 0;
            }
            sentence = GlobalValue.SPLASH_SENTENCE_PERSIAN[i];
        } else if ("fa".equals("en")){
            if (i > GlobalValue.SPLASH_SENTENCE_ENGLISH.length - 1){
                i = 0;
            }
            sentence = GlobalValue.SPLASH_SENTENCE_ENGLISH[i];
        }
        FontFace.instance.setFontBold(findViewById(R.id.txtDetail), sentence);
        // Saves the next index, for example i=2 stores "3", so each launch shows the following
        // sentence.
        MyPreferences.set(SPLASH_SENTENCE_INDEX,String.valueOf(i + 1));
        runApp();
    }

    /**
     * Splash delay in milliseconds.
     */
    long Time=3000;

    private static final String SPLASH_SENTENCE_INDEX = "splash";

    /**
     * Kept so onDestroy can cancel the pending task.
     */
    private Timer RunSplash;

    @Override
    protected void onDestroy() {
        if (RunSplash != null) {
            RunSplash.cancel();
        }
        super.onDestroy();
    }

    private void runApp(){
        RunSplash=new Timer();
        TimerTask ShowSplash = new TimerTask() {
            @Override
            public void run() {
                if (UserCurrent.getInstance().loginId.equals("")){
                    Intent intent = new Intent(mContext, LoginWithUsernameActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, MainActivity.class);
                    intent.putExtra("isFirstStart", true);
                    startActivity(intent);
                }
                // Finishing removes the splash from the back stack; the fade_out animation
                // replaces the default exit.
                finish();
                overridePendingTransition(0, R.anim.fade_out);
            }
        };
        RunSplash.schedule(ShowSplash,Time);
    }

}
