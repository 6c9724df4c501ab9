/*
 * Collects server URL, domain, username and password, checks them and logs in through
 * UserCurrent.login. Saved values from the shared UserCurrent instance prefill the fields, and the
 * password field stays empty. The QR button opens LoginWithQrCodeActivity once camera permission
 * is held, asking for it first when needed. After the first layout, the QR button's margin moves
 * it to the bottom and the form is centered in the space above. A showMessage extra can open an
 * update screen or the premium notice right after the screen is built.
 */
package com.zenrobex.crm.Module.Account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.NewVersionAvailableActivity;
import com.zenrobex.crm.PremiumVersionMessageActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.DateTimeUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginWithUsernameActivity extends AppCompatActivity {
    /**
     * Holds the request from the last LoginUser call so the loading dialog's cancel and onDestroy
     * can cancel it; null until a login has started.
     */
    private WebService mWebService;
    private Activity mActivity;
    private Context mContext;

    private UserCurrent mUser;
    private EditText txtServerUrl, txtUsername,txtDomain, txtPassword;
    private Button btnLogin;
    private RelativeLayout btnLoginWithQrCode;
    private TextView txtLoginWithQrCode;
    private LinearLayout loginForm;
    /**
     * Filled with the camera permission when the QR button is tapped.
     */
    private String[] PERMISSIONS;
    /**
     * Intent extra key; the values handled are "error_update_server", "error_update_app" and
     * "error_end_domain_time".
     */
    public static final String EXTRAS_SHOW_MESSAGE = "showMessage";
    private LinearLayout btnLoginDemo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the app language before inflating the layout.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_account_login_with_username);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = this;
        mContext = getApplicationContext();
        mUser = UserCurrent.getInstance();
        Utility.changeStatusColor(mActivity,R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        ImageView imgIcon = (ImageView) findViewById(R.id.imgIcon);
        FontFace.instance.setFont(findViewById(R.id.txtLogin));
        // Header icon: white person glyph on the primary color, 72 px with 18 px padding.
        imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_person)
                .apply(drawable -> {
                    drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                    drawable.setBackgroundColorList(ColorStateList.valueOf(getColor(R.color.colorPrimary)));
                    drawable.setSizeXPx(72);
                    drawable.setSizeYPx(72);
                    drawable.setPaddingPx(18);
                    return null;
                }));


        loginForm = (LinearLayout) findViewById(R.id.login_form);

        String showMessage = "";
        Bundle extraBundle = getIntent().getExtras();
        // A missing extras bundle leaves showMessage empty, so no message screen is opened.
        if (extraBundle != null)
            showMessage = extraBundle.getString(LoginWithUsernameActivity.EXTRAS_SHOW_MESSAGE, "");

        RelativeLayout layoutServerUrl = (RelativeLayout) findViewById(R.id.layoutServerUrl);
        RelativeLayout layoutDomain = (RelativeLayout) findViewById(R.id.layoutDomain);
        RelativeLayout layoutUsername = (RelativeLayout) findViewById(R.id.layoutUsername);
        RelativeLayout layoutPassword = (RelativeLayout) findViewById(R.id.layoutPassword);

        // Each field layout reuses the editText and imgIcon ids, so lookups are scoped to that
        // field's container.
        txtServerUrl = (EditText) layoutServerUrl.findViewById(R.id.editText);
        txtDomain = (EditText) layoutDomain.findViewById(R.id.editText);
        txtUsername = (EditText) layoutUsername.findViewById(R.id.editText);
        txtPassword = (EditText) layoutPassword.findViewById(R.id.editText);
        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        setEditTextUI(layoutServerUrl, R.string.abc_server_url, CommunityMaterial.Icon3.cmd_server);
        setEditTextUI(layoutDomain, R.string.abc_domain, CommunityMaterial.Icon.cmd_earth);
        setEditTextUI(layoutUsername, R.string.abc_username, CommunityMaterial.Icon.cmd_account);
        setEditTextUI(layoutPassword, R.string.abc_password, CommunityMaterial.Icon2.cmd_lock);

        // Prefills saved server, domain and user code; the password is always typed again.
        txtServerUrl.setText(mUser.serverURL);
        txtDomain.setText(mUser.domain);
        txtUsername.setText(mUser.usercode);

        // Normalize the server URL with a scheme and a trailing slash when the field loses focus
        txtServerUrl.setOnFocusChangeListener((v, hasFocus) -> {
            if(!hasFocus) {
                String server = txtServerUrl.getText().toString().toLowerCase();
                if(!server.contains("http://") && !server.contains("https://")) {
                    server = "http://" + server;
                    txtServerUrl.setText(server);
                }
                if(!server.endsWith("/"))
                    txtServerUrl.setText(server + "/");
            }
        });

        btnLogin = (Button) findViewById(R.id.btnLogin);
        FontFace.instance.setFont(btnLogin);
        btnLogin.setOnClickListener((view) -> {
            LoginUser();
        });

        btnLoginWithQrCode = (RelativeLayout) findViewById(R.id.btnLoginWithQrCode);
        txtLoginWithQrCode = (TextView) findViewById(R.id.txtLoginWithQrCode);
        FontFace.instance.setFont(txtLoginWithQrCode);
        btnLoginWithQrCode.setOnClickListener((view) -> {
            // Request code 11 is not checked on return; onRequestPermissionsResult opens the
            // scanner for any request whose permissions are all granted.
            PERMISSIONS = new String[]{android.Manifest.permission.CAMERA};
            if(!Utility.hasPermissions(mActivity, PERMISSIONS)){
                ActivityCompat.requestPermissions(mActivity, PERMISSIONS, 11);
            }else {
                Intent i = new Intent(mActivity, LoginWithQrCodeActivity.class);
                mActivity.startActivity(i);
            }
        });

        btnLoginDemo = (LinearLayout) findViewById(R.id.btnLoginDemo);
        // The demo button starts hidden; its click listener is still set and opens
        // LoginWithNumberActivity.
        btnLoginDemo.setVisibility(View.GONE);
        FontFace.instance.setFont(findViewById(R.id.txtLoginDemo));
        btnLoginDemo.setOnClickListener((view) -> {
            Intent intentNumber = new Intent(mActivity, LoginWithNumberActivity.class);
            startActivity(intentNumber);
        });

        // Place the QR code button at the bottom and center the form in the remaining space
        btnLoginWithQrCode.post(() -> {
            int screenHeight= this.getScreenHeight();
            int qrButtonHeight= btnLoginWithQrCode.getHeight();
            int formHeight= loginForm.getHeight();
            // The total height is the content height when form and button fit, or twice the button
            // plus the form when not. Example: content 2000, button 150, form 1200 gives 2000, a
            // button top margin of 1850 and a form top margin of 325. With content 1000 and form
            // 1000 it gives 1300, 1150 and 75.
            int sumHeight = (formHeight+qrButtonHeight > screenHeight)? ((qrButtonHeight*2)+formHeight) : screenHeight;
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            buttonParams.setMargins(0, sumHeight-qrButtonHeight, 0, 0);
            btnLoginWithQrCode.setLayoutParams(buttonParams);

            RelativeLayout.LayoutParams formParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );

            int dp32 = (int) Utility.convertDpToPixel(32, mContext);
            // The form gets 32 dp at the sides and bottom, and a top margin that splits the free
            // space above the button evenly.
            formParams.setMargins(dp32, (sumHeight-qrButtonHeight-formHeight)/2, dp32, dp32);
            loginForm.setLayoutParams(formParams);
        });

        // When no local time is set yet, the device's default time zone and daylight-saving state
        // are copied onto the shared user.
        if(UserCurrent.getInstance().localTime.isEmpty()) {
            DateTimeUtility.TimeZoneObj timeZone = DateTimeUtility.getTimeZoneDefault();
            UserCurrent.getInstance().setLocalTime(timeZone.Value);
            UserCurrent.getInstance().setLocalTimeId(timeZone.Title);
            UserCurrent.getInstance().setSummerTime(DateTimeUtility.getInDaylightTime());
        }

        if(!showMessage.isEmpty()) {
            // Unknown values match no case and are ignored; the last case needs no break.
            switch (showMessage) {
                case "error_update_server":
                    Intent intentServer = new Intent(mActivity, NewVersionAvailableActivity.class);
                    intentServer.putExtra(NewVersionAvailableActivity.EXTRA_MESSAGE_MODE, NewVersionAvailableActivity.MESSAGE_MODE_UPDATE_SERVER);
                    startActivity(intentServer);
                    break;
                case "error_update_app":
                    Intent intentApp = new Intent(mActivity, NewVersionAvailableActivity.class);
                    intentApp.putExtra(NewVersionAvailableActivity.EXTRA_MESSAGE_MODE, NewVersionAvailableActivity.MESSAGE_MODE_UPDATE_APP);
                    startActivity(intentApp);
                    break;
                case "error_end_domain_time":
                    Intent intent = new Intent(mActivity, PremiumVersionMessageActivity.class);
                    startActivity(intent);
            }
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Returns without action when Utility.hasPermissions reports the returned permissions as
        // not all held; otherwise the QR scanner opens.
        if (!Utility.hasPermissions(this, permissions)) {
            return;
        } else {
            mActivity.runOnUiThread(() -> {
                Intent i = new Intent(mActivity, LoginWithQrCodeActivity.class);
                mActivity.startActivity(i);
            });
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancels a login still in flight so its callbacks do not run for a destroyed activity.
        if (mWebService != null)
            mWebService.cancel();
    }
    /**
     * Sets the field's hint and font and tints its icon light gray.
     */
    private void setEditTextUI(RelativeLayout view, int hintID, IIcon icon) {
        int color = Color.parseColor("#bbbbbb");
        EditText editText = (EditText) view.findViewById(R.id.editText);
        ImageView img = (ImageView) view.findViewById(R.id.imgIcon);
        editText.setHint(hintID);
        FontFace.instance.setFont(editText);
        img.setImageDrawable(new IconicsDrawable(mContext, icon)
                .apply(drawable -> {
                    drawable.setColorList(ColorStateList.valueOf(color));
                    return null;
                }));
    }
    private void LoginUser() {
        // Clears errors from a previous attempt before checking again.
        txtServerUrl.setError(null);
        txtDomain.setError(null);
        txtUsername.setError(null);
        txtPassword.setError(null);

        String serverUrl = txtServerUrl.getText().toString();
        String domain = txtDomain.getText().toString();
        String username = txtUsername.getText().toString();
        String password = txtPassword.getText().toString();

        boolean cancel = false;
        View focusView = null;
        SpannableStringBuilder invalidRequiredValue = FontFace.instance.getSpannable(getString(R.string.error_field_required));
        // Fields are checked bottom to top, so focusView ends on the topmost invalid field, and
        // each invalid field still shows its own error.
        if (TextUtils.isEmpty(password)) {
            txtPassword.setError(invalidRequiredValue);
            focusView = txtPassword;
            cancel = true;
        }
        if (TextUtils.isEmpty(username)) {
            txtUsername.setError(invalidRequiredValue);
            focusView = txtUsername;
            cancel = true;
        }
        if (TextUtils.isEmpty(domain)) {
            txtDomain.setError(invalidRequiredValue);
            focusView = txtDomain;
            cancel = true;
        }
        if (TextUtils.isEmpty(serverUrl)) {
            txtServerUrl.setError(invalidRequiredValue);
            focusView = txtServerUrl;
            cancel = true;
        } else if (!isURL(serverUrl)) {
            txtServerUrl.setError(FontFace.instance.getSpannable(getString(R.string.error_url_is_not_valid)));
            focusView = txtServerUrl;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
            // The dialog is created cancelable, and cancelling it cancels the request stored in
            // mWebService.
            dialogLoading.setOnCancel(() -> mWebService.cancel());
            dialogLoading.show(getSupportFragmentManager(), "");

            // The entered values are written to the shared user before the request, which
            // UserCurrent.login receives.
            mUser.serverURL = serverUrl;
            mUser.domain = domain;
            mUser.usercode = username;
            mUser.password = password;
            mUser.isDemo = false;

            mWebService = UserCurrent.login(mActivity, mUser, new UserCurrent.LoginCallback() {
                @Override
                public void success(UserCurrent user) {
                    dialogLoading.dismiss();
                    AnalyticsUtility.setEvent(mActivity, "login", "username");
                }
                @Override
                public void error(String message) {
                    // On failure the message is shown and the dialog closed; the form keeps its
                    // values for another try.
                    Utility.showToastInThread(mActivity,message, 2000);
                    dialogLoading.dismiss();
                }
            });
        }
    }

    private int getScreenHeight() {
        // Height of the window's content area rather than the physical screen.
        return getWindow().findViewById(Window.ID_ANDROID_CONTENT).getHeight();
    }

    /**
     * Lowercases the text and requires the whole string to match Patterns.WEB_URL; matches()
     * rejects a URL with extra text around it.
     */
    public static boolean isURL(String url) {
        url = url.toLowerCase();
        Pattern p = Patterns.WEB_URL;
        Matcher m = p.matcher(url);
        return m.matches();
    }
}
