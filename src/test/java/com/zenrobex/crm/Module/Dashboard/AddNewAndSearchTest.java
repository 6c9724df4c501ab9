/*
 * Tests the dashboard's add-new sheet and the toolbar customer search. Each sheet item is tapped
 * and the started intent checked. The target screen is then built to see that it stays open, and
 * an OK result is fed back to MainActivity, which must show the matching snackbar. The log and
 * search paths go through a real CustomerSearchActivity; its result, handed to MainActivity, makes
 * it start the next screen for the chosen customer.
 */
package com.zenrobex.crm.Module.Dashboard;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.Module.Cartable.CartableSendActivity;
import com.zenrobex.crm.Module.Customer.Customer;
import com.zenrobex.crm.Module.Customer.CustomerInfoActivity;
import com.zenrobex.crm.Module.Customer.CustomerInsertActivity;
import com.zenrobex.crm.Module.Customer.CustomerSearchActivity;
import com.zenrobex.crm.Module.Event.EventInsertActivity;
import com.zenrobex.crm.Module.Form.FormInsertActivity;
import com.zenrobex.crm.Module.Form.FormSelectDialog;
import com.zenrobex.crm.Module.Log.LogSendActivity;
import com.zenrobex.crm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "add new" sheet and the toolbar customer search. */
public class AddNewAndSearchTest extends DashboardTestCase {

	/** Taps an item of the sheet the FAB opens. */
	private static void sheet(MainActivity main, int item) {
		main.findViewById(R.id.fab).performClick();
		// The FAB opens a dialog; the item is looked up in that latest dialog.
		dialog().findViewById(item).performClick();
		// Idling runs work posted by the tap, so the started intent is there for next().
		ShadowLooper.idleMainLooper();
	}

	/** Opens the started screen (it must come up), answers OK and waits for the dashboard's snackbar. */
	private static void okShowsSnackbar(MainActivity main, Intent started, Intent data, int message) {
		// The screen class comes from the intent's component; a screen that finishes itself during
		// setup fails the isFinishing check.
		Activity screen = Robolectric.buildActivity(screenClass(started), started).setup().get();
		assertFalse(screen.isFinishing());
		shadowOf(main).receiveResult(started, Activity.RESULT_OK, data);
		// The snackbar is looked for by its text inside mainLayout, retried until it appears.
		waitFor(() -> shows(main.findViewById(R.id.mainLayout), string(message)));
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> screenClass(Intent intent) {
		try {
			// An unknown class name turns into an AssertionError, so the test fails instead of
			// throwing a checked exception.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Picks the first customer the real search screen lists; its result. */
	private static Intent searchFirst(Intent search) {
		CustomerSearchActivity found = Robolectric.buildActivity(CustomerSearchActivity.class, search).setup().get();
		RecyclerView list = list(found);
		// The wait needs position 0 to be of view type 0 and at least one child laid out before
		// the first child is tapped.
		waitFor(() -> list.getAdapter().getItemCount() > 0 && list.getAdapter().getItemViewType(0) == 0 && list.getChildCount() > 0);
		list.getChildAt(0).findViewById(R.id.layout).performClick();
		return shadowOf(found).getResultIntent();
	}

	@Test
	public void addNewSheetOpensEachScreenAndAnOkResultShowsTheSnackbar() {
		MainActivity main = open();
		sheet(main, R.id.item1);
		Intent person = next(CustomerInsertActivity.class);
		assertFalse(person.getBooleanExtra("isCompany", true));
		// The person and company cases differ only in the result's isCompany, and each must show
		// its own save message.
		okShowsSnackbar(main, person, new Intent().putExtra("isCompany", false), R.string.abc_save_person_success);
		sheet(main, R.id.item2);
		Intent company = next(CustomerInsertActivity.class);
		assertTrue(company.getBooleanExtra("isCompany", false));
		okShowsSnackbar(main, company, new Intent().putExtra("isCompany", true), R.string.abc_save_company_success);

		// form: the form picker, then the form's insert screen
		sheet(main, R.id.item3);
		// The form item shows a FormSelectDialog fragment on the main screen instead of starting
		// an activity.
		Fragment picker = fragment(main.getSupportFragmentManager(), FormSelectDialog.class);
		RecyclerView forms = picker.getView().findViewById(R.id.recycleView);
		// Rows are bound after the forms arrive, so the wait is for a child that has its layout
		// view.
		waitFor(() -> forms.getChildCount() > 0 && forms.getChildAt(0).findViewById(R.id.layout) != null);
		String title = text(forms.getChildAt(0), R.id.txtTitle);
		forms.getChildAt(0).findViewById(R.id.layout).performClick();
		Intent form = next(FormInsertActivity.class);
		// The chosen form's title goes to the insert screen as formTitle.
		assertEquals(title, form.getStringExtra("formTitle"));
		okShowsSnackbar(main, form, null, R.string.abc_save_form_success);

		// log: a customer from the search, then the log screen for that customer
		sheet(main, R.id.item4);
		Intent search = next(CustomerSearchActivity.class);
		Intent chosen = searchFirst(search);
		// Feeding the search result back makes MainActivity start the log screen for that
		// customer's id.
		shadowOf(main).receiveResult(search, Activity.RESULT_OK, chosen);
		Intent log = next(LogSendActivity.class);
		assertEquals(((Customer) chosen.getSerializableExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER)).id,
				log.getIntExtra(LogSendActivity.EXTRA_CUSTOMER_ID, 0));
		okShowsSnackbar(main, log, null, R.string.abc_save_log_success);

		sheet(main, R.id.item5);
		okShowsSnackbar(main, next(EventInsertActivity.class), null, R.string.abc_event_created_success);
		sheet(main, R.id.item6);
		okShowsSnackbar(main, next(CartableSendActivity.class), null, R.string.abc_send_cartable_success);
	}

	@Test
	public void toolbarSearchOpensTheChosenCustomersCard() {
		MainActivity main = open();
		main.findViewById(R.id.search_button).performClick();
		Intent search = next(CustomerSearchActivity.class);
		Intent chosen = searchFirst(search);
		shadowOf(main).receiveResult(search, Activity.RESULT_OK, chosen);
		Intent card = next(CustomerInfoActivity.class);
		// The default of -1 makes a missing id fail, since a customer id taken from the search
		// cannot be -1.
		assertEquals(((Customer) chosen.getSerializableExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER)).id, card.getIntExtra("id", -1));
		assertFalse(Robolectric.buildActivity(CustomerInfoActivity.class, card).setup().get().isFinishing());
	}
}
