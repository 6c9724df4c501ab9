/*
 * Tests how the app handles the server's refusal messages on the first dashboard start of a
 * signed-in user, and the rate prompt on leaving the dashboard. The tests move the server's
 * version range or the demo domain's end date, so that the first start signs the user out and
 * opens the login screen with a message code. That code then leads to the update screen or the
 * premium screen. The rate tests count exits, two back presses each, against the count in
 * MyPreferences and the demo flag. The @After method and a finally block put the shared server
 * back as other tests expect it.
 */
package com.zenrobex.crm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenrobex.crm.Module.Account.LoginWithUsernameActivity;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Service.MyPreferences;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import crmserver.CrmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The server's sign-out messages and their screens; the rate prompt on leaving the dashboard. */
public class MessageRateTest extends CrmTestCase {

	@After
	public void serverRange() {
		// Tests below change this range, so each test ends by restoring the server's defaults.
		server.minVersion = CrmServer.MIN_VERSION;
		server.maxVersion = CrmServer.MAX_VERSION;
	}

	/** The first dashboard start of a signed-in user meets the server's message: signOutLocal opens the login screen. */
	private static Activity loginAfterMessage(String message) {
		forgetStartedScreens();
		// IS_FIRST_START_ACTIVITY set to true is the start that meets the server's check.
		Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(MainActivity.IS_FIRST_START_ACTIVITY, true)).setup().get();
		Intent login = next(LoginWithUsernameActivity.class);
		assertEquals(message, login.getStringExtra(LoginWithUsernameActivity.EXTRAS_SHOW_MESSAGE));
		assertNull(ShadowToast.getTextOfLatestToast()); // the code goes to the message screen alone
		assertEquals("", UserCurrent.getInstance().loginId);
		assertTrue(main.isFinishing());
		// The returned login screen is built from the intent that carries the message code;
		// starting it leads on to that message's own screen.
		return Robolectric.buildActivity(LoginWithUsernameActivity.class, login).setup().get();
	}

	@Test
	public void appBelowTheServersMinimumOpensUpdateApp() {
		signIn("sara");
		// Raising the minimum to 7 puts the app below the server's range, which gives
		// error_update_app.
		server.minVersion = 7;
		Activity login = loginAfterMessage("error_update_app");
		Intent intent = next();
		assertEquals(NewVersionAvailableActivity.MESSAGE_MODE_UPDATE_APP, intent.getStringExtra(NewVersionAvailableActivity.EXTRA_MESSAGE_MODE));
		Activity update = Robolectric.buildActivity(NewVersionAvailableActivity.class, intent).setup().get();
		assertEquals(update.getString(R.string.abc_new_version_available), ((TextView) update.findViewById(R.id.txtTitle)).getText().toString());
		update.findViewById(R.id.btnDownload).performClick();
		// The download button opens the store page through a market link.
		assertTrue(next().getData().toString().startsWith("market://details?id="));
	}

	@Test
	public void appAboveTheServersOwnVersionOpensUpdateServer() {
		signIn("sara");
		// Lowering the maximum to 5 puts the app above the server's range, which gives
		// error_update_server; that screen has no download button.
		server.maxVersion = 5;
		Activity login = loginAfterMessage("error_update_server");
		Activity update = Robolectric.buildActivity(NewVersionAvailableActivity.class, next()).setup().get();
		assertEquals(update.getString(R.string.abc_server_must_be_update), ((TextView) update.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(View.GONE, update.findViewById(R.id.btnDownload).getVisibility());
	}

	@Test
	public void endedDomainOpensThePremiumMessageWhosePurchaseButtonOnlyOpensThePage() {
		signIn("sara");
		// A past end date ends the demo domain. The finally block sets a far-future date again so
		// other tests find the domain active.
		server.store().find("domains", "domain", "demo").addProperty("endDate", "2020/01/01");
		try {
			Activity login = loginAfterMessage("error_end_domain_time");
			Intent intent = next(PremiumVersionMessageActivity.class);
			Activity premium = Robolectric.buildActivity(PremiumVersionMessageActivity.class, intent).setup().get();
			premium.findViewById(R.id.btnOk).performClick();
			Intent page = next();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			// The purchase button only opens a page whose path ends in "-crm".
			assertTrue(page.getData().getPath().endsWith("-crm"));
			// nothing passes the check: the user stays signed out
			assertEquals("", UserCurrent.getInstance().getUser().loginId);
		} finally {
			server.store().find("domains", "domain", "demo").addProperty("endDate", "2099/12/31");
		}
	}

	/**
	 * One exit is two back presses on a fresh dashboard.
	 */
	private static Activity exitTwice() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getOnBackPressedDispatcher().onBackPressed();
		main.getOnBackPressedDispatcher().onBackPressed();
		return main;
	}

	@Test
	public void rateDialogAfterTheThirdExitOfAPersianUser() {
		signIn("sara");
		// The first three exits finish the dashboard without any dialog. The fourth keeps it open
		// and shows the rate dialog.
		for (int i = 0; i < 3; i++) {
			assertTrue(exitTwice().isFinishing());
			assertNull(ShadowDialog.getLatestDialog());
		}
		Activity main = exitTwice();
		assertFalse(main.isFinishing());
		AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(rate.isShowing());
		forgetStartedScreens();
		// The positive button opens the app's store page, whose URI carries the package name, and
		// stores "1" under rate_it.
		rate.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs work posted to the main looper by the button before the started intent is read.
		ShadowLooper.idleMainLooper();
		assertTrue(next().getData().toString().contains(main.getPackageName()));
		assertEquals("1", MyPreferences.get("rate_it"));
		// remembered: the next exit finishes without asking
		main = exitTwice();
		assertTrue(main.isFinishing());
	}

	@Test
	public void rateDialogNoFinishesAndADemoUserIsNeverAsked() {
		signIn("sara");
		// A count of 3 stands in for the three silent exits above, so the next exit is the fourth
		// and asks.
		MyPreferences.set("exitCount_", "3");
		Activity main = exitTwice();
		alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Declining still finishes the dashboard.
		assertTrue(main.isFinishing());

		UserCurrent.getInstance().setIsDemo(true);
		// Cleared so the null check below only sees dialogs shown after this point.
		ShadowDialog.reset();
		assertTrue(exitTwice().isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
	}
}
