/*
 * Tests signing in, both through UserCurrent.login with a callback and through the username login
 * screen. On success the dashboard opens and UserCurrent holds the signed-in user. A wrong
 * password leaves loginId empty and shows the server's text. An ended domain leads to the premium
 * message. The login helper waits until one of the two callbacks has fired, so each test can read
 * the result straight after the call.
 */
package com.zenrobex.crm.Module.Account;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.PremiumVersionMessageActivity;
import com.zenrobex.crm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in through UserCurrent and WebService against the server stand-in. */
public class UserCurrentLoginTest extends CrmTestCase {

	/**
	 * Fills the UserCurrent instance with the server, domain, master user code and password, and
	 * calls login. It returns the user's name in slot 0 on success or the error message in slot 1.
	 */
	private static String[] login(Activity activity, String domain, String password) {
		UserCurrent user = UserCurrent.getInstance();
		user.serverURL = server.url();
		user.domain = domain;
		user.usercode = "master";
		user.password = password;
		String[] result = new String[2];
		UserCurrent.login(activity, user, new UserCurrent.LoginCallback() {
			@Override
			public void success(UserCurrent u) {
				result[0] = u.name;
			}

			@Override
			public void error(String message) {
				result[1] = message;
			}
		});
		// login answers asynchronously; the wait ends as soon as either slot is set.
		waitFor(() -> result[0] != null || result[1] != null);
		return result;
	}

	/** Fills the login screen with the server, the domain, the user and password 1234, and taps login. */
	private static void sendLoginScreen(String domain, String usercode) {
		Activity login = Robolectric.buildActivity(LoginWithUsernameActivity.class).setup().get();
		type(login, R.id.layoutServerUrl, server.url());
		type(login, R.id.layoutDomain, domain);
		type(login, R.id.layoutUsername, usercode);
		type(login, R.id.layoutPassword, "1234");
		login.findViewById(R.id.btnLogin).performClick();
	}

	@Test
	public void loginStoresTheSeededUserAndOpensTheDashboard() {
		Activity activity = Robolectric.buildActivity(LoginWithUsernameActivity.class).setup().get();
		String[] result = login(activity, "demo", "1234");
		// The demo domain's master user has the name "Demo Master" and customer code 1.
		assertEquals("Demo Master", result[0]);
		assertFalse(UserCurrent.getInstance().loginId.isEmpty());
		assertEquals(1, UserCurrent.getInstance().custCode);
		next(MainActivity.class);
	}

	@Test
	public void theLoginScreenSignsInWithServerDomainUserAndPassword() {
		sendLoginScreen("demo", "sara");
		next(MainActivity.class);
		UserCurrent stored = UserCurrent.getInstance().getUser();
		assertEquals(server.url(), stored.serverURL);
		assertEquals("sara", stored.usercode);
		// The second seeded user has user id 2.
		assertEquals(2, stored.userId);
		assertFalse(stored.loginId.isEmpty());
	}

	@Test
	public void theLoginScreenStaysOnAWrongPasswordOrAnEmptyField() {
		Activity login = Robolectric.buildActivity(LoginWithUsernameActivity.class).setup().get();
		type(login, R.id.layoutServerUrl, server.url());
		type(login, R.id.layoutDomain, "demo");
		type(login, R.id.layoutPassword, "1234");
		// The user name is left empty, so the field shows its required error and nothing is sent.
		login.findViewById(R.id.btnLogin).performClick();
		EditText username = login.findViewById(R.id.layoutUsername).findViewById(R.id.editText);
		assertEquals(login.getString(R.string.error_field_required), username.getError().toString());

		type(login, R.id.layoutUsername, "sara");
		type(login, R.id.layoutPassword, "wrong");
		login.findViewById(R.id.btnLogin).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// A wrong password shows the server's text as a toast, and the screen neither finishes nor
		// starts another screen.
		assertEquals("نام کاربری یا رمز عبور اشتباه است", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordReachesTheErrorWithTheServersText() {
		Activity activity = Robolectric.buildActivity(LoginWithUsernameActivity.class).setup().get();
		String[] result = login(activity, "demo", "wrong");
		assertNotNull(result[1]);
		assertFalse(result[1].isEmpty());
		// After a failed login, loginId stays empty.
		assertEquals("", UserCurrent.getInstance().loginId);
	}

	@Test
	public void endedDomainEndsOnTheSubscriptionMessage() {
		// The domain "ended" is one whose end date has passed, so signing in comes back to the
		// login screen with error_end_domain_time.
		sendLoginScreen("ended", "old");
		Intent relogin = next();
		assertEquals("error_end_domain_time", relogin.getStringExtra(LoginWithUsernameActivity.EXTRAS_SHOW_MESSAGE));
		assertNull(ShadowToast.getTextOfLatestToast()); // the code goes to the message screen alone
		// Starting the login screen with that message opens the premium message screen.
		Activity login = Robolectric.buildActivity(LoginWithUsernameActivity.class, relogin).setup().get();
		next(PremiumVersionMessageActivity.class);
	}
}
