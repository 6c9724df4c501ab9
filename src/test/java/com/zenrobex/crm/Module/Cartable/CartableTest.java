/*
 * Drives the cartable screens under Robolectric against the test server's store: each test signs
 * in as a seeded user, builds an activity, waits for its list to fill, and checks what is shown,
 * which intents were handed to the next screen and which rows the store holds. A screen that
 * another screen would start is built by hand from the captured intent, and its result is fed back
 * with receiveResult. This chains list, filter, search, compose and thread the way the app does.
 * The helpers find the user picker dialog and read one user's row for a thread from the store's
 * cartableUsers table.
 */
package com.zenrobex.crm.Module.Cartable;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.Module.Form.FormViewActivity;
import com.zenrobex.crm.Module.User.UserSelectDialog;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.MainNavigationDrawer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import crmserver.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cartable: the list (cache, server pages, star, tap), filter and search, compose/reply, thread view. */
public class CartableTest extends CrmTestCase {
	/**
	 * Seeded thread titles, used to find rows by their text; the searches below match on
	 * substrings of them.
	 */
	static final String MEETING = "جلسه هفتگی فروش", CALLS = "گزارش تماس‌های مشتریان", PRICES = "Price list update";

	/** The user picker shown by the activity, once its rows came (from the cache or RVCRM_01_04). */
	static RecyclerView picker(AppCompatActivity activity) {
		// The dialog is added first and its view comes later, so both must exist before
		// findViewById can be reached without a null.
		waitFor(() -> dialog(activity) != null && dialog(activity).getView() != null);
		RecyclerView users = dialog(activity).getView().findViewById(R.id.recycleView);
		// Looking up a known user's row before returning ties the result to the rows having
		// arrived, since callers tap a row straight away.
		row(users, "سارا احمدی");
		return users;
	}

	static UserSelectDialog dialog(AppCompatActivity activity) {
		// The UserSelectDialog the activity's fragment manager holds; null until the dialog is
		// added.
		return fragment(activity.getSupportFragmentManager(), UserSelectDialog.class);
	}

	/**
	 * Takes the first cartableUsers row whose id_cartable equals id and whose usercode equals
	 * usercode; a row without id_cartable reads as 0, so it matches only id 0.
	 */
	static JsonObject state(int id, String usercode) {
		return server.store().rows("cartableUsers", s -> Json.integer(s, "id_cartable", 0) == id
				&& Json.str(s, "usercode").equals(usercode)).get(0);
	}

	@Test
	public void drawerOpensTheCartableCachedThenFromServerWithStarAndThread() {
		signIn("master");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Only the drawer entry is tapped here; the started intent is taken with next and used to
		// build the cartable, so any extras the drawer sets carry over.
		drawer(main, MainNavigationDrawer.MENU_ID_CARTABLE);
		Intent intent = next(CartableActivity.class);
		CartableActivity cartable = Robolectric.buildActivity(CartableActivity.class, intent).setup().get();
		// Three rows are what master receives in the seeded data.
		waitFor(() -> list(cartable).getChildCount() == 3);
		assertNotNull(row(list(cartable), MEETING));
		assertNull(row(list(cartable), s -> s.contains(PRICES))); // sent by master, not received
		// The local store, read with receive-all mode and empty filters, also holds three rows, so
		// the page from the server was cached.
		assertEquals(3, CartableLocal.select(cartable, Cartable.MODE_RECEIVE_ALL, "", "").size());

		// star toggle reaches the server
		assertFalse(Json.bool(state(2, "master"), "stared"));
		// The icon is the star toggle; the request runs in the background, so the test polls the
		// store until stared turns true.
		row(list(cartable), CALLS).findViewById(R.id.imgIcon).performClick();
		waitFor(() -> Json.bool(state(2, "master"), "stared"));

		// a second opening shows the cache before any answer
		CartableActivity again = Robolectric.buildActivity(CartableActivity.class).setup().get();
		// No waitFor here: the count is read right after setup, so the three rows must come from
		// the cache and not from a server answer.
		assertEquals(3, list(again).getAdapter().getItemCount());

		// Tapping the row body, not its icon, opens the thread.
		row(list(cartable), CALLS).findViewById(R.id.inbox_item).performClick();
		Intent view = next(CartableViewActivity.class);
		// The thread is opened with the letter's id, 2, and with the other party, sara, as
		// EXTRA_TO.
		assertEquals(2, view.getIntExtra(CartableViewActivity.EXTRA_ID, 0));
		assertEquals("sara", view.getStringExtra(CartableViewActivity.EXTRA_TO));
	}

	@Test
	public void filterBySentToUserAndSearchByTitle() {
		signIn("master");
		CartableActivity cartable = Robolectric.buildActivity(CartableActivity.class).setup().get();
		waitFor(() -> list(cartable).getChildCount() == 3);
		cartable.findViewById(R.id.filter_button).performClick();
		// The filter is started for a result; its intent is kept so the answer can be delivered
		// back against it.
		Intent filterIntent = shadowOf(cartable).getNextStartedActivityForResult().intent;
		CartableFilterActivity filter = Robolectric.buildActivity(CartableFilterActivity.class, filterIntent).setup().get();
		// Receive-all is the mode checked when the filter opens.
		assertTrue(((RadioButton) filter.findViewById(R.id.radReceiveAll)).isChecked());
		((RadioButton) filter.findViewById(R.id.radSendForUser)).performClick();
		// Choosing the send-for-user mode brings up the user picker; picking sara's row selects
		// her as forUser.
		row(picker(filter), "سارا احمدی").findViewById(R.id.item).performClick();
		filter.findViewById(R.id.btnOk).performClick();
		Intent result = shadowOf(filter).getResultIntent();
		// OK returns the chosen mode and user code as plain extras.
		assertEquals(Cartable.MODE_SEND_USER, result.getIntExtra("mode", 0));
		assertEquals("sara", result.getStringExtra("forUser"));

		// Feeding the result back reloads the list with the new mode; PRICES appearing shows the
		// reload finished.
		shadowOf(cartable).receiveResult(filterIntent, Activity.RESULT_OK, result);
		waitFor(() -> row(list(cartable), s -> s.contains(PRICES)) != null);
		assertNotNull(row(list(cartable), MEETING));
		assertNull(row(list(cartable), s -> s.contains(CALLS))); // sara sent it to master

		// The search screen is built with the same extras the list would pass: receive-all mode
		// and no user.
		CartableSearchActivity search = Robolectric.buildActivity(CartableSearchActivity.class,
				new Intent().putExtra("mode", Cartable.MODE_RECEIVE_ALL).putExtra("forUser", "")).setup().get();
		waitFor(() -> list(search).getChildCount() == 3);
		((EditText) search.findViewById(R.id.txtSearch)).setText("گزارش");
		waitFor(() -> list(search).getChildCount() == 1 && row(list(search), s -> s.contains(CALLS)) != null);
	}

	@Test
	public void composeRefusesEmptySubjectOrReceiversThenReachesTheReceiver() {
		signIn("master");
		CartableSendActivity send = Robolectric.buildActivity(CartableSendActivity.class).setup().get();
		((EditText) send.findViewById(R.id.txtBody)).setText("Line one\nLine two");
		// An empty title stops the send and puts an error on the title field.
		send.findViewById(R.id.btnSend).performClick();
		assertNotNull(((EditText) send.findViewById(R.id.txtTitle)).getError());
		((EditText) send.findViewById(R.id.txtTitle)).setText("Quarterly targets");
		send.findViewById(R.id.btnSend).performClick();
		// With a title but no receiver, a toast asks for a user and nothing is sent.
		assertEquals(send.getString(R.string.abc_please_select_user), ShadowToast.getTextOfLatestToast());
		View sara = row(picker(send), "سارا احمدی");
		sara.findViewById(R.id.checkBox).performClick();
		// The dialog's icon confirms the checked users and closes the picker.
		dialog(send).getView().findViewById(R.id.imgIcon).performClick();
		send.findViewById(R.id.btnSend).performClick();
		// The screen finishes only after the server accepted the letter, and then reports
		// RESULT_OK.
		waitFor(send::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());

		// Signing in as sara and finding the title in her cartable shows the letter was delivered.
		signIn("sara");
		CartableActivity cartable = Robolectric.buildActivity(CartableActivity.class).setup().get();
		waitFor(() -> row(list(cartable), s -> s.contains("Quarterly targets")) != null);
	}

	@Test
	public void threadShowsLettersWithAttachmentFormLinkAndReply() throws Exception {
		signIn("master");
		CartableViewActivity thread = Robolectric.buildActivity(CartableViewActivity.class, new Intent()
				.putExtra(CartableViewActivity.EXTRA_ID, 1).putExtra(CartableViewActivity.EXTRA_TITLE, MEETING)
				.putExtra(CartableViewActivity.EXTRA_TO, "sara")).setup().get();
		waitFor(() -> list(thread).getChildCount() == 4); // title, two letters, reply footer
		// Child 1 is the first letter; its body is HTML loaded into a WebView.
		WebView first = list(thread).getChildAt(1).findViewById(R.id.webView);
		String html = shadowOf(first).getLastLoadDataWithBaseURL().data;
		// The base URL is the server's, so relative links in the letter resolve against it.
		assertEquals(server.url(), shadowOf(first).getLastLoadDataWithBaseURL().baseUrl);
		// Cuts the attachment link from its start up to the closing single quote; if the link were
		// absent, indexOf would give -1 and substring would throw.
		String href = html.substring(html.indexOf("pages/getFile.aspx"), html.indexOf("'", html.indexOf("pages/getFile.aspx")));
		// Fetching the link over a real URL connection checks that the server serves the
		// attachment's content.
		try (InputStream in = new URL(server.url() + href).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("دستور جلسه"));
		}
		// Calls the WebView client as a tap on the link would; the link is then handed to a
		// started intent with the same full URL.
		shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, server.url() + href);
		assertEquals(server.url() + href, next().getDataString());

		// Child 3 is the reply footer.
		list(thread).getChildAt(3).findViewById(R.id.btnReply).performClick();
		Intent replyIntent = shadowOf(thread).getNextStartedActivityForResult().intent;
		// The reply carries the step id as a string extra, not an int.
		assertEquals("2", replyIntent.getStringExtra(CartableSendActivity.EXTRA_ID_STEP));
		CartableSendActivity reply = Robolectric.buildActivity(CartableSendActivity.class, replyIntent).setup().get();
		((EditText) reply.findViewById(R.id.txtBody)).setText("See you there");
		reply.findViewById(R.id.btnSend).performClick();
		waitFor(reply::isFinishing);
		// Delivering the reply's result back adds the new letter, so the thread grows from 4 to 5
		// rows.
		shadowOf(thread).receiveResult(replyIntent, Activity.RESULT_OK, shadowOf(reply).getResultIntent());
		waitFor(() -> list(thread).getChildCount() == 5);

		CartableViewActivity form = Robolectric.buildActivity(CartableViewActivity.class, new Intent()
				.putExtra(CartableViewActivity.EXTRA_ID, 4).putExtra(CartableViewActivity.EXTRA_TITLE, "form")).setup().get();
		// Thread 4 has a single letter (title, letter, footer); its button shows that the letter
		// links to a form.
		waitFor(() -> list(form).getChildCount() == 3 && list(form).getChildAt(1).findViewById(R.id.btnLink) != null);
		list(form).getChildAt(1).findViewById(R.id.btnLink).performClick();
		Intent formIntent = next(FormViewActivity.class);
		// The link opens the form screen with the form value id 1.
		assertEquals(1, formIntent.getIntExtra("formValueId", 0));
	}

	@Test
	public void scrollingLoadsTheNextPageOfTwentyUpToTheTotal() {
		// The rows are added while holding the store's lock, so server threads never see the user
		// without its letters.
		synchronized (server.store().lock()) {
			server.store().table("users").add(Json.obj("userId", 90, "domain", "demo", "usercode", "reza", "password", "1234",
					"name", "Reza", "custCode", 5, "picture", "", "isDemo", false, "mobile", "", "email", ""));
			// Adds 25 threads from sara to reza, ids 101 to 125, titled Bulk a to Bulk y (i = 1
			// gives 'a', i = 25 gives 'y').
			for (int i = 1; i <= 25; i++) {
				server.store().table("cartables").add(Json.obj("id", 100 + i, "domain", "demo", "title", "Bulk " + (char) ('a' + i - 1), "date", "2024/06/01"));
				server.store().table("cartableLetters").add(Json.obj("id", 100 + i, "id_step", 100 + i, "id_cartable", 100 + i,
						"domain", "demo", "from", "sara", "to", "reza", "text", "t", "date", "2024/06/01", "mode", "", "modeCode", ""));
			}
		}
		signIn("reza");
		CartableActivity cartable = Robolectric.buildActivity(CartableActivity.class).setup().get();
		// Item count, not child count, because only visible rows are laid out; the first page
		// holds 20 of the 25.
		waitFor(() -> list(cartable).getAdapter().getItemCount() == 20 && row(list(cartable), s -> s.contains("Bulk y")) != null);
		// Scrolling to position 19, the last of the first page, asks for the next page.
		list(cartable).scrollToPosition(19);
		// 20 + 5 = 25, the total, so the second page brings the rest, and position 19's row, Bulk
		// f, is now laid out.
		waitFor(() -> list(cartable).getAdapter().getItemCount() == 25 && row(list(cartable), s -> s.contains("Bulk f")) != null);
		// Every loaded row also reaches the local cache.
		assertEquals(25, CartableLocal.select(cartable, Cartable.MODE_RECEIVE_ALL, "", "").size());
	}

	@Test
	public void aThreadTheServerRefusesDropsTheLoadingRow() {
		signIn("master");
		CartableViewActivity thread = Robolectric.buildActivity(CartableViewActivity.class, new Intent()
				.putExtra(CartableViewActivity.EXTRA_ID, 99).putExtra(CartableViewActivity.EXTRA_TITLE, "gone")).setup().get();
		// RVCRM_02_04 answers "not found": the loading row goes, title and reply footer stay
		waitFor(() -> list(thread).getAdapter().getItemCount() == 2);
	}
}
