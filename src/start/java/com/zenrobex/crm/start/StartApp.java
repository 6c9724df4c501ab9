/*
 * Runs the app as a Robolectric test, screen by screen. It starts a CrmServer on the crm.port
 * property (0 when unset) and publishes its URL as the crm.server property. It builds the launcher
 * screen and follows each started intent to the next screen. If start.user is set, it fills in the
 * login form and continues to the dashboard. Each screen passes through show, which prints its
 * texts and saves a numbered PNG, and the server is stopped in a finally block.
 */
package com.zenrobex.crm.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrobex.crm.R;
import com.zenrobex.crm.SplashScreenActivity;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Security;

import crmserver.CrmServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the CRM server stand-in on 127.0.0.1, then the app from its launcher intent under Robolectric.
 * Prints the visible texts of each screen it passes and writes a PNG of it to target/screens/. With
 * -Dstart.user=master it signs in on the login screen (server URL, domain "demo", password "1234") and shows the
 * dashboard.  Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.user=master]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Counts the screens shown so far and numbers the PNG files; the first screen gives
	 * 01-SplashScreenActivity.png.
	 */
	private int screen;

	@Test
	public void start() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		CrmServer server = CrmServer.start(Integer.getInteger("crm.port", 0));
		// The property is set before any activity is built, so the app sees the URL from its first
		// screen on.
		System.setProperty("crm.server", server.url());
		System.out.println("CRM server stand-in: " + server.url());
		try {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			// setup() drives the activity through create, start and resume, so its views exist
			// before show reads them.
			Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
			show(splash);
			// the splash timer runs on its own thread and starts the next screen
			Intent next = waitForStart(splash);
			// The class is taken from the intent's component, so the run follows whichever screen
			// the splash started.
			Activity login = Robolectric.buildActivity(activityClass(next), next).setup().get();
			show(login);
			// With start.user unset (empty), the run ends after the second screen.
			String user = System.getProperty("start.user", "");
			if (!user.isEmpty()) {
				setField(login, R.id.layoutServerUrl, server.url());
				setField(login, R.id.layoutDomain, "demo");
				setField(login, R.id.layoutUsername, user);
				setField(login, R.id.layoutPassword, "1234");
				((Button) login.findViewById(R.id.btnLogin)).performClick();
				Intent dashboard = waitForStart(login);
				show(Robolectric.buildActivity(activityClass(dashboard), dashboard).setup().get());
			}
		} finally {
			// Runs even when a wait times out or a screen fails, so the server never outlives the
			// test.
			server.stop();
		}
	}

	private static void setField(Activity activity, int layout, String text) {
		((EditText) activity.findViewById(layout).findViewById(R.id.editText)).setText(text);
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	private static Intent waitForStart(Activity from) throws InterruptedException {
		// The deadline is 20 seconds; each round idles the main looper so posted work runs, then
		// sleeps 20 ms to give background threads time.
		long end = System.currentTimeMillis() + 20000;
		Intent next;
		// getNextStartedActivity removes the intent it returns, so each started screen is followed
		// only once.
		while ((next = shadowOf(from).getNextStartedActivity()) == null) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no screen started from " + from.getClass().getSimpleName());
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		return next;
	}

	/** Prints the screen's visible texts and writes it as a PNG. */
	private void show(Activity activity) throws Exception {
		// Pending main-thread posts run first, so the texts and the image show the screen's
		// settled state.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(root);
		// The layout is fixed at 720 by 1280 pixels, so every PNG has the same size whatever
		// display Robolectric emulates.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		// The bitmap is filled white first, so areas no view draws come out white rather than
		// transparent.
		bitmap.eraseColor(Color.WHITE);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// screen is pre-incremented, so numbering starts at 01; Locale.ROOT keeps the digits
		// Latin.
		File file = new File(dir, String.format(java.util.Locale.ROOT, "%02d-%s.png", ++screen, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   (" + file + ")");
	}

	private static void printTexts(View view) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Empty text falls back to the hint in brackets, so an empty field with hint Password
			// prints [Password]; with neither, nothing prints.
			String shown = text.getText().length() > 0 ? text.getText().toString()
					: text.getHint() != null ? "[" + text.getHint() + "]" : "";
			if (!shown.isEmpty())
				System.out.println("   " + shown);
		}
		// Recursion is depth-first in child order, so texts print top to bottom as laid out in the
		// tree.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
