/*
 * Tests the account screens reached by intent and the QR login, all against the server in
 * CrmTestCase. The screens are the mode chooser, mobile-number login, forgotten password, and
 * sign-up followed by code verification. Each test types into the screen's field layouts and taps
 * its button. It then checks the intent that was started, what UserCurrent stored and the records
 * the server wrote. The QR test calls the screen's private login(String) by reflection, because
 * the camera cannot scan anything here.
 */
package com.zenrobex.crm.Module.Account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.CryptService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import crmserver.SessionModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens the login screen does not lead to today (started by intent) and the QR login. */
public class AccountScreensTest extends CrmTestCase {

	@Test
	public void selectModeOpensTheLoginsAndTheSignUp() {
		// Each of the three buttons opens its own screen.
		Activity select = Robolectric.buildActivity(LoginSelectModeActivity.class).setup().get();
		select.findViewById(R.id.btnLoginWithUsername).performClick();
		next(LoginWithUsernameActivity.class);
		select.findViewById(R.id.btnLoginWithNumber).performClick();
		next(LoginWithNumberActivity.class);
		select.findViewById(R.id.btnSignUp).performClick();
		next(SignUpActivity.class);
	}

	@Test
	public void mobileLoginFindsTheAccountAndSignsIn() {
		Activity number = Robolectric.buildActivity(LoginWithNumberActivity.class).setup().get();
		// This mobile number belongs to a seeded user of the demo domain. Signing in with it fills
		// domain, user code, server URL and a non-empty loginId.
		type(number, R.id.layoutNumber, "09120000002");
		type(number, R.id.layoutPassword, "1234");
		number.findViewById(R.id.btnLogin).performClick();
		next(MainActivity.class);
		UserCurrent stored = UserCurrent.getInstance().getUser();
		assertEquals("demo", stored.domain);
		assertEquals("sara", stored.usercode);
		assertEquals(server.url(), stored.serverURL);
		assertTrue(stored.isDemo);
		assertFalse(stored.loginId.isEmpty());
	}

	@Test
	public void forgotPasswordSendsThePasswordToTheMobile() {
		Activity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		type(forgot, R.id.layoutNumber, "09120000002");
		forgot.findViewById(R.id.btnSend).performClick();
		// The request is asynchronous, so the test waits for the success toast before reading the
		// server's records.
		waitFor(() -> forgot.getString(R.string.abc_forgot_password_message).equals(ShadowToast.getTextOfLatestToast()));
		JsonObject sent = server.store().find("sentMessages", "mobile", "09120000002");
		assertEquals("password", sent.get("kind").getAsString());
		// The server records a message of kind password to that mobile, and its text ends with the
		// password.
		assertTrue(sent.get("text").getAsString().endsWith("password: 1234"));
	}

	@Test
	public void signUpMakesATrialDomainAndTheVerifyCodeSignsIn() {
		Activity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		type(signUp, R.id.layoutName, "Reza Karimi");
		type(signUp, R.id.layoutCompany, "Karimi Trading");
		type(signUp, R.id.layoutNumber, "09121112233");
		type(signUp, R.id.layoutEmail, "reza@karimi.example");
		type(signUp, R.id.layoutPassword, "secret1");
		signUp.findViewById(R.id.btnSignUp).performClick();
		// Sign-up asks for confirmation first. The looper is then idled so the posted start of the
		// verify screen runs.
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent verifyIntent = next(VerifyPhoneNumberActivity.class);

		JsonObject signup = server.store().find("signups", "mobile", "09121112233");
		JsonObject domain = server.store().find("domains", "domain", signup.get("domain").getAsString());
		Calendar trialEnd = Calendar.getInstance();
		// The trial ends TRIAL_DAYS after today's date, written as yyyy/MM/dd. Locale.US keeps the
		// digits ASCII whatever the default locale is.
		trialEnd.add(Calendar.DAY_OF_MONTH, SessionModule.TRIAL_DAYS);
		assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(trialEnd.getTime()), domain.get("endDate").getAsString());
		assertTrue(domain.get("isTrial").getAsBoolean());

		Activity verify = Robolectric.buildActivity(VerifyPhoneNumberActivity.class, verifyIntent).setup().get();
		String code = signup.get("verifyCode").getAsString();
		// This picks a code that cannot match: "111111" if the real code is "000000", otherwise
		// "000000".
		type(verify, R.id.layoutVerifyNumber, code.equals("000000") ? "111111" : "000000");
		verify.findViewById(R.id.btnOk).performClick();
		// a wrong code: the server's text after the panel's 3 s, and the form again
		waitFor(() -> "کد تایید اشتباه است".equals(ShadowToast.getTextOfLatestToast()));
		type(verify, R.id.layoutVerifyNumber, code);
		verify.findViewById(R.id.btnOk).performClick();
		next(MainActivity.class);
		UserCurrent stored = UserCurrent.getInstance().getUser();
		assertEquals(domain.get("domain").getAsString(), stored.domain);
		// The verified sign-up signs in as the new domain's master user and keeps the company name
		// typed in the form.
		assertEquals("master", stored.usercode);
		assertEquals("Karimi Trading", stored.companyName);
		assertTrue(stored.isDemo);
	}

	@Test
	public void qrLoginOpensWithTheCameraPermissionAndItsCodeSignsIn() throws Exception {
		// The camera permission is granted up front, so the QR screen opens instead of asking for
		// it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Activity login = Robolectric.buildActivity(LoginWithUsernameActivity.class).setup().get();
		login.findViewById(R.id.btnLoginWithQrCode).performClick();
		Intent qrIntent = next(LoginWithQrCodeActivity.class);
		Activity qr = Robolectric.buildActivity(LoginWithQrCodeActivity.class, qrIntent).setup().get();
		// no camera here: the screen's own error path
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast text is the assertion message, so a failure shows what was actually shown.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Failed to start camera"));

		// the analyzer hands the scanned text to login(String): a text that is no code is refused, the four lines
		// encrypted with the screen's key sign in (RVCRM_01_01)
		Method scanned = LoginWithQrCodeActivity.class.getDeclaredMethod("login", String.class);
		// login(String) is private, so setAccessible is needed before invoke.
		scanned.setAccessible(true);
		scanned.invoke(qr, "not a code");
		assertEquals(qr.getString(R.string.abc_qr_code_is_not_valid), ShadowToast.getTextOfLatestToast());
		// Four lines joined with newlines (server URL, domain, user code, password) are encrypted
		// with the same call and key the screen uses, and must sign in.
		scanned.invoke(qr, CryptService.encrypt(server.url() + "\ndemo\nsara\n1234", true, "QR_CODE_KEY_PLACEHOLDER"));
		next(MainActivity.class);
		// A server session exists for the loginId that UserCurrent now holds.
		assertNotNull(server.store().find("sessions", "loginId", UserCurrent.getInstance().loginId));
	}
}
