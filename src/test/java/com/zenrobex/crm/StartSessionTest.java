/*
 * Robolectric tests of the launch path. They cover the splash slogan that rotates through the
 * "splash" preference, where the splash sends a signed-out or signed-in user, the session check
 * MainActivity runs when started with IS_FIRST_START_ACTIVITY, and the invite prompt for a demo
 * master. splashTarget and firstStart build the activities, and the tests then inspect the result
 * through the CrmTestCase helpers and the fake server's store.
 */
package com.zenrobex.crm;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.zenrobex.crm.Module.Account.LoginWithUsernameActivity;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.User.UserInviteMessageActivity;
import com.zenrobex.crm.Service.GlobalValue;
import com.zenrobex.crm.Service.MyPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: splash, the session check of the first dashboard start and the invite prompt. */
public class StartSessionTest extends CrmTestCase {

	/**
	 * Builds the splash as the launcher would open it and returns the intent that next() reports
	 * as started once the splash timer fires.
	 */
	private static Intent splashTarget() {
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// the splash timer (3 s) starts the next screen from its own thread
		return next();
	}

	private static String slogan(Activity splash) {
		return text(splash, R.id.txtDetail);
	}

	@Test
	public void splashShowsTheNextSloganAndOpensTheLoginWhenNobodyIsSignedIn() {
		// Storing the last index shows the last slogan first; with five slogans, "4" shows slogan
		// 4, and the following start shows slogan 0 and leaves "1" stored.
		int last = GlobalValue.SPLASH_SENTENCE_PERSIAN.length - 1;
		MyPreferences.set("splash", String.valueOf(last));
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertEquals(GlobalValue.SPLASH_SENTENCE_PERSIAN[last], slogan(splash));
		// the index stored past the end wraps to the first slogan on the next start
		splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertEquals(GlobalValue.SPLASH_SENTENCE_PERSIAN[0], slogan(splash));
		assertEquals("1", MyPreferences.get("splash"));

		// No signIn call here, so the splash must route to the username login.
		Intent next = splashTarget();
		assertEquals(LoginWithUsernameActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void splashOpensTheDashboardAsFirstStartForASignedInUser() {
		signIn("master");
		Intent next = splashTarget();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// This flag is what firstStart sets to trigger the session check in the later tests.
		assertTrue(next.getBooleanExtra(MainActivity.IS_FIRST_START_ACTIVITY, false));
	}

	/**
	 * Builds the dashboard directly with the first-start flag, skipping the splash timer.
	 */
	private static Activity firstStart() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra(MainActivity.IS_FIRST_START_ACTIVITY, true);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	@Test
	public void sessionCheckOfALiveSessionPassesQuietly() {
		UserCurrent user = signIn("master");
		// The session object is looked up before the start so that waitFor can see the mark the
		// server adds to it during the check.
		JsonObject session = server.store().find("sessions", "loginId", user.loginId);
		firstStart();
		// the server checked the coded token (RVCRM_01_02) and marked the session
		waitFor(() -> session.has("checked"));
		// A passing check shows no toast and keeps the user's login.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertFalse(UserCurrent.getInstance().loginId.isEmpty());
	}

	@Test
	public void sessionCheckOfAnEndedSessionShowsTheServersText() {
		UserCurrent user = signIn("master");
		// An inactive stored session makes the server reject the check, and the app must show the
		// server's own text as a toast.
		server.store().find("sessions", "loginId", user.loginId).addProperty("active", false);
		firstStart();
		waitFor(() -> ShadowToast.showedToast("نشست شما به پایان رسیده است، لطفا دوباره وارد شوید"));
	}

	@Test
	public void turningTheDashboardShowsEachBlockOnce() {
		signIn("master");
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		int shown = ((ViewGroup) main.get().findViewById(R.id.container)).getChildCount();
		assertTrue(shown > 0);
		// recreate mimics a rotation; the equal child count shows the dashboard blocks are not
		// added a second time.
		main.recreate();
		assertEquals(shown, ((ViewGroup) main.get().findViewById(R.id.container)).getChildCount());
	}

	@Test
	public void aDemoMasterGetsTheInvitePromptOnce() {
		signIn("master").setIsDemo(true);
		Activity main = firstStart();
		next(UserInviteMessageActivity.class);
		// A second first start opens nothing, so the invite prompt appears only on the first one.
		main = firstStart();
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
