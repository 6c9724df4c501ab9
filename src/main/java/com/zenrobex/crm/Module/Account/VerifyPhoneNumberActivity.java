/*
 * Lets the user enter a numeric verification code and, if it is not empty, sends it with the
 * shared UserCurrent to UserCurrent.verifyMobileNumber. On success it copies the returned server
 * address and credentials into that shared user, marks it as demo, and starts UserCurrent.login.
 * While the requests run, the form slides off screen, the background grows and a loading panel
 * with an animated logo slides in. An error from either request restores the form after a delay.
 * The current WebService and the loading timer are kept in fields so onDestroy can cancel them.
 */
package com.zenrobex.crm.Module.Account;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.GlobalValue;
import com.zenrobex.crm.Service.ResizeAnimation;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.Timer;

public class VerifyPhoneNumberActivity extends AppCompatActivity {
    private Activity mActivity;
    private Context mContext;
    private UserCurrent mUser;
    private WebService mWebService;

    private EditText txtVerifyNumber;

    private TextView btnNotHaveVerifyCode;
    private Button btnOk;

    private RelativeLayout layoutLoading;
    private TextView txtLoading;
    private AppCompatImageView imgLoading;
    private Timer loadingTimer;


    private LinearLayout login_back;
    private ScrollView login_form_scroll;

    private boolean verifyCheckDelay=true;


    @Override
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_account_verify_phone);

        // Keeps the soft keyboard closed when the screen first opens, until the user taps the
        // field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity=this;
        // The application context is used only for icon drawables and dp conversion.
        mContext=getApplicationContext();
        // This is the shared singleton user, and verification success writes its server fields and
        // credentials into it before logging in.
        mUser =UserCurrent.getInstance();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        login_back =findViewById(R.id.login_back);
        login_form_scroll =findViewById(R.id.login_form_scroll);

        layoutLoading =findViewById(R.id.layoutLoading);
        imgLoading =findViewById(R.id.imgLoading);
        txtLoading =findViewById(R.id.txtLoading);

        FontFace.instance.setFontRange(findViewById(R.id.txtLogin), findViewById(R.id.txtVerifyCode));


        RelativeLayout layoutVerifyNumber=findViewById(R.id.layoutVerifyNumber);


        txtVerifyNumber =layoutVerifyNumber.findViewById(R.id.editText);
        txtVerifyNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The numeric input type shows a digit keyboard, and the length filter caps typing at
        // VERIFY_CODE_LENGTH characters; validation later checks only for emptiness, so a shorter
        // code is still sent.
        txtVerifyNumber.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(GlobalValue.VERIFY_CODE_LENGTH) });




        setEditTextUI(layoutVerifyNumber, R.string.abc_verify_code, CommunityMaterial.Icon3.cmd_numeric);

        btnOk =findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(view -> verifyPhoneNumber());

        btnNotHaveVerifyCode =findViewById(R.id.btnNotHaveVerifyCode);
        FontFace.instance.setFont(btnNotHaveVerifyCode);
        btnNotHaveVerifyCode.setOnClickListener(view -> {
            AlertDialog alert = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.abc_call_for_receive_verify_code)
                    .setCancelable(true)
                    .setPositiveButton(R.string.abc_call, (dialog, id) -> startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "02155500000", null))))
                    .show();
            // The dialog's message and button views can only be looked up after show() has built
            // them.
            try {
                FontFace.instance.setFont(alert.findViewById(android.R.id.message));
                FontFace.instance.setFont(alert.findViewById(android.R.id.button1));
            } catch (Exception e){
            }
        });

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the request in flight and the pending loading-text timer, since both were started
        // from this screen.
        if(mWebService!=null)
            mWebService.cancel();
        if(loadingTimer!=null)
            loadingTimer.cancel();
    }


    private void setEditTextUI(RelativeLayout layoutEdit, int textHint, IIcon icon){
        int textColor = Color.parseColor("#bbbbbb");

        EditText mEdit =layoutEdit.findViewById(R.id.editText);
        ImageView mImg =layoutEdit.findViewById(R.id.imgIcon);

        mEdit.setHint(textHint);
        FontFace.instance.setFont(mEdit);
        // The block returns null because the Kotlin-typed apply callback expects a Unit result.
        mImg.setImageDrawable(new IconicsDrawable(mContext, icon).apply(icon1 -> {
            icon1.setColorList(ColorStateList.valueOf(textColor));
            return null;
        }));
    }





    private void verifyPhoneNumber(){

        // Clears any earlier error so a now-valid entry does not keep showing the old message.
        txtVerifyNumber.setError(null);
        String verifyNumber = txtVerifyNumber.getText().toString();


        SpannableStringBuilder ssb;


        boolean cancel = false;
        View focusView = null;


        // Only emptiness is checked, so for example "12" passes even if VERIFY_CODE_LENGTH is
        // larger.
        if (TextUtils.isEmpty(verifyNumber)) {
            ssb = FontFace.instance.getSpannable(getString(R.string.error_field_required));

            txtVerifyNumber.setError(ssb);
            focusView = txtVerifyNumber;
            cancel = true;
        }


        // On a validation error, focus moves to the field and nothing is sent; otherwise the
        // keyboard is hidden before the loading UI covers the screen.
        if (cancel)
            focusView.requestFocus();
        else {
            View view = getCurrentFocus();
            if (view != null)
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);


            // Blocks a second submission while a request runs; only resetAnimation turns the
            // button back on.
            btnOk.setEnabled(false);
            startAnimation();

            // If the requests are still running after 5000 ms, the loading text switches to the
            // creating-database message.
            loadingTimer =Utility.setTimeOut(mActivity, 5000, () -> {
                FontFace.instance.setFontBold(txtLoading, getString(R.string.abc_creating_database));
            });


            // mWebService is reassigned to the login call below, so onDestroy always cancels
            // whichever request is current.
            mWebService = UserCurrent.verifyMobileNumber(mActivity, mUser, verifyNumber, new UserCurrent.LoginCallback() {
                @Override
                public void success(UserCurrent verifiedUser) {
                    //Login-------------------------------------------
                    mUser.serverURL = verifiedUser.serverURL;
                    // Only the server address, domain and credentials come from the verified user;
                    // other fields of the shared user keep their values.
                    mUser.domain = verifiedUser.domain;
                    mUser.usercode = verifiedUser.usercode;
                    mUser.password = verifiedUser.password;
                    mUser.isDemo = true;

                    mWebService = UserCurrent.login(mActivity, mUser, new UserCurrent.LoginCallback() {
                        @Override
                        public void success(UserCurrent user) {
                            // Success here only logs an analytics event, and the loading UI is not
                            // restored in this method.
                            AnalyticsUtility.setEvent(mActivity, "login", "mobile");
                        }
                        @Override
                        public void error(String message) {
                            resetAnimation(message);
                        }
                    });
                }

                @Override
                public void error(String message) {
                    resetAnimation(message);
                }
            });
        }
    }

    /**
     * Waits 3000 ms, then shows the message for 2000 ms, cancels the loading timer and reverses
     * startAnimation; an error at 1 s restores the form at 4 s, before the 5 s text change.
     */
    private void resetAnimation(String message){
        Utility.setTimeOut(mActivity, 3000, () -> {
            Utility.showToast(mActivity, message, 2000);

            loadingTimer.cancel();
            hideLoading();
            showMinimumBg();
            showBox();
            btnOk.setEnabled(true);
        });
    }



    /**
     * The stages overlap: the background resize runs 200 ms, the form slides out after 200 ms, and
     * the loading panel slides in after 400 ms, each lasting 500 ms.
     */
    private void startAnimation(){
        showMaximumBg();
        hideBox();
        showLoading();
        startAnimLogo();

        FontFace.instance.setFontBold(txtLoading, getString(R.string.abc_waiting));
    }

    private void hideBox(){
        int startTopMargin = 0;
        int endTopMargin = getScreenHeight();

        // Animates the form's top margin from 0 to the full screen height, pushing it below the
        // visible area; fresh MATCH_PARENT params are set on each frame.
        ValueAnimator anim = ValueAnimator.ofInt(startTopMargin, endTopMargin);
        anim.addUpdateListener(valueAnimator -> {
            int newTop=(Integer)valueAnimator.getAnimatedValue();

            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.topMargin = newTop;
            login_form_scroll.setLayoutParams(lp);
        });

        anim.setStartDelay(200);
        anim.setDuration(500);
        anim.start();
    }

    private void showBox(){
        // Puts the form back at the top at once, with no animation.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.topMargin = 0;
        login_form_scroll.setLayoutParams(lp);
    }

    private void showLoading(){
        layoutLoading.setVisibility(View.VISIBLE);

        // Starts one panel height above the top edge and ends a quarter of the way down; for a 200
        // px panel on a 1920 px screen this runs from -200 to 480.
        int startTopMargin = layoutLoading.getHeight() * -1;
        int endTopMargin = getScreenHeight() / 4;

        ValueAnimator anim = ValueAnimator.ofInt(startTopMargin, endTopMargin);
        anim.addUpdateListener(valueAnimator -> {
            int newTop=(Integer)valueAnimator.getAnimatedValue();

            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.topMargin = newTop;
            layoutLoading.setLayoutParams(lp);
        });

        anim.setStartDelay(400);
        anim.setDuration(500);
        anim.start();
    }

    private void hideLoading(){
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Moves the panel 500 dp above the top edge at once, so the next showLoading slides it in
        // from off screen.
        lp.topMargin = ((int) Utility.convertDpToPixel(500, mContext)) * -1;
        layoutLoading.setLayoutParams(lp);
    }


    private void showMaximumBg(){
        // The background target height is the full screen height.
        ResizeAnimation a = new ResizeAnimation(login_back, getScreenHeight());
        a.setDuration(200);
        login_back.startAnimation(a);
    }

    private void showMinimumBg(){
        // The background target height is 300 dp, converted to pixels for this device.
        ResizeAnimation a = new ResizeAnimation(login_back, (int) Utility.convertDpToPixel(300, mContext));
        a.setDuration(500);
        login_back.startAnimation(a);
    }

    private void startAnimLogo(){
        try{
            AnimatedVectorDrawableCompat avd = AnimatedVectorDrawableCompat.create(mContext, R.drawable.logo_vector_anim);
            imgLoading.setImageDrawable(avd);
            avd.start();
        } catch (Exception e){
        }
    }

    private int getScreenHeight(){
        // The height is the pixel height reported by Display.getSize for the default display.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size.y;
    }
}
