/*
 * Signs a user in with a phone number and password by chaining two web-service calls on the shared
 * UserCurrent instance. getLoginData first fetches the server URL, domain and user code for the
 * number, and its success callback then starts login with them. mWebService always holds the
 * latest request started, so cancelling the loading dialog or destroying the activity cancels
 * whichever step is then in progress. The other buttons only open the forgot-password,
 * username-login and sign-up screens.
 */
package com.garralin.crm.Module.Account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.pkmmte.view.CircularImageView;

public class LoginWithNumberActivity extends AppCompatActivity {
	Activity mActivity;
	Context mContext;
	UserCurrent mUser;
	//------------------------------------------------
	EditText txtNumber, txtPassword;
	Button btnLogin;
	//------------------------------------------------
	TextView btnForgotPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before setContentView, so the layout is inflated after the language change.
		Utility.changeLanguage(this);
		setContentView(R.layout.activity_account_login_with_number);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mActivity = this;
		mContext = getApplicationContext();
		mUser = UserCurrent.getInstance();

		Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
		AnalyticsUtility.setActivity(mActivity);

		CircularImageView imgIcon = (CircularImageView) findViewById(R.id.imgIcon);
		FontFace.instance.setFont(findViewById(R.id.txtLogin));
		imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_person).sizeDp(72).paddingDp(16).color(Color.WHITE).backgroundColorRes(R.color.colorPrimary));
		//--------------------------------------------------------------------------------
		RelativeLayout layoutNumber = (RelativeLayout) findViewById(R.id.layoutNumber);
		RelativeLayout layoutPassword = (RelativeLayout) findViewById(R.id.layoutPassword);

		// Both included layouts contain a child with the same editText id, so each lookup is
		// scoped to its own layout.
		txtNumber = (EditText) layoutNumber.findViewById(R.id.editText);
		txtNumber.setInputType(InputType.TYPE_CLASS_PHONE);
		InputFilter[] FilterArray = new InputFilter[1];
		// LengthFilter truncates typed or pasted text to 14 characters before validation ever sees
		// it.
		FilterArray[0] = new InputFilter.LengthFilter(14);
		txtNumber.setFilters(FilterArray);

		txtPassword = (EditText) layoutPassword.findViewById(R.id.editText);
		txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		setEditTextUI(layoutNumber, R.string.abc_phone_number, CommunityMaterial.Icon.cmd_cellphone_android);
		setEditTextUI(layoutPassword, R.string.abc_password, CommunityMaterial.Icon.cmd_lock);
		//--------------------------------------------------------------------------------
		btnLogin = (Button) findViewById(R.id.btnLogin);
		FontFace.instance.setFont(btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LoginUser();
			}
		});
		//--------------------------------------------------------------
		btnForgotPassword = (TextView) findViewById(R.id.btnForgotPassword);
		FontFace.instance.setFont(btnForgotPassword);
		btnForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, ForgotPasswordActivity.class);
				startActivity(intent);
			}
		});
		//--------------------------------------------------------------
		LinearLayout btnSignUp = (LinearLayout) findViewById(R.id.btnSignUp);
		LinearLayout btnLoginWithUsername = (LinearLayout) findViewById(R.id.btnLoginWithUsername);
		TextView txtSignUp = (TextView) findViewById(R.id.txtSignUp);
		TextView txtLoginWithUsername = (TextView) findViewById(R.id.txtLoginWithUsername);
		FontFace.instance.setFontRange(txtSignUp, txtLoginWithUsername);
		btnLoginWithUsername.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, LoginWithUsernameActivity.class);
				startActivity(intent);
			}
		});
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(mActivity, SignUpActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when no login was ever attempted.
		if (mWebService != null)
			mWebService.cancel();
	}
	//------------------------------------------------------------------------------------------
	WebService mWebService;


	//------------------------------------------------------------------------------------------
	private void setEditTextUI(RelativeLayout layout, int hint, IIcon iconIcon) {
		// One grey tint is shared by the icons of both fields.
		int color = Color.parseColor("#bbbbbb");
		EditText edittext = (EditText) layout.findViewById(R.id.editText);
		ImageView imgIcon = (ImageView) layout.findViewById(R.id.imgIcon);

		edittext.setHint(hint);
		FontFace.instance.setFont(edittext);
		imgIcon.setImageDrawable(new IconicsDrawable(mContext, iconIcon).color(color));
	}

	/**
	 * Validates both fields, marks each failing field with an error, and starts the two-step login
	 * only when both pass.
	 */
	private void LoginUser() {
		// Reset errors.
		txtNumber.setError(null);
		txtPassword.setError(null);

		String Number = txtNumber.getText().toString();
		String Password = txtPassword.getText().toString();
		boolean cancel = false;
		View focusView = null;

		// The same required-field error text is reused for both fields.
		SpannableStringBuilder ssb = FontFace.instance.getSpannable(getString(R.string.error_field_required));
		if (TextUtils.isEmpty(Password)) {
			txtPassword.setError(ssb);
			focusView = txtPassword;
			cancel = true;
		}
		// The number is checked after the password, so its focusView assignment wins: with both
		// fields empty, both show errors and the number field gets focus.
		if (TextUtils.isEmpty(Number)) {
			txtNumber.setError(ssb);
			focusView = txtNumber;
			cancel = true;
		} else if (!Utility.isValidMobile(Number)) {
			txtNumber.setError(FontFace.instance.getSpannable(getString(R.string.abc_mobile_not_valid)));
			focusView = txtNumber;
			cancel = true;
		}
		if (cancel) {
			focusView.requestFocus();
		} else {
			final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
			dialogLoading.setOnCancel(new DialogLoading.listener() {
				@Override
				public void onCancel() {
					// Cancels whichever request mWebService holds at that moment, either the data
					// lookup or the later login.
					mWebService.cancel();
				}
			});
			dialogLoading.show(getFragmentManager(), "");
			//---------------------------------------------------------
			mUser.setMobile(Number);
			mUser.password = Password;
			mWebService= UserCurrent.getLoginData(mActivity, mUser, new UserCurrent.LoginCallback() {
				@Override
				public void success(UserCurrent user) {
					// Copies the server details from the returned user onto the shared instance,
					// since login reads them from there; this path marks the user as demo.
					mUser.serverURL = user.serverURL;
					mUser.domain = user.domain;
					mUser.usercode = user.usercode;
					mUser.isDemo = true;

					// Reassigning the field points dialog cancel and onDestroy at the second
					// request.
					mWebService=UserCurrent.login(mActivity, mUser, new UserCurrent.LoginCallback() {
						@Override
						public void success(UserCurrent user) {
							dialogLoading.dismiss();
							AnalyticsUtility.setEvent(mActivity, "login", "mobile");
						}

						@Override
						public void error(String message) {
							// The dialog is closed on both outcomes, and only a failure shows the
							// message to the user.
							Utility.showToastInThread(mActivity, message, 2000);
							dialogLoading.dismiss();
							AnalyticsUtility.setEvent(mActivity, "login", "Faild mobile");
						}
					});
				}

				@Override
				public void error(String message) {
					// A lookup failure ends the flow here, so login is never attempted.
					Utility.showToastInThread(mActivity, message, 2000);
					dialogLoading.dismiss();
				}
			});
		}
	}
}
