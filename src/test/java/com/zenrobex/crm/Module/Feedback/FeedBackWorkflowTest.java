/*
 * Opens the feedback and workflow screens from the drawer of the customer list and checks what
 * they send and load against the test server. The feedback tests cover the error on empty text,
 * the fields stored with a sent message, a send to an unreachable server, and an answer that
 * arrives after the screen has been stopped. The workflow test reads the URL the web view loaded
 * and fetches the page itself to check its content.
 */
package com.zenrobex.crm.Module.Feedback;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zenrobex.crm.Module.Customer.CustomerActivity;
import com.zenrobex.crm.Module.Customer.CustomerTestCase;
import com.zenrobex.crm.Module.Workflow.WorkflowShowActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.MainNavigationDrawer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feedback and the workflow page, both from the drawer. */
public class FeedBackWorkflowTest extends CustomerTestCase {

	/**
	 * Builds the customer list, taps the drawer entry and returns the intent that was started for
	 * the given screen, so each test launches that screen with the extras the drawer gives it.
	 */
	static Intent fromDrawer(int menuId, Class<?> screen) {
		CustomerActivity people = Robolectric.buildActivity(CustomerActivity.class).setup().get();
		drawer(people, menuId);
		return next(screen);
	}

	@Test
	public void feedbackSendsTheTextWithTheDeviceInfo() {
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class, fromDrawer(MainNavigationDrawer.MENU_ID_FEEDBACK, FeedBackActivity.class)).setup().get();
		EditText body = feedback.findViewById(R.id.txtBody);
		feedback.findViewById(R.id.btnSend).performClick();
		// An empty body only sets an error on the field; nothing is sent.
		assertNotNull(body.getError());
		body.setText("صفحه مشتری\nعالی است");
		feedback.findViewById(R.id.btnSend).performClick();
		// A successful send clears the text, so the wait holds until the answer has been handled.
		waitFor(() -> body.getText().length() == 0);
		assertEquals(feedback.getString(R.string.abc_feedback_message_success), ShadowToast.getTextOfLatestToast());
		// The last row of the server's feedback table is the message just sent.
		JsonObject sent = server.store().table("feedback").get(server.store().table("feedback").size() - 1).getAsJsonObject();
		// The newline in the body reaches the server as "<br />".
		assertEquals("صفحه مشتری<br />عالی است", sent.get("message").getAsString());
		assertEquals("master", sent.get("userCode").getAsString());
		assertEquals("Android", sent.get("platform").getAsString());
		assertTrue(sent.has("deviceName") && sent.has("versionName"));
	}

	@Test
	public void feedbackThatCannotBeSentShowsTheErrorAndKeepsTheText() {
		FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		EditText body = feedback.findViewById(R.id.txtBody);
		body.setText("پیام");
		// Points the crm.server property at port 1 on the loopback address so the send fails; the
		// finally block restores the test server's URL even if the wait throws, so later tests
		// still reach it.
		System.setProperty("crm.server", "http://127.0.0.1:1/");
		try {
			feedback.findViewById(R.id.btnSend).performClick();
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			System.setProperty("crm.server", server.url());
		}
		// Some toast appears but it is not the success message, and the typed text stays in the
		// field.
		assertNotEquals(feedback.getString(R.string.abc_feedback_message_success), ShadowToast.getTextOfLatestToast());
		assertEquals("پیام", body.getText().toString());
	}

	@Test
	public void feedbackAnsweredWhileTheScreenIsStoppedIsTakenWhenItComes() {
		ActivityController<FeedBackActivity> controller = Robolectric.buildActivity(FeedBackActivity.class).setup();
		EditText body = controller.get().findViewById(R.id.txtBody);
		body.setText("پیام");
		controller.get().findViewById(R.id.btnSend).performClick();
		// the user leaves the screen before the answer comes
		controller.pause().saveInstanceState(new Bundle()).stop();
		waitFor(() -> body.getText().length() == 0);
		assertEquals(controller.get().getString(R.string.abc_feedback_message_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void workflowPageOfTheUserOpensInTheWebView() throws Exception {
		WorkflowShowActivity workflow = Robolectric.buildActivity(WorkflowShowActivity.class, fromDrawer(MainNavigationDrawer.MENU_ID_WORKFLOW, WorkflowShowActivity.class)).setup().get();
		// Only the URL the web view was told to load is read here; the page is fetched separately
		// below.
		String url = shadowOf((WebView) workflow.findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(url.startsWith(server.url() + "pages/mobile_wf_show.aspx?loginId="));
		// Any space in the loaded URL is encoded as %20 so that URL.openStream can request it.
		try (InputStream in = new URL(url.replace(" ", "%20")).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page.contains("پیگیری قرارداد") && page.contains("تمدید پشتیبانی"));
		}
	}
}
