/*
 * Robolectric tests that drive the dashboard's MainActivity against the fake server behind
 * `server` and check its block fragments. The first test checks the seeded block order and the
 * number of container children. The second enables every block, then taps the first card and the
 * "more" button of each strip block and checks the intent each tap starts. The third follows the
 * report block through its cached first draw, a menu refresh, in-place settings and sharing.
 * Helpers from DashboardTestCase find the fragments and wait for asynchronous loads, and
 * `next(...)` reads the activity that the last tap started.
 */
package com.zenrobex.crm.Module.Dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.google.gson.JsonObject;
import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.Module.Customer.CustomerInfoActivity;
import com.zenrobex.crm.Module.Customer.CustomerListMiniActivity;
import com.zenrobex.crm.Module.Dashboard.Blocks.CustomerBlockFragment;
import com.zenrobex.crm.Module.Dashboard.Blocks.EmailBlockFragment;
import com.zenrobex.crm.Module.Dashboard.Blocks.ReportBlockFragment;
import com.zenrobex.crm.Module.Dashboard.Blocks.SmsBlockFragment;
import com.zenrobex.crm.Module.Email.EmailDetailsActivity;
import com.zenrobex.crm.Module.Email.EmailListMiniActivity;
import com.zenrobex.crm.Module.Form.FormValueMiniActivity;
import com.zenrobex.crm.Module.Form.FormViewActivity;
import com.zenrobex.crm.Module.Report.ReportDataLocal;
import com.zenrobex.crm.Module.Sms.SmsDetailsActivity;
import com.zenrobex.crm.Module.Sms.SmsListMiniActivity;
import com.zenrobex.crm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

import crmserver.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard's blocks, the four strip blocks and the report chart block. */
public class DashboardBlocksTest extends DashboardTestCase {

	/**
	 * Three enabled blocks with a divider between each adjacent pair give 3 + 2 = 5 container
	 * children; a divider after the last block would make it 6.
	 */
	@Test
	public void dashboardShowsTheEnabledSeededBlocksInOrder() {
		MainActivity main = open();
		// the seeded table: customer, form, (e-mail off), report, (SMS off)
		assertEquals(Arrays.asList(CustomerBlockFragment.class, FormBlockFragment.class, ReportBlockFragment.class), shown(main));
		// a divider between blocks, none after the last
		assertEquals(5, ((ViewGroup) main.findViewById(R.id.container)).getChildCount());
	}

	@Test
	public void stripBlocksShowServerItemsOpenTheRecordAndTheFullList() {
		// The blocks are enabled in the table before `open()` builds the dashboard, so the e-mail
		// and SMS blocks, which are off in the seed, are shown too.
		Context ctx = RuntimeEnvironment.getApplication();
		signIn("master");
		for (Block b : Block.select(ctx, false))
			Block.enable(ctx, b.getId(), true);
		MainActivity main = open();

		// customers (RVCRM_06_05): the card is the customer the server names
		CustomerBlockFragment customers = block(main, CustomerBlockFragment.class);
		// `strip` returns only after the first card's title is visible, so child 0 is a server
		// item and not a placeholder.
		View first = strip(customers).getChildAt(0);
		first.performClick();
		// The id extra defaults to 0 when it is absent. The server row found by that id must carry
		// the name shown on the card, so the card's text and its click target have to agree.
		int id = next(CustomerInfoActivity.class).getIntExtra("id", 0);
		assertEquals(Json.str(server.store().find("customers", "id", String.valueOf(id)), "name"), text(first, R.id.txtTitle));
		customers.getView().findViewById(R.id.btnMore).performClick();
		Intent more = next(CustomerListMiniActivity.class);
		// The customer block's "more" list opens in "all" mode, with the block's title string as
		// `formTitle`.
		assertEquals("all", more.getStringExtra("mode"));
		assertEquals(string(R.string.abc_last_reg_customer), more.getStringExtra("formTitle"));

		// latest form values (RVCRM_05_06)
		FormBlockFragment forms = block(main, FormBlockFragment.class);
		strip(forms).getChildAt(0).performClick();
		Intent value = next(FormViewActivity.class);
		// Both ids read as 0 if the extra is missing, so requiring both to be positive proves that
		// the card passed real ids.
		assertTrue(value.getIntExtra("formValueId", 0) > 0 && value.getIntExtra("formId", 0) > 0);
		forms.getView().findViewById(R.id.btnMore).performClick();
		// The default of -1 tells an absent extra apart from a passed 0; the form block's "more"
		// list is expected to be opened with `formId` 0.
		assertEquals(0, next(FormValueMiniActivity.class).getIntExtra("formId", -1));

		// sent e-mails (RVCRM_08_10) and SMS (RVCRM_09_08)
		EmailBlockFragment emails = block(main, EmailBlockFragment.class);
		View mail = strip(emails).getChildAt(0);
		mail.performClick();
		// The details screen gets the subject exactly as the card shows it in its title.
		assertEquals(text(mail, R.id.txtTitle), next(EmailDetailsActivity.class).getStringExtra("subject"));
		emails.getView().findViewById(R.id.btnMore).performClick();
		assertEquals("all", next(EmailListMiniActivity.class).getStringExtra("mode"));

		SmsBlockFragment sms = block(main, SmsBlockFragment.class);
		strip(sms).getChildAt(0).performClick();
		// The SMS card must pass a positive record id; a missing extra reads as 0 and fails.
		assertTrue(next(SmsDetailsActivity.class).getIntExtra("id", 0) > 0);
		sms.getView().findViewById(R.id.btnMore).performClick();
		assertEquals("all", next(SmsListMiniActivity.class).getStringExtra("mode"));
	}

	/**
	 * Returns the report block's bar chart; the tests read its data and visibility, and `total`
	 * sums its first data set.
	 */
	private static BarChart column(ReportBlockFragment block) {
		return block.getView().findViewById(R.id.columnChart);
	}

	/**
	 * Opens the block's popup by tapping its icon, takes the latest popup Robolectric recorded,
	 * and calls that popup's click listener directly with the item of the given id. The test below
	 * uses item 1 for refresh, 2 for settings and 3 for share.
	 */
	private static void menu(ReportBlockFragment block, int item) {
		block.getView().findViewById(R.id.imgIcon).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	@Test
	public void reportBlockDrawsCachedDataFirstRefreshesEditsSettingsInPlaceAndShares() {
		MainActivity main = open();
		ReportBlockFragment report = block(main, ReportBlockFragment.class);
		// The chart fills asynchronously, so its data is awaited before the visible column total
		// is recorded as `before`.
		waitFor(() -> column(report).getData() != null);
		assertEquals(View.VISIBLE, column(report).getVisibility());
		int before = total(column(report));
		// After the first load, the block's data is in local storage under its `blockId` argument
		// as a string; this cache is what the second dashboard draws.
		assertNotNull(ReportDataLocal.select(main, String.valueOf(report.getArguments().getInt("blockId"))));

		// one more customer on the server: the next dashboard draws the cached chart without asking
		JsonObject copy = server.store().find("customers", "id", "1").deepCopy();
		copy.addProperty("id", server.store().nextId("customers", "id"));
		server.store().table("customers").add(copy);
		// A fresh MainActivity draws the cached data without a request: the total still equals
		// `before`, and the reload button is visible.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		ReportBlockFragment cached = block(again, ReportBlockFragment.class);
		assertEquals(before, total(column(cached)));
		assertEquals(View.VISIBLE, cached.getView().findViewById(R.id.btnReload).getVisibility());
		// menu refresh asks RVCRM_07_03 again
		menu(cached, 1);
		// The refresh is asynchronous, so the test waits for any change to the total and then
		// requires it to have grown by the added customer.
		waitFor(() -> total(column(cached)) != before);
		assertTrue(total(column(cached)) > before);

		// settings in place: the block's settings screen, chart type pie, OK; the block redraws
		menu(cached, 2);
		// The settings item starts BlockManageActivity for a result. The test builds that screen
		// from the same intent and then feeds its result back into `again` with `receiveResult`;
		// without that step the block would never redraw.
		Intent settings = next(BlockManageActivity.class);
		BlockManageActivity manage = Robolectric.buildActivity(BlockManageActivity.class, settings).setup().get();
		manage.findViewById(R.id.layout_select_chart).findViewById(R.id.txtValue).performClick();
		// `pick(3)` chooses the fourth entry of the chart-type list opened by the tap above.
		pick(3);
		manage.findViewById(R.id.btnOk).performClick();
		shadowOf(again).receiveResult(settings, Activity.RESULT_OK, shadowOf(manage).getResultIntent());
		PieChart pie = cached.getView().findViewById(R.id.pieChart);
		waitFor(() -> pie.getVisibility() == View.VISIBLE && pie.getData() != null);
		// After the redraw the pie chart is visible with data, and the title shows the default
		// dashboard chart string.
		assertEquals(string(R.string.abc_default_dashboard_chart), text(cached.getView(), R.id.txtTitle));

		// share: the chart as a PNG through the chooser
		menu(cached, 3);
		// `next()` without a class returns whatever was started last: here a chooser that wraps an
		// `ACTION_SEND` of type image/png with a stream Uri.
		Intent chooser = next();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
