/*
 * Shows a splash screen with one sentence from GlobalValue.SPLASH_SENTENCE_PERSIAN, moving to the
 * next sentence on each launch by storing an index in MyPreferences. After Delay milliseconds a
 * Timer task opens the login screen when UserCurrent has no loginId and MainActivity otherwise,
 * then finishes the splash. onDestroy cancels the timer, so leaving the splash before the delay
 * stops that navigation.
 */
package com.zenrobex.crm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.zenrobex.crm.Module.Account.LoginWithUsernameActivity;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.GlobalValue;
import com.zenrobex.crm.Service.MyPreferences;
import com.zenrobex.crm.Service.Utility;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenActivity extends Activity{

    /**
     * Wait before leaving the splash, in milliseconds.
     */
    long Delay = 3000;
    Context mContext;
    Activity mActivity;

    /**
     * Preference key holding the index of the sentence to show on the next launch.
     */
    private static final String SPLASH_SENTENCE_INDEX = "splash";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        // Set fields and objects
        mContext = getApplicationContext();
        mActivity = this;
        Utility.changeStatusColor(this, R.color.colorPrimaryDark);

        // Show the next splash sentence, wrapping to the first one
        String preferenceIndex = MyPreferences.get(SPLASH_SENTENCE_INDEX);
        // An empty preference, as on first launch, starts at 0. With three sentences, a stored "3"
        // is past the last index 2, so it wraps to 0 and "1" is stored for next time.
        int nextWordIndex = preferenceIndex.isEmpty() ? 0 : Integer.parseInt(preferenceIndex);
        nextWordIndex = nextWordIndex > GlobalValue.SPLASH_SENTENCE_PERSIAN.length - 1 ? 0 : nextWordIndex;
        String sentence = GlobalValue.SPLASH_SENTENCE_PERSIAN[nextWordIndex];
        FontFace.instance.setFontBold(findViewById(R.id.txtDetail), sentence);
        MyPreferences.set(SPLASH_SENTENCE_INDEX, String.valueOf(nextWordIndex + 1));

        // run app
        runApp();
    }

    private Timer timer;

    @Override
    protected void onDestroy() {
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    // App delay.
    private void runApp(){
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // No user logged in yet: show the login screen.
                if(UserCurrent.getInstance().loginId.isEmpty()){

                    Intent intent = new Intent(mContext, LoginWithUsernameActivity.class);
                    startActivity(intent);

                }else{

                    Intent intent = new Intent(mContext, MainActivity.class);
                    // isFirstStart is true here, while the restart from settings passes false.
                    intent.putExtra("isFirstStart", true);
                    startActivity(intent);
                }

                // Finishing removes the splash from the back stack; the transition fades it out
                // with no enter animation for the next screen.
                finish();
                overridePendingTransition(0,R.anim.fade_out);
            }
        }, Delay);
    }

}
