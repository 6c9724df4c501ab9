/*
 * Robolectric tests for the sent e-mail list reached from the drawer, its paging, search and row
 * menu, the details screen, and the dashboard block's mini list. All of them read the fake
 * server's seeded tables. Each row is one recipient of an e-mail, which is why added recipients
 * raise row counts and why a three-recipient e-mail fills three search rows. Taps are checked
 * through the intents they start, read with `next(...)` or `getNextStartedActivityForResult`.
 */
package com.zenrobex.crm.Module.Email;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.Module.Dashboard.Blocks.EmailBlock;
import com.zenrobex.crm.Module.Dashboard.Blocks.EmailBlockFragment;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.ChipsView.ChipsView;
import com.zenrobex.crm.View.ChipsView.ChipsViewItem;
import com.zenrobex.crm.View.MainNavigationDrawer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import crmserver.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The e-mails' sent list (drawer, pages, details, duplicate, add, search), the details, the dashboard's "more" list. */
public class EmailListTest extends MailTestCase {
	/**
	 * Subjects of two seeded e-mails used to find rows: the assertions below tie FESTIVAL to
	 * e-mail 2 and MEETING to e-mail 3.
	 */
	static final String FESTIVAL = "جشنواره فروش بهاره", MEETING = "Meeting follow-up";

	@Test
	public void drawerListPagesOpensDetailsDuplicateAddAndSearch() {
		JsonArray recipients = server.store().table("emailRecipients");
		// Eight more recipient rows for e-mail 3 bring the list to the 13 rows that need a second
		// page.
		for (int i = 0; i < 8; i++)
			recipients.add(Json.obj("id", 100 + i, "emailId", 3, "domain", "demo", "address", "guest" + i + "@mail.example",
					"custCode", 0, "status", 3, "endStatus", 2));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		drawer(main, MainNavigationDrawer.MENU_ID_EMAIL);
		EmailListActivity list = Robolectric.buildActivity(EmailListActivity.class, next(EmailListActivity.class)).setup().get();
		RecyclerView rows = list.findViewById(R.id.recycler);
		// 13 rows come in two pages of RVCRM_08_10: 10, and 3 more on scrolling down
		waitFor(() -> rows.getAdapter().getItemCount() == 10);
		// Scrolling to position 9, the last row of the first page, makes the list load the
		// remaining 3 rows.
		rows.scrollToPosition(9);
		waitFor(() -> rows.getAdapter().getItemCount() == 13);

		row(rows, FESTIVAL).findViewById(R.id.layout).performClick();
		Intent details = next(EmailDetailsActivity.class);
		assertEquals(2, details.getIntExtra("id", 0));
		assertEquals(FESTIVAL, details.getStringExtra("subject"));

		// Menu item 0 of a row starts EmailActivity for a result, with that e-mail's id 3 as the
		// duplicate source.
		menu(rows, MEETING, 0);
		Intent duplicate = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(EmailActivity.class.getName(), duplicate.getComponent().getClassName());
		assertEquals(3, duplicate.getIntExtra("id", 0));

		list.findViewById(R.id.fab).performClick();
		assertEquals(EmailActivity.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());

		list.findViewById(R.id.search_button).performClick();
		EmailSearchListActivity search = Robolectric.buildActivity(EmailSearchListActivity.class, next(EmailSearchListActivity.class)).setup().get();
		RecyclerView found = search.findViewById(R.id.recycler);
		waitFor(() -> found.getAdapter().getItemCount() == 10);
		((EditText) search.findViewById(R.id.txtSearch)).setText("جش");
		// After the shorter query settles, the count is still 10; only the full query below
		// narrows the results to the 3 recipient rows of e-mail 2.
		waitFor(() -> true);
		assertEquals(10, found.getAdapter().getItemCount());
		((EditText) search.findViewById(R.id.txtSearch)).setText("جشنواره");
		// e-mail 2 went to three recipients
		waitFor(() -> found.getAdapter().getItemCount() == 3);
		assertNotNull(row(found, FESTIVAL));
	}

	@Test
	public void detailsShowRecipientsAsChipsAndTheBodyInTheWebView() {
		Intent intent = new Intent().putExtra("id", 2).putExtra("subject", FESTIVAL);
		EmailDetailsActivity details = Robolectric.buildActivity(EmailDetailsActivity.class, intent).setup().get();
		ChipsView chips = details.findViewById(R.id.chipsViewEmailTo);
		// Recipients load asynchronously, so the test waits for all 3 chips before reading their
		// texts.
		waitFor(() -> chips.getSelectedItems().size() == 3);
		List<String> names = new ArrayList<>();
		for (ChipsViewItem item : chips.getSelectedItems())
			names.add(item.Text);
		// customers by name, the bare address as it was written
		assertTrue(names.toString(), names.contains("مریم کریمی") && names.contains("buyer@unknown.example"));
		WebView body = details.findViewById(R.id.webView);
		// The body is loaded into the WebView with `loadDataWithBaseURL`, and the last such call's
		// data must contain the invitation text.
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("به جشنواره فروش بهاره دعوت شده‌اید"));
	}

	@Test
	public void detailsOfAnEmailNotFoundCloseWithTheServersMessage() {
		EmailDetailsActivity details = Robolectric.buildActivity(EmailDetailsActivity.class,
				new Intent().putExtra("id", 999).putExtra("subject", "gone")).setup().get();
		// An unknown id closes the screen. The toast then carries the server's message for a
		// missing e-mail.
		waitFor(details::isFinishing);
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("ایمیل پیدا نشد.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dashboardMoreOpensTheMiniListByMode() {
		// The e-mail block is off in the seed, so it is enabled by its block code before the
		// dashboard is built.
		enableBlock(new EmailBlock().getBlockInfo().getCode());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> fragment(main.getSupportFragmentManager(), EmailBlockFragment.class) != null
				&& fragment(main.getSupportFragmentManager(), EmailBlockFragment.class).getView() != null);
		View block = fragment(main.getSupportFragmentManager(), EmailBlockFragment.class).getView();
		block.findViewById(R.id.btnMore).performClick();
		Intent intent = next(EmailListMiniActivity.class);
		assertEquals("all", intent.getStringExtra("mode"));
		EmailListMiniActivity mini = Robolectric.buildActivity(EmailListMiniActivity.class, intent).setup().get();
		RecyclerView rows = mini.findViewById(R.id.recycler);
		// At least 5 rows are required before the meeting row is looked up and tapped.
		waitFor(() -> rows.getAdapter().getItemCount() >= 5);
		row(rows, MEETING).findViewById(R.id.layout).performClick();
		assertEquals(3, next(EmailDetailsActivity.class).getIntExtra("id", 0));

		// "today" holds only what was sent today: nothing in the seed
		EmailListMiniActivity today = Robolectric.buildActivity(EmailListMiniActivity.class,
				new Intent().putExtra("mode", "today").putExtra("formTitle", "today")).setup().get();
		RecyclerView none = today.findViewById(R.id.recycler);
		waitFor(() -> none.getAdapter().getItemCount() == 0);
	}
}
