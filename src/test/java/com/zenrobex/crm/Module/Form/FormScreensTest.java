/*
 * Checks the screens around single submissions. FormViewActivity shows one submission whose values
 * open the customer, mail, attachment, phone or web link, and whose toolbar menu shares it or sets
 * an event. FormValueMiniActivity lists a customer's submissions and leads through
 * FormSelectDialog to FormInsertActivity. Four search pickers return their choice in the result
 * intent. view and pick build a screen and wait for its loaded state. tap finds a shown value by
 * its text, clicks it and returns the intent that was started; the toolbar menu goes through
 * FormListTest.menu.
 */
package com.zenrobex.crm.Module.Form;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Event.EventInsertActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.DateTimeUtility;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.zenrobex.crm.Module.Form.FormListTest.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One submission, a customer's submissions, the form picker and the four search pickers. */
public class FormScreensTest extends CrmTestCase {

	private static FormViewActivity view(int formId, int formValueId) {
		FormViewActivity activity = Robolectric.buildActivity(FormViewActivity.class,
				new Intent().putExtra("formId", formId).putExtra("formValueId", formValueId)).setup().get();
		// The progress view going GONE is taken as the sign that the submission's fields are
		// drawn, so tap can find them.
		waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
		return activity;
	}

	/** Taps the value shown with that text and returns the intent it starts. */
	private static Intent tap(Activity activity, String shown) {
		TextView value = textView(activity.findViewById(R.id.layout), shown);
		// The shown text is the assertion message, so a failure names the value that was not
		// found.
		assertTrue(shown, value != null);
		value.performClick();
		return next();
	}

	@Test
	public void oneSubmissionWithItsLinksAndMenu() {
		signIn("master");
		// the user's time zone, as the login screen sets it
		UserCurrent.getInstance().setLocalTime(DateTimeUtility.getTimeZoneDefault().Value);
		FormViewActivity support = view(2, 5);
		// The customer value opens the customer card; submission 5 belongs to customer 12.
		assertEquals(12, tap(support, "شرکت بازرگانی سپاهان").getIntExtra("id", 0));
		// The mail value is wrapped in a chooser; the inner intent carries a mailto uri built from
		// the shown address.
		assertEquals("mailto:info@sepahan.example", tap(support, "info@sepahan.example").<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
		// The attachment link is the server url plus files/form/, the submission id 5 and the
		// stored file name.
		assertEquals(server.url() + "files/form/5/15_setup.txt", tap(support, support.getString(R.string.abc_view_attachment)).getDataString());
		menu(support.findViewById(R.id.toolbar), R.id.btnMenu, support.getString(R.string.abc_share));
		String shared = next().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		// The shared text includes a field value of submission 5, not just a link.
		assertTrue(shared, shared.contains("Installation of the accounting software"));
		menu(support.findViewById(R.id.toolbar), R.id.btnMenu, support.getString(R.string.abc_set_event));
		// The event screen is told which submission it belongs to through formValueId 5.
		Intent event = shadowOf(support).getNextStartedActivityForResult().intent;
		assertEquals(5, event.getIntExtra("formValueId", 0));
		assertEquals(EventInsertActivity.class.getName(), event.getComponent().getClassName());
		shadowOf(support).receiveResult(event, Activity.RESULT_OK, new Intent());
		waitFor(() -> showsPart(support.getWindow().getDecorView(), support.getString(R.string.abc_event_created_success)));

		// A phone value in submission 4 opens a tel uri with the same digits.
		assertEquals("tel:09121234567", tap(view(2, 4), "09121234567").getDataString());
		FormViewActivity visit = view(3, 7);
		// Date fields are shown in the stored text form.
		assertTrue(textView(visit.findViewById(R.id.layout), "1403/02/30") != null);
		assertEquals("https://greenvalley.example", tap(visit, "https://greenvalley.example").getDataString());
	}

	@Test
	public void aCustomersSubmissionsAndAddThroughTheFormPicker() {
		signIn("master");
		// The screen filters by the custCode extra; customer 3 has two submissions.
		FormValueMiniActivity mini = Robolectric.buildActivity(FormValueMiniActivity.class, new Intent()
				.putExtra("custCode", 3).putExtra("custName", "Ali Rezaei").putExtra("formTitle", "Forms")).setup().get();
		// The child count must match too, because getChildAt is used on the laid-out rows.
		waitFor(() -> list(mini).getAdapter().getItemCount() == 2 && list(mini).getChildCount() == 2);
		list(mini).getChildAt(0).findViewById(R.id.layout).performClick();
		Intent open = next(FormViewActivity.class);
		// The first row opens submission 4 in FormViewActivity.
		assertEquals(4, open.getIntExtra("formValueId", 0));
		// the picker: from the server (empty cache), searched locally
		mini.findViewById(R.id.fab).performClick();
		waitFor(() -> fragment(mini.getSupportFragmentManager(), FormSelectDialog.class) != null);
		DialogFragment picker = fragment(mini.getSupportFragmentManager(), FormSelectDialog.class);
		RecyclerView forms = picker.getDialog().findViewById(R.id.recycleView);
		waitFor(() -> forms.getAdapter().getItemCount() == 4);
		((EditText) picker.getDialog().findViewById(R.id.txtSearch)).setText("پشتیبانی");
		waitFor(() -> forms.getAdapter().getItemCount() == 1 && forms.getChildCount() == 1);
		forms.getChildAt(0).findViewById(R.id.layout).performClick();
		// The pick starts FormInsertActivity for a result with the chosen form and the customer
		// code 3 carried over from the mini screen.
		Intent insert = shadowOf(mini).getNextStartedActivityForResult().intent;
		assertEquals(2, insert.getIntExtra("formId", 0));
		assertEquals(3, insert.getIntExtra("custCode", 0));
		// An OK answer from the insert screen makes the mini screen show the save-success text.
		shadowOf(mini).receiveResult(insert, Activity.RESULT_OK, new Intent());
		waitFor(() -> showsPart(mini.findViewById(R.id.mainLayout), mini.getString(R.string.abc_save_form_success)));
	}

	/** Opens a search picker, types the key and taps the first found row; returns the result. */
	private static Intent pick(Class<? extends Activity> screen, Intent intent, String key, int rows) {
		// showPleaseSelect adds a first row ahead of the results. That is why the waits count rows
		// + 1 and the tap takes child 1, the first real match.
		Activity activity = Robolectric.buildActivity(screen, intent.putExtra("showPleaseSelect", true)).setup().get();
		// More than one item means results have arrived beyond the leading row, so the search box
		// can be used.
		waitFor(() -> list(activity).getAdapter().getItemCount() > 1);
		((EditText) activity.findViewById(R.id.txtSearch)).setText(key);
		waitFor(() -> list(activity).getAdapter().getItemCount() == rows + 1 && list(activity).getChildCount() == rows + 1);
		list(activity).getChildAt(1).findViewById(R.id.layout).performClick();
		// The tap itself sets RESULT_OK and the result intent that is returned.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent();
	}

	@Test
	public void theFourSearchPickers() {
		signIn("master");
		// The field picker's id joins the submission id and the field id: submission 3, field 7
		// gives "3_7".
		Intent field = pick(FormSearchFieldActivity.class, new Intent().putExtra("formId", 1).putExtra("fieldId", 7), "laptops", 1);
		assertEquals("3_7", field.getStringExtra("selectedId"));
		// The product picker keeps the group 1 from its intent; both its id and its number come
		// back as strings.
		Intent product = pick(FormSearchProductActivity.class, new Intent().putExtra("group", 1), "چاپگر", 1);
		assertEquals("3", product.getStringExtra("selectedId"));
		assertEquals("85000000", product.getStringExtra("selectedNumber"));
		// The invoice picker needs no extras; the invoice matching "P-205" returns id "2" with the
		// same number.
		Intent invoice = pick(FormSearchFactorActivity.class, new Intent(), "P-205", 1);
		assertEquals("2", invoice.getStringExtra("selectedId"));
		assertEquals("85000000", invoice.getStringExtra("selectedNumber"));
		Intent sale = pick(FormSearchSaleActivity.class, new Intent(), "نوروز", 1);
		// Only the sale picker returns its id as an int rather than a string.
		assertEquals(1, sale.getIntExtra("selectedId", 0));
	}
}
