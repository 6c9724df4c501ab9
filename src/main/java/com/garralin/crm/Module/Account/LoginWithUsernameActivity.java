/*
 * Shows the username login screen and sends the entered credentials to the server through
 * UserCurrent.login. onCreate builds the four input rows and pre-fills them from the shared
 * UserCurrent singleton. It wires the login, QR-code and demo buttons, and places the QR button
 * and form after the first layout pass. It also opens the intro screen once and any message screen
 * named by the launching intent. LoginUser checks the fields, copies them into the same singleton,
 * and keeps the returned WebService so that the loading dialog's cancel action and onDestroy can
 * stop the request.
 */
package com.garralin.crm.Module.Account;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.Intro.IntroActivity;
import com.garralin.crm.NewVersionAvailableActivity;
import com.garralin.crm.PremiumVersionMessageActivity;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.DateTimeUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.MyPreferences;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.pkmmte.view.CircularImageView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginWithUsernameActivity extends AppCompatActivity {

    /**
     * Shared session object from UserCurrent.getInstance(); it pre-fills the form and receives the
     * new credentials before each login call.
     */
    private UserCurrent mUser;
    /**
     * Request returned by UserCurrent.login; it stays null until the first attempt, which is why
     * onDestroy checks it before cancelling.
     */
    private WebService mWebService;
    private Activity mActivity;
    private Context mContext;
    private EditText txtServerUrl;
    private EditText txtDomain;
    private EditText txtUsername;
    private EditText txtPassword;

    private Button btnLogin;
    private RelativeLayout btnLoginWithQrCode;
    private LinearLayout btnLoginDemo;
    private TextView txtLoginWithQrCode;
    private LinearLayout loginForm;
    /**
     * Storage and camera permissions, assigned on each QR button tap and checked again in
     * onRequestPermissionsResult under request code 11.
     */
    private String[] PERMISSIONS;
    /**
     * Preference key; an empty stored value is taken to mean the intro screen has not been shown
     * yet.
     */
    private final static String INTRO_SHOWED = "introShowed";

    /**
     * Intent extra key; onCreate acts on the values "error_end_domain_time", "error_update_app"
     * and "error_update_server" and ignores any other value.
     */
    public static final String EXTRAS_SHOW_MESSAGE = "showMessage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout is inflated with the chosen language's
        // resources.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_account_login_with_username);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = this;
        mContext = getApplicationContext();
        mUser = UserCurrent.getInstance();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        CircularImageView imgIcon = (CircularImageView) findViewById(R.id.imgIcon);
        FontFace.instance.setFont((TextView) findViewById(R.id.txtLogin));

        Drawable drawable = new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_person)
                .sizeDp(72)
                .paddingDp(18)
                .color(Color.WHITE)
                .backgroundColorRes(R.color.colorPrimary);
        imgIcon.setImageDrawable(drawable);

        loginForm = (LinearLayout) findViewById(R.id.login_form);

        String showMessage = "";
        Bundle data = getIntent().getExtras();
        if (data != null) {
            // Stays empty when the extra is absent, so the message routing at the end of onCreate
            // does nothing.
            showMessage = data.getString(EXTRAS_SHOW_MESSAGE, "");
        }

        //********** Editbox Login

        RelativeLayout layoutServerUrl = (RelativeLayout) findViewById(R.id.layoutServerUrl);
        RelativeLayout layoutDomain = (RelativeLayout) findViewById(R.id.layoutDomain);
        RelativeLayout layoutUsername = (RelativeLayout) findViewById(R.id.layoutUsername);
        RelativeLayout layoutPassword = (RelativeLayout) findViewById(R.id.layoutPassword);

        txtServerUrl = (EditText) layoutServerUrl.findViewById(R.id.editText);
        txtDomain = (EditText) layoutDomain.findViewById(R.id.editText);
        txtUsername = (EditText) layoutUsername.findViewById(R.id.editText);
        txtPassword = (EditText) layoutPassword.findViewById(R.id.editText);
        // Masks the password row; the other three rows keep the input type defined in the shared
        // row layout.
        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        setEditTextUI(layoutServerUrl, R.string.abc_server_url, CommunityMaterial.Icon.cmd_server);
        setEditTextUI(layoutDomain, R.string.abc_domain, CommunityMaterial.Icon.cmd_earth);
        setEditTextUI(layoutUsername, R.string.abc_username, CommunityMaterial.Icon.cmd_account);
        setEditTextUI(layoutPassword, R.string.abc_password, CommunityMaterial.Icon.cmd_lock);

        // Pre-fills from the previous session, so after a failed or earlier login the user only
        // retypes the password.
        txtServerUrl.setText(mUser.serverURL);
        txtDomain.setText(mUser.domain);
        txtUsername.setText(mUser.usercode);

        txtServerUrl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String serverUrl = txtServerUrl.getText().toString().toLowerCase();
                    if (!serverUrl.contains("http://") && !serverUrl.contains("https://")) {
                        serverUrl = "http://" + serverUrl;
                        txtServerUrl.setText(serverUrl);
                    }

                    String lastString = serverUrl.substring(serverUrl.length() - 1);
                    if (!lastString.equals("/")) {
                        serverUrl += "/";
                        txtServerUrl.setText(serverUrl);
                    }
                }
            }
        });

        //********** Button Login

        btnLogin = (Button) findViewById(R.id.btnLogin);
        FontFace.instance.setFont(btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginUser();
            }
        });

        //********** Button Login With QrCode

        btnLoginWithQrCode = (RelativeLayout) findViewById(R.id.btnLoginWithQrCode);
        txtLoginWithQrCode = (TextView) findViewById(R.id.txtLoginWithQrCode);
        FontFace.instance.setFont(txtLoginWithQrCode);

        btnLoginWithQrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A QR login needs both permissions; if either is missing, the QR screen opens
                // later from onRequestPermissionsResult.
                PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                if (!Utility.hasPermissions(mActivity, PERMISSIONS)) {
                    ActivityCompat.requestPermissions(mActivity, PERMISSIONS, 11);
                } else {
                    Intent intent = new Intent(mActivity, LoginWithQrCodeActivity.class);
                    mActivity.startActivity(intent);
                }
            }
        });

        //********** Button Login Demo

        btnLoginDemo = (LinearLayout) findViewById(R.id.btnLoginDemo);
        FontFace.instance.setFont(findViewById(R.id.txtLoginDemo));
        btnLoginDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, LoginWithNumberActivity.class);
                startActivity(intent);
            }
        });

        //******** Change Position
        btnLoginWithQrCode.post(new Runnable() {
            @Override
            public void run() {

                int screenHeight = getScreenHeight();
                int btnQrHeight = btnLoginWithQrCode.getHeight();
                int loginHeight = loginForm.getHeight();
                int viewContentHeight = loginHeight + btnQrHeight;

                // Example: content height 1800, QR 150 and form 1200 give 1350, which fits. The QR
                // top margin is then 1650 and the form's top margin is (1650-1200)/2 = 225. With a
                // 1700 form the total is 1850, which overflows, so the height becomes 1700+300 =
                // 2000, the QR top margin 1850 and the form margin 75. The screen then scrolls
                // instead of overlapping.
                if (viewContentHeight > screenHeight) {
                    screenHeight = loginHeight + (btnQrHeight * 2);
                }

                RelativeLayout.LayoutParams lpQr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int marginTop = screenHeight - btnQrHeight;
                lpQr.setMargins(0, marginTop, 0, 0);
                btnLoginWithQrCode.setLayoutParams(lpQr);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                int margin32 = (int) Utility.convertDpToPixel(32, mContext);
                // Centres the form vertically in the space above the QR button.
                int margin = (marginTop - loginHeight) / 2;
                lp.setMargins(margin32, margin, margin32, margin32);
                loginForm.setLayoutParams(lp);
            }
        });

        // Fills in missing time-zone data on first use from the device's default zone and its
        // current daylight-saving state.
        if (UserCurrent.getInstance().localTime.equals("")) {
            DateTimeUtility.TimeZoneObj timeZone = DateTimeUtility.getTimeZoneDefault();
            UserCurrent.getInstance().setLocalTime(timeZone.Value);
            UserCurrent.getInstance().setLocalTimeId(timeZone.Title);
            UserCurrent.getInstance().setSummerTime(DateTimeUtility.getInDaylightTime());
        }

        if (MyPreferences.get(INTRO_SHOWED).equals("")) {
            Intent i = new Intent(this, IntroActivity.class);
            startActivity(i);

            // Marked straight after launch, so the intro appears once whether or not the user
            // finishes it.
            MyPreferences.set(INTRO_SHOWED, "1");
        }

        // Routes a reason passed by the launching code to a full-screen message shown over this
        // login screen.
        if(!showMessage.equals("")){
            if (showMessage.equals("error_end_domain_time")) {
                Intent intent = new Intent(mActivity, PremiumVersionMessageActivity.class);
                startActivity(intent);
            } else if (showMessage.equals("error_update_app")) {
                Intent intent = new Intent(mActivity, NewVersionAvailableActivity.class);
                intent.putExtra(NewVersionAvailableActivity.EXTRA_MESSAGE_MODE, NewVersionAvailableActivity.MESSAGE_MODE_UPDATE_APP);
                startActivity(intent);
            } else if (showMessage.equals("error_update_server")) {
                Intent intent = new Intent(mActivity, NewVersionAvailableActivity.class);
                intent.putExtra(NewVersionAvailableActivity.EXTRA_MESSAGE_MODE, NewVersionAvailableActivity.MESSAGE_MODE_UPDATE_SERVER);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 11, from the QR button, is handled here. If the user denies either
        // permission, nothing happens and the button must be tapped again.
        if (requestCode != 11) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (Utility.hasPermissions(this, permissions)) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(mActivity, LoginWithQrCodeActivity.class);
                    mActivity.startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Returns the height of the window's content area, not the full display, so status and action
     * bars are excluded.
     */
    private int getScreenHeight() {
        return getWindow().findViewById(Window.ID_ANDROID_CONTENT).getHeight();
    }

    //***********************************************************************************************
    //*********  Set Edit Text UI  Start  ***********************************************************
    //***********************************************************************************************

    private void setEditTextUI(RelativeLayout editText, int hint, IIcon icon) {
        // Gives every row the same hint, font and light-grey icon; the row must contain views with
        // ids editText and imgIcon.
        int gray = Color.parseColor("#bbbbbb");

        EditText et = (EditText) editText.findViewById(R.id.editText);
        ImageView img = (ImageView) editText.findViewById(R.id.imgIcon);

        et.setHint(hint);
        FontFace.instance.setFont(et);
        img.setImageDrawable(new IconicsDrawable(mContext, icon).color(gray));
    }

    //***********************************************************************************************
    //*********  Login User  ******************************************************************************
    //***********************************************************************************************

    private void LoginUser() {

        // Reset errors.
        txtServerUrl.setError(null);
        txtDomain.setError(null);
        txtUsername.setError(null);
        txtPassword.setError(null);

        // Store values at the time of the login attempt.
        String serverUrl = txtServerUrl.getText().toString();
        String domain = txtDomain.getText().toString();
        String username = txtUsername.getText().toString();
        String password = txtPassword.getText().toString();

        boolean cancel = false;
        View focusView = null;

        SpannableStringBuilder sbRequired = FontFace.instance.getSpannable(getString(R.string.error_field_required));
        // Check that a password was entered.
        if (TextUtils.isEmpty(password)) {
            txtPassword.setError(sbRequired);
            focusView = txtPassword;
            cancel = true;
        }

        // Check that a username was entered.
        if (TextUtils.isEmpty(username)) {
            txtUsername.setError(sbRequired);
            focusView = txtUsername;
            cancel = true;
        }

        // Check that a domain was entered.
        if (TextUtils.isEmpty(domain)) {
            txtDomain.setError(sbRequired);
            focusView = txtDomain;
            cancel = true;
        }

        // Check for a valid server URL.
        if (TextUtils.isEmpty(serverUrl)) {
            txtServerUrl.setError(sbRequired);
            focusView = txtServerUrl;
            cancel = true;
        } else {
            // The URL must fully match Patterns.WEB_URL; text that only contains a URL is
            // rejected.
            if (!isURL(serverUrl)) {
                SpannableStringBuilder sbNotValid = FontFace.instance.getSpannable(getString(R.string.error_url_is_not_valid));
                txtServerUrl.setError(sbNotValid);
                focusView = txtServerUrl;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
            // Cancelling the dialog stops the request. mWebService is assigned just below, before
            // the user can tap cancel.
            dialogLoading.setOnCancel(new DialogLoading.listener() {
                @Override
                public void onCancel() {
                    mWebService.cancel();
                }
            });
            dialogLoading.show(getFragmentManager(), "");

            // The values are written to the shared singleton before the request, so they stay
            // there even if the login fails.
            mUser.serverURL = serverUrl;
            mUser.domain = domain;
            mUser.usercode = username;
            mUser.password = password;
            mUser.isDemo = false;

            // On success only the dialog is dismissed; any navigation is left to
            // UserCurrent.login. On error a 2-second toast shows the server message.
            mWebService = UserCurrent.login(mActivity, mUser, new UserCurrent.LoginCallback() {
                @Override
                public void success(UserCurrent user) {
                    dialogLoading.dismiss();
                    AnalyticsUtility.setEvent(mActivity, "login", "username");
                }

                @Override
                public void error(String message) {
                    Utility.showToastInThread(mActivity, message, 2000);
                    dialogLoading.dismiss();
                }
            });
        }
    }

    /**
     * Lower-cases the text first so scheme and host letters in any case match the pattern; the
     * caller's string is not changed.
     */
    public static boolean isURL(String url) {
        url = url.toLowerCase();

        Pattern p = Patterns.WEB_URL;
        Matcher m = p.matcher(url);
        return m.matches();
    }
}
