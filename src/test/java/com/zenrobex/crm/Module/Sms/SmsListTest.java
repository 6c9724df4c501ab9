/*
 * Exercises the SMS list screens against the test server's "sms" table. One test covers the paged
 * list opened from the drawer, with its row click, row menu, add button and search screen. The
 * others cover the details screen for one stored send and the dashboard SMS block's "more" button,
 * which opens the mini list. Each screen is built from the intent the previous one started, so
 * every step checks both the target class and its extras.
 */
package com.zenrobex.crm.Module.Sms;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.Module.Dashboard.Blocks.SmsBlock;
import com.zenrobex.crm.Module.Dashboard.Blocks.SmsBlockFragment;
import com.zenrobex.crm.Module.Email.MailTestCase;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.ChipsView.ChipsView;
import com.zenrobex.crm.View.MainNavigationDrawer;

import org.junit.Test;
import org.robolectric.Robolectric;


import crmserver.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SMS lists: the SMS list (drawer, pages, details, duplicate, add, search), the details, the dashboard's "more" list. */
public class SmsListTest extends MailTestCase {
	/**
	 * Text of the stored send that went to two receivers; the search and details checks match on
	 * it.
	 */
	static final String FESTIVAL = "دعوت به جشنواره فروش بهاره";

	@Test
	public void drawerListPagesOpensDetailsDuplicateAddAndSearch() {
		// Appends 16 rows to the seeded table, with ids and batches 100 to 115 and phones
		// 09120001000 to 09120001015. All are in domain "demo", so together with the seeded rows
		// the list needs a second page.
		JsonArray rows = server.store().table("sms");
		for (int i = 0; i < 16; i++)
			rows.add(Json.obj("id", 100 + i, "batch", 100 + i, "domain", "demo", "userCode", "master", "senderId", 1, "title", "Notice",
					"text", "Notice " + i, "tel", "0912000" + (1000 + i), "custCode", 0, "mode", 7, "status", 1, "endStatus", 1,
					"errorCode", "", "date", "2024/01/01 10:00"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		drawer(main, MainNavigationDrawer.MENU_ID_SMS);
		SmsListActivity list = Robolectric.buildActivity(SmsListActivity.class, next(SmsListActivity.class)).setup().get();
		RecyclerView items = list.findViewById(R.id.recycler);
		// 22 messages come in two pages of RVCRM_09_08: 20, and the rest on scrolling down
		waitFor(() -> items.getAdapter().getItemCount() == 20);
		// Scrolling to index 19, the last row of the first page, makes the list load the rest.
		items.scrollToPosition(19);
		// The expected total is counted from the store, so the check follows however many "demo"
		// rows the seed holds.
		int total = server.store().rows("sms", r -> Json.str(r, "domain").equals("demo")).size();
		waitFor(() -> items.getAdapter().getItemCount() == total);
		// Scrolling back to the top lays out the seeded "Order shipped" row again before it is
		// looked up.
		items.scrollToPosition(0);

		row(items, "Order shipped").findViewById(R.id.layout).performClick();
		Intent details = next(SmsDetailsActivity.class);
		// The details screen receives the send's id, 3, in "id".
		assertEquals(3, details.getIntExtra("id", 0));

		// Menu item 0 duplicates: it starts the compose screen for a result, carrying the same id.
		menu(items, "Order shipped", 0);
		Intent duplicate = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(SmsActivity.class.getName(), duplicate.getComponent().getClassName());
		assertEquals(3, duplicate.getIntExtra("id", 0));

		// The add button starts a compose screen for a result, with no row's id.
		list.findViewById(R.id.fab).performClick();
		assertEquals(SmsActivity.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());

		list.findViewById(R.id.search_button).performClick();
		SmsSerchListActivity search = Robolectric.buildActivity(SmsSerchListActivity.class, next(SmsSerchListActivity.class)).setup().get();
		RecyclerView found = search.findViewById(R.id.recycler);
		// Before any query, the search screen shows a first page of 20 rows.
		waitFor(() -> found.getAdapter().getItemCount() == 20);
		((EditText) search.findViewById(R.id.txtSearch)).setText("جشنواره");
		// one send to two receivers
		waitFor(() -> found.getAdapter().getItemCount() == 2);
		assertNotNull(row(found, FESTIVAL));
	}

	@Test
	public void detailsShowTheTextAndTheReceiversByState() {
		SmsDetailsActivity details = Robolectric.buildActivity(SmsDetailsActivity.class,
				new Intent().putExtra("id", 4).putExtra("subject", "جشنواره")).setup().get();
		ChipsView chips = details.findViewById(R.id.chipsViewSmsTo);
		// The details screen loads its receivers asynchronously, one chip per receiver.
		waitFor(() -> chips.getSelectedItems().size() == 2);
		assertTrue(((TextView) details.findViewById(R.id.txtSmsContent)).getText().toString().startsWith(FESTIVAL));
		assertEquals("09122222222", chips.getSelectedItems().get(0).Text);
	}

	@Test
	public void dashboardMoreOpensTheMiniListByMode() {
		// The SMS block is enabled by its code before MainActivity is built, so the dashboard
		// creates its fragment.
		enableBlock(new SmsBlock().getBlockInfo().getCode());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> fragment(main.getSupportFragmentManager(), SmsBlockFragment.class) != null
				&& fragment(main.getSupportFragmentManager(), SmsBlockFragment.class).getView() != null);
		fragment(main.getSupportFragmentManager(), SmsBlockFragment.class).getView().findViewById(R.id.btnMore).performClick();
		Intent intent = next(SmsListMiniActivity.class);
		// The "more" button asks the mini list for mode "all".
		assertEquals("all", intent.getStringExtra("mode"));
		SmsListMiniActivity mini = Robolectric.buildActivity(SmsListMiniActivity.class, intent).setup().get();
		RecyclerView rows = mini.findViewById(R.id.recycler);
		row(rows, "Order shipped").findViewById(R.id.layout).performClick();
		// A row click in the mini list opens the details with id 3, as the full list does.
		assertEquals(3, next(SmsDetailsActivity.class).getIntExtra("id", 0));
	}
}
