/*
 * Covers customer logs. CustomerInfoActivity's log tab lists a customer's logs, and their link
 * buttons open the customer, a submission or the invoice web page. LogSendActivity writes a new
 * log, started from the card's fab or from the dashboard's add sheet after a customer search.
 * logTab opens the card on its second page and waits for the rows. logs reaches the RecyclerView
 * through LogListFragment and returns null until that fragment and its view exist. writeLog fills
 * and sends a log. The host's result is then fed back with receiveResult to check the reload or
 * the snackbar.
 */
package com.zenrobex.crm.Module.Log;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.Module.Customer.Customer;
import com.zenrobex.crm.Module.Customer.CustomerInfoActivity;
import com.zenrobex.crm.Module.Customer.CustomerSearchActivity;
import com.zenrobex.crm.Module.Form.FormViewActivity;
import com.zenrobex.crm.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A customer's logs on the card's log tab, and a new log entry from the card or the dashboard's add sheet. */
public class LogTest extends CrmTestCase {

	/** The customer card on its log tab, once the customer's logs came. */
	static CustomerInfoActivity logTab(int custCode, int rows) {
		CustomerInfoActivity card = Robolectric.buildActivity(CustomerInfoActivity.class,
				new Intent().putExtra(CustomerInfoActivity.EXTRA_CUSTOMER_ID, custCode)).setup().get();
		// The pager and its adapter are only set once the card's data is in, so the page is
		// switched only after that.
		waitFor(() -> card.findViewById(R.id.viewpager) != null && ((ViewPager) card.findViewById(R.id.viewpager)).getAdapter() != null);
		((ViewPager) card.findViewById(R.id.viewpager)).setCurrentItem(1);
		// Rows must be laid out as well as counted, since row looks among the child views.
		waitFor(() -> logs(card) != null && logs(card).getAdapter().getItemCount() == rows && logs(card).getChildCount() > 0);
		return card;
	}

	static RecyclerView logs(CustomerInfoActivity card) {
		LogListFragment tab = fragment(card.getSupportFragmentManager(), LogListFragment.class);
		// Returning null instead of throwing lets waitFor poll before the tab's fragment or view
		// exists.
		View log = tab == null ? null : tab.getView();
		return log == null ? null : log.findViewById(R.id.recycleView);
	}

	@Test
	public void logTabListsTheCustomersLogsWithTheirLinks() {
		signIn("master");
		CustomerInfoActivity card = logTab(1, 3);
		// The first log links to customer 1, and the submission log links to submission 1.
		row(logs(card), "demo of the web version").findViewById(R.id.btnLogLink).performClick();
		assertEquals(1, next(CustomerInfoActivity.class).getIntExtra("id", 0));
		row(logs(card), "فرم ثبت سفارش ثبت شد").findViewById(R.id.btnLogLink).performClick();
		assertEquals(1, next(FormViewActivity.class).getIntExtra("formValueId", 0));
		// The third log is scrolled into view before it can be found.
		logs(card).scrollToPosition(2);
		waitFor(() -> row(logs(card), s -> s.contains("پیش‌فاکتور جدید")) != null);
		// The link button of this log is hidden.
		assertEquals(View.GONE, row(logs(card), "پیش‌فاکتور جدید").findViewById(R.id.btnLogLink).getVisibility());

		CustomerInfoActivity buyer = logTab(3, 1);
		// An invoice log opens a browser view intent on the server's factor/view page with a query
		// string.
		row(logs(buyer), "فاکتور ۱۰۰۱").findViewById(R.id.btnLogLink).performClick();
		Intent invoice = next();
		assertEquals(Intent.ACTION_VIEW, invoice.getAction());
		assertTrue(invoice.getDataString().startsWith(server.url() + "factor/view?q="));
	}

	static void writeLog(LogSendActivity send, String text) {
		send.findViewById(R.id.btnSelectLogMode).performClick();
		// The mode button opens a dialog listing log modes; the wait for more than two children
		// lets the list be laid out before the pick.
		Dialog modes = dialog();
		RecyclerView list = modes.findViewById(R.id.recycleView);
		waitFor(() -> list.getChildCount() > 2);
		row(list, send.getString(R.string.abc_incoming_call)).findViewById(R.id.item).performClick();
		// The chosen mode's name becomes the log title.
		assertEquals(send.getString(R.string.abc_incoming_call), ((TextView) send.findViewById(R.id.txtLogTitle)).getText().toString());
		((EditText) send.findViewById(R.id.txtBody)).setText(text);
		send.findViewById(R.id.btnOk).performClick();
		// After the send, the screen finishes with RESULT_OK.
		waitFor(send::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
	}

	@Test
	public void newLogFromTheCardShowsInItsLogTab() {
		signIn("master");
		CustomerInfoActivity card = logTab(2, 2);
		card.findViewById(R.id.fab).performClick();
		Intent intent = shadowOf(card).getNextStartedActivityForResult().intent;
		assertEquals(2, intent.getIntExtra(LogSendActivity.EXTRA_CUSTOMER_ID, 0));
		LogSendActivity send = Robolectric.buildActivity(LogSendActivity.class, intent).setup().get();
		// An empty body is refused: an error is set on txtBody and the screen stays open.
		send.findViewById(R.id.btnOk).performClick(); // an empty text is refused
		assertTrue(((EditText) send.findViewById(R.id.txtBody)).getError() != null);
		writeLog(send, "Asked for the new catalogue");
		// Passing the send screen's own result intent back lets the card reload its log tab, so
		// customer 2's logs go from 2 to 3 and show the new text.
		shadowOf(card).receiveResult(intent, Activity.RESULT_OK, shadowOf(send).getResultIntent());
		waitFor(() -> logs(card).getAdapter().getItemCount() == 3 && row(logs(card), s -> s.contains("Asked for the new catalogue")) != null);
	}

	@Test
	public void newLogFromTheDashboardSheetShowsTheSavedSnackbar() {
		signIn("master");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The dashboard fab opens an add sheet; its item4 first starts a customer search for a
		// result.
		main.findViewById(R.id.fab).performClick();
		dialog().findViewById(R.id.item4).performClick();
		Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CustomerSearchActivity.class.getName(), search.getComponent().getClassName());
		Customer customer = new Customer();
		customer.id = 4;
		// The picked customer's id 4 then goes to LogSendActivity in a second started intent.
		shadowOf(main).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER, customer));
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(4, intent.getIntExtra(LogSendActivity.EXTRA_CUSTOMER_ID, 0));
		LogSendActivity send = Robolectric.buildActivity(LogSendActivity.class, intent).setup().get();
		writeLog(send, "Called about the delivery");
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(send).getResultIntent());
		waitFor(() -> showsPart(main.findViewById(R.id.mainLayout), main.getString(R.string.abc_save_log_success)));
		// The dashboard shows the saved text, and the server holds exactly one log for customer 4.
		assertEquals(1, server.store().rows("logs", l -> l.get("custCode").getAsInt() == 4).size());
	}
}
