/*
 * Screen where the user enters a numeric verification code of up to six digits and submits it; an
 * empty field gets an error and focus instead of a request. On submit the keyboard is hidden, the
 * OK button is disabled and a staged loading animation hides the form. The code goes to
 * UserCurrent.verifyMobileNumber; on success the returned server, domain, user code and password
 * are copied into the shared UserCurrent instance and a login call follows. A failure in either
 * call goes through resetAnimation, which restores the form. mWebService and loadingTimer hold the
 * pending request and timer so onDestroy can cancel them.
 */
package com.garralin.crm.Module.Account;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.ResizeAnimation;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.Timer;

public class VerifyPhoneNumberActivity extends AppCompatActivity {

    // UI Variables
    private LinearLayout    login_back;
    private ScrollView      login_form_scroll;

    private RelativeLayout  layoutLoading;
    private AppCompatImageView  imgLoading;
    private TextView    txtLoading;

    private EditText    txtVerifyNumber;
    private Button      btnOk;

    private TextView    btnNotHaveVerifyCode;

    // Other
    private Activity    mActivity;
    private Context     mContext;
    private boolean     verifyCheckDelay = true;
    /**
     * Timer that swaps the loading label 5000 ms after submit; cancelled by resetAnimation and
     * onDestroy.
     */
    private Timer loadingTimer;

    /**
     * Shared UserCurrent instance; verification results are written into it before it is handed to
     * the login call.
     */
    private UserCurrent mUser;

    // Network Variables
    private WebService mWebService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView so any language change it makes applies to the layout being
        // inflated.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_account_verify_phone);

        // Keeps the soft keyboard closed when the screen opens, even though the code field is on
        // it.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mActivity = this;
        mContext = getApplicationContext();
        mUser = UserCurrent.getInstance();
        // Change Status Color of Operator Bar ...
        Utility.changeStatusColor(mActivity,R.color.colorPrimaryDark);

        // Analytics
        AnalyticsUtility.setActivity(mActivity);

        // UI Variables
        login_back = (LinearLayout) findViewById(R.id.login_back);
        login_form_scroll = (ScrollView)findViewById(R.id.login_form_scroll);

        layoutLoading = (RelativeLayout) findViewById(R.id.layoutLoading);
        imgLoading  = (AppCompatImageView)findViewById(R.id.imgLoading);
        txtLoading  = (TextView)findViewById(R.id.txtLoading);

        // Custom Fonts Apply
        FontFace.instance.setFontRange(findViewById(R.id.txtLogin) , findViewById(R.id.txtVerifyCode));

        // Code Text ......................
        RelativeLayout layoutVerifyNumber = (RelativeLayout) findViewById(R.id.layoutVerifyNumber);
        // The code field sits inside a reusable row layout, so it is looked up within that row by
        // the row's generic editText id.
        this.txtVerifyNumber = (EditText)layoutVerifyNumber.findViewById(R.id.editText);

        txtVerifyNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Digits only and at most 6 characters; the length filter rejects anything typed or pasted
        // past the sixth character.
        txtVerifyNumber.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        // Gives the row its hint text and numeric icon.
        setEditTextUI( layoutVerifyNumber, R.string.abc_verify_code, CommunityMaterial.Icon.cmd_numeric);
        //................................

        // OK Button .......................
        btnOk = (Button) findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyPhoneNumber();
            }
        });
        //................................

        // Not Have Code
        btnNotHaveVerifyCode = (TextView) findViewById(R.id.btnNotHaveVerifyCode);
        FontFace.instance.setFont(btnNotHaveVerifyCode);
        btnNotHaveVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                        .setMessage(R.string.abc_call_for_receive_verify_code)
                        .setCancelable(true)
                        .setPositiveButton(R.string.abc_call, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // ACTION_DIAL only opens the dialer with the number filled in; the
                                // user still places the call, so no call permission is needed.
                                Intent phone_intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel","5550123",null));
                                startActivity(phone_intent);
                            }
                        })
                        .show();


                // Dialog views exist only after show(); a failure in the font calls is swallowed
                // so the dialog still works with default fonts.
                try {
                    FontFace.instance.setFont(alertDialog.findViewById(android.R.id.message));
                    FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button1));
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both fields are set only once a verification starts, hence the null checks.
        if (mWebService != null) {
            mWebService.cancel();
        }
        if (loadingTimer != null) {
            loadingTimer.cancel();
        }
    }
    //region ===================== UI RELATED TO===============================

    private void setEditTextUI( RelativeLayout v,int iTitleId, IIcon ico) {

        int IconColor = Color.parseColor("#bbbbbb");
        EditText txtHolder = (EditText) v.findViewById(R.id.editText);
        ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);


        // Hint comes from the string resource passed by the caller.
        txtHolder.setHint(iTitleId);


        FontFace.instance.setFont(txtHolder);

        // Icon is drawn in the fixed grey so it matches the hint colour.
        IconicsDrawable icon = new IconicsDrawable(mContext, ico).color(IconColor);
        imgIcon.setImageDrawable(icon);

    }

    //endregion

    //region====================== SIGN IN RELATED TO=========================
    private void verifyPhoneNumber() {
        // Reset errors.
        txtVerifyNumber.setError(null);

        // Store values at the time of the verify attempt.
        String verifyNumberStr = txtVerifyNumber.getText().toString() ;


        View focusView = null;
        boolean cancel = false;


        // Error text is built as a font-styled span so the error popup uses the app font.
        SpannableStringBuilder mSpannable = FontFace.instance.getSpannable(getString(R.string.error_field_required));


        // Check that a verify code was entered.
        if (TextUtils.isEmpty(verifyNumberStr)) {
            txtVerifyNumber.setError(mSpannable);
            focusView = txtVerifyNumber;
            cancel = true;
        }


        // With an error, nothing is sent and focus moves to the field so its error popup shows.
        if (cancel) {
            // There was an error; don't attempt verification and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            //Check the keyboard to Hide
            View view = this.getCurrentFocus();
            // getCurrentFocus is null when no view has focus, in which case there is no keyboard
            // to hide.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            // Create Box Animation ================
            btnOk.setEnabled(false);
            // Disabling the button first stops repeated taps from starting a second request;
            // resetAnimation enables it again after an error.
            startAnimation();
            // =======================================

            loadingTimer = Utility.setTimeOut(mActivity, 5000, new Utility.setTimeOutCallback() {
                @Override
                public void callback() {
                    // Runs after the 5000 ms delay unless the timer is cancelled first, replacing
                    // the waiting label set in startAnimation.
                    FontFace.instance.setFontBold(txtLoading,getString(R.string.abc_creating_database));
                }
            });

            // On success mWebService is reassigned to the login request, so onDestroy cancels
            // whichever request is current.
            mWebService = UserCurrent.verifyMobileNumber(mActivity,mUser, verifyNumberStr, new UserCurrent.LoginCallback() {
                @Override
                public void success(UserCurrent mUserGetted) {
                    // Only connection and credential fields are taken from the returned user;
                    // isDemo is set to true regardless of the response, and the updated shared
                    // user is what login receives.
                    mUser.serverURL = mUserGetted.serverURL;
                    mUser.domain = mUserGetted.domain;
                    mUser.usercode = mUserGetted.usercode;
                    mUser.password = mUserGetted.password;
                    mUser.isDemo = true;

                    // Start Login

                     mWebService = UserCurrent.login(mActivity, mUser, new UserCurrent.LoginCallback() {
                         @Override
                         public void success(UserCurrent mUserGetted) {
                             // Analytics
                             AnalyticsUtility.setEvent(mActivity,"login","mobile");
                         }

                         @Override
                         public void error(String MessageError) {
                             // Login failure restores the form the same way as a verification
                             // failure.
                             resetAnimation(MessageError);
                         }
                     });
                }

                @Override
                public void error(final String MessageError) {
                    resetAnimation(MessageError);
                }
            });
        }
    }

    /**
     * Waits 3000 ms, then shows the error as a 2000 ms toast, cancels the label timer and reverses
     * startAnimation: the loading panel moves off-screen, the background shrinks to 300 dp, the
     * form returns to top margin 0 and the button is enabled. The wait lets the slide-ins, which
     * finish at most 400 ms delay plus 500 ms after submit, end before they are undone.
     */
    private void resetAnimation(final String MessageError){
        // Create Box Animation ================
        Utility.setTimeOut(mActivity, 3000, new Utility.setTimeOutCallback() {
            @Override
            public void callback() {
                Utility.showToast(mActivity, MessageError, 2000);
                loadingTimer.cancel();
                hideLoading();
                showMinimumBg();
                showBox();
                btnOk.setEnabled(true);
            }
        });
        // ======================================
    }
    //endregion


    //region ========================= Animation Related methods ==============================
    private void startAnimation() {

        // Steps are staggered by their own start delays: background resize over 200 ms at once,
        // form slides away after 200 ms, loading panel slides in after 400 ms.
        showMaximumBg();
        hideBox();
        showLoading();
        startAnimLogo();
        FontFace.instance.setFontBold(txtLoading ,getString(R.string.abc_waiting));
    }

    private void hideBox(){
        // Top margin animates from 0 to the full screen height, pushing the form below the screen;
        // on a 1920 px tall display it ends at topMargin 1920.
        ValueAnimator anim = ValueAnimator.ofInt(0, getScreenHeight());

        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int val = (Integer) animator.getAnimatedValue();

                // Fresh MATCH_PARENT params on each frame, so any other RelativeLayout rules on
                // the view are replaced, not kept.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.topMargin = val;

                login_form_scroll.setLayoutParams(layoutParams);
            }
        });
        anim.setStartDelay(200);
        anim.setDuration(500);
        anim.start();

    }

    /**
     * Puts the form back at top margin 0 at once, without animation.
     */
    private void showBox(){

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.topMargin = 0;
        login_form_scroll.setLayoutParams(layoutParams);



    }

    /**
     * Slides the panel from its own height above the top edge down to a quarter of the screen
     * height; a 400 px panel on a 1920 px screen goes from topMargin -400 to 480. If the panel has
     * not been laid out yet getHeight is 0 and the slide starts at 0.
     */
    private void showLoading() {

        //show view
        layoutLoading.setVisibility(View.VISIBLE);

        //anim it
        ValueAnimator anim = ValueAnimator.ofInt( layoutLoading.getHeight() *-1, getScreenHeight()/4 );
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                int val = (Integer) animator.getAnimatedValue();

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.topMargin = val;

                layoutLoading.setLayoutParams(layoutParams);
            }
        });
        anim.setStartDelay(400);
        anim.setDuration(500);
        anim.start();

    }

    private void hideLoading() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Moves the panel up by 500 dp in pixels, above the top edge for any panel shorter than
        // that.
        layoutParams.topMargin = ((int) Utility.convertDpToPixel(500, mContext)) * -1;
        layoutLoading.setLayoutParams(layoutParams);
    }

    private void showMaximumBg(){
        // Grows the background to the full screen height in pixels over 200 ms.
        ResizeAnimation resizeAnimation = new ResizeAnimation(login_back, getScreenHeight());
        resizeAnimation.setDuration(200);
        login_back.startAnimation(resizeAnimation);
    }

    private void showMinimumBg(){
        // Target is 300 dp converted to pixels for the screen density, e.g. 900 px at a 3x
        // density.
        ResizeAnimation resizeAnimation = new ResizeAnimation(login_back, (int) Utility.convertDpToPixel(300, mContext));
        resizeAnimation.setDuration(500);
        login_back.startAnimation(resizeAnimation);
    }

    private void startAnimLogo(){
        // Any failure to create or start the animated logo is ignored, so loading continues
        // without the logo animation.
        try {
            AnimatedVectorDrawableCompat avd = AnimatedVectorDrawableCompat.create(mContext, R.drawable.logo_vector_anim);
            imgLoading.setImageDrawable(avd);
            avd.start();
        }catch (Exception e){
        }
    }

    /**
     * Pixel height of the default display as reported by Display.getSize, used as the travel
     * distance for the form and loading panel.
     */
    private int getScreenHeight(){
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int height = size.y;
        return height;
    }
    //endregion

}
