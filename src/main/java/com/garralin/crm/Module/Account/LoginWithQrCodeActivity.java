/*
 * Reads a QR code with the back camera and logs the user in from its decrypted contents. Each read
 * switches decoding off, and decoding is switched back on whenever the code is rejected or login
 * fails, so only one code is handled at a time. A valid code fills the server URL, domain, user
 * code and password of the shared UserCurrent, marks it non-demo, and calls login behind a loading
 * dialog. The camera starts during onCreate, stops in onPause and restarts in onResume; the flash
 * button toggles the torch, and the help button shows a tutorial.
 */
package com.garralin.crm.Module.Account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.CryptService;
import com.garralin.crm.Service.TutorialSequence;
import com.garralin.crm.Service.Utility;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pkmmte.view.CircularImageView;

public class LoginWithQrCodeActivity extends AppCompatActivity implements
		ActivityCompat.OnRequestPermissionsResultCallback, QRCodeReaderView.OnQRCodeReadListener {
	final static int MY_PERMISSION_REQUEST_CAMERA = 0;

	Activity mActivity;
	Context mContext;
	UserCurrent mUser;
	//---------------------------------------------------------------------------------------
	CircularImageView btnHelp;
	CircularImageView btnFlashLight;
	RelativeLayout mainLayout;
	//---------------------------------------------------------------------------------------
	QRCodeReaderView qrCodeReaderView;
	/**
	 * Mirrors the torch state; it starts false, matching a torch that is off and the flash-off
	 * icon drawn in init.
	 */
	boolean ctlFlashLight = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_login_with_qr_code);
		mActivity = this;
		mContext = getApplicationContext();
		mUser = UserCurrent.getInstance();
		mainLayout = (RelativeLayout) findViewById(R.id.layout_qr_code_reader);

		AnalyticsUtility.setActivity(mActivity);
		initQRCodeReaderView();
	}

	private void initQRCodeReaderView() {
		qrCodeReaderView = (QRCodeReaderView) findViewById(R.id.qrdecoderview);
		btnHelp = (CircularImageView) findViewById(R.id.btnHelp);
		btnFlashLight = (CircularImageView) findViewById(R.id.btnFlashLight);

		qrCodeReaderView.setAutofocusInterval(2000L);
		qrCodeReaderView.setOnQRCodeReadListener(this);
		qrCodeReaderView.setBackCamera();
		qrCodeReaderView.startCamera();
		qrCodeReaderView.setQRDecodingEnabled(true);

		btnHelp.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_help).sizeDp(56).paddingDp(16).color(Color.WHITE).backgroundColor(Color.parseColor("#77000000")));
		setFlashLightIcon(ctlFlashLight);
		//-----------------------------------------------------------------------------------
		btnFlashLight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Flips the flag first so that the icon and the torch are both set from the same
				// new value.
				ctlFlashLight = !ctlFlashLight;
				setFlashLightIcon(ctlFlashLight);
				qrCodeReaderView.setTorchEnabled(ctlFlashLight);
			}
		});
		//-----------------------------------------------------------------------------------
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showTutorial();
			}
		});
	}

	private void setFlashLightIcon(boolean activate) {
		if (activate) {
			btnFlashLight.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_flash_on).sizeDp(56).paddingDp(16).color(Color.WHITE).backgroundColorRes(R.color.colorPrimary));
		} else {
			btnFlashLight.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_flash_off).sizeDp(56).paddingDp(16).color(Color.WHITE).backgroundColor(Color.parseColor("#77000000")));
		}
	}

	private void showTutorial() {
		TutorialSequence.newInstance("qr_code_login", mActivity)
				.add(TutorialSequence.createTutorial(
						btnHelp,
						getString(R.string.abc_login_with_qr_code),
						getString(R.string.abc_qr_code_help),
						getString(R.string.abc_ok), "", 1, 3))
				.disableSingleShot()
				.show();
	}

	private void login(String result) {
		// An empty decryption result is treated as an invalid code.
		String strDec = CryptService.decrypt(result, true, "YOUR_QR_DECRYPTION_KEY");
		if (strDec.equals("")) {
			Utility.showToast(mContext, getString(R.string.abc_qr_code_is_not_valid), 2000);
			// Decoding was switched off in onQRCodeRead, so it must be re-enabled here or the
			// scanner stays idle.
			qrCodeReaderView.setQRDecodingEnabled(true);
			return;
		} else {
			try {
				// Splits on LF or CRLF; limit -1 keeps trailing empty strings, so "a\nb\nc\n"
				// yields four parts with an empty password and passes the length check; lines
				// after the fourth are ignored.
				String[] tmp = strDec.split("\\r?\\n", -1);
				// Sends short payloads into the catch below, so they get the same invalid-code
				// toast and decoding is resumed.
				if (tmp.length < 4) throw new IllegalArgumentException();
				mUser.serverURL = tmp[0];
				mUser.domain = tmp[1];
				mUser.usercode = tmp[2];
				mUser.password = tmp[3];
				mUser.isDemo = false;
			} catch (Exception e) {
				Utility.showToast(mContext, getString(R.string.abc_qr_code_is_not_valid), 2000);
				qrCodeReaderView.setQRDecodingEnabled(true);
				return;
			}
		}

		final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting));
		dialogLoading.show(getFragmentManager(), "");
		UserCurrent.login(mActivity, mUser, new UserCurrent.LoginCallback() {
			@Override
			public void success(UserCurrent user) {
				dialogLoading.dismiss();
				AnalyticsUtility.setEvent(mActivity, "login", "qr code");
			}

			@Override
			public void error(String message) {
				Utility.showToastInThread(mActivity, message, 2000);
				dialogLoading.dismiss();
				// Lets the user scan again after a failed login.
				qrCodeReaderView.setQRDecodingEnabled(true);
			}
		});
	}

	@Override
	public void onQRCodeRead(String text, PointF[] points) {
		// Pause decoding first so that login() can re-enable it for an invalid code.
		qrCodeReaderView.setQRDecodingEnabled(false);
		login(text);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (qrCodeReaderView != null) {
			// Restarts the camera that onPause stopped; the first start happens during onCreate.
			qrCodeReaderView.startCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (qrCodeReaderView != null) {
			qrCodeReaderView.stopCamera();
		}
	}
}
