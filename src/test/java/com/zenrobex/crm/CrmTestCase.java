package com.zenrobex.crm;

import android.app.Activity;

import com.zenrobex.crm.Module.Account.UserCurrent;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.security.Security;
import java.util.function.BooleanSupplier;

import crmserver.CrmServer;

import static org.junit.Assert.assertTrue;

/** Base of the job tests: the CRM server stand-in in-process, the host side as Android provides it, a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public abstract class CrmTestCase {
	protected static CrmServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Android provides DESEDE/ECB/PKCS7Padding (CryptService); a plain JDK needs BouncyCastle for it
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		server = CrmServer.start(0);
		// the outside addresses the code names point at the stand-in
		System.setProperty("crm.server", server.url());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("crm.server");
	}

	@Before
	public void resetUser() {
		// UserCurrent is a static singleton: reload it from this test's (fresh) preferences
		UserCurrent.getInstance().getUser();
	}

	/** Runs the main looper until the condition holds (requests answer on other threads). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** Forgets the screens started so far (Robolectric keeps every started intent in one list, newest first out). */
	protected static void forgetStartedScreens() {
		while (org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			;
	}

	/** Signs in as the given user through RVCRM_01_01, as the login screen does. */
	protected static UserCurrent signIn(String usercode) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UserCurrent user = UserCurrent.getInstance();
		user.serverURL = server.url();
		user.domain = "demo";
		user.usercode = usercode;
		user.password = "1234";
		final boolean[] done = {false};
		UserCurrent.login(activity, user, new UserCurrent.LoginCallback() {
			@Override
			public void success(UserCurrent u) {
				done[0] = true;
			}

			@Override
			public void error(String message) {
				throw new AssertionError(message);
			}
		});
		waitFor(() -> done[0]);
		return user;
	}
}
