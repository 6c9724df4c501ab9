/*
 * Drives the events screens under Robolectric against the test server. The day list is opened from
 * the drawer, re-sorted, moved to yesterday through the Persian date wheels, and its rows are
 * opened, deleted and added; the insert screen is filled field by field and the saved record is
 * read back from the server store. The helpers subjects and dialog wait until the list rows or the
 * dialog fragment exist before reading them, so assertions don't run ahead of loading, and stored
 * reads the server's events table directly. Each test signs in first, and the English tests set
 * the language before building the insert screen so that its pickers are Gregorian.
 */
package com.zenrobex.crm.Module.Event;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Customer.Customer;
import com.zenrobex.crm.Module.Customer.CustomerSearchActivity;
import com.zenrobex.crm.Module.Form.FormActivity;
import com.zenrobex.crm.Module.Form.FormViewActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.DateTimeUtility;
import com.zenrobex.crm.View.MainNavigationDrawer;

import org.junit.Test;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One day's events and creating / editing an event. */
public class EventTest extends CrmTestCase {

	/**
	 * Returns the txtName text of each laid-out row, in on-screen order. It first waits until the
	 * adapter's item count equals the number of child views, so a list still laying out can't give
	 * a short result. A row without txtName contributes "" so that indices still line up with
	 * getChildAt positions, which the callers rely on when they pair indexOf with getChildAt.
	 */
	static List<String> subjects(Activity activity) {
		waitFor(() -> list(activity).getAdapter().getItemCount() == list(activity).getChildCount());
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list(activity).getChildCount(); i++) {
			TextView name = list(activity).getChildAt(i).findViewById(R.id.txtName);
			out.add(name == null ? "" : name.getText().toString());
		}
		return out;
	}

	/**
	 * Waits for a fragment of the given type in the activity's fragment manager, then returns the
	 * last match, because reduce keeps the later element. When the same dialog type has been shown
	 * more than once, this gives the newest one; get() cannot fail once the wait has passed.
	 */
	static <T extends DialogFragment> T dialog(AppCompatActivity activity, Class<T> type) {
		waitFor(() -> activity.getSupportFragmentManager().getFragments().stream().anyMatch(type::isInstance));
		return type.cast(activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).reduce((a, b) -> b).get());
	}

	@Test
	public void aDaysEventsSortedPickedOpenedAndDeleted() {
		signIn("master");
		FormActivity forms = Robolectric.buildActivity(FormActivity.class).setup().get();
		drawer(forms, MainNavigationDrawer.MENU_ID_EVENTS);
		EventActivity events = Robolectric.buildActivity(EventActivity.class, next(EventActivity.class)).setup().get();
		// The server's data for today gives three events before anything is changed.
		waitFor(() -> list(events).getAdapter().getItemCount() == 3);
		assertEquals("نمایشگاه الکامپ", subjects(events).get(0));
		// sort by title
		events.findViewById(R.id.btnFilter).performClick();
		// The second entry of the filter menu is the title sort; the first subject is waited for
		// rather than asserted at once, because the list redraws after the pick.
		pick(1);
		waitFor(() -> subjects(events).get(0).startsWith("Weekly team meeting"));
		// the detail dialog opens the linked customer
		list(events).getChildAt(1).findViewById(R.id.layout).performClick();
		// The link in the second row's detail dialog starts the customer screen, and the extra id
		// 3 in the started intent is the linked customer.
		dialog(events, EventDetailDialog.class).getDialog().findViewById(R.id.txtLink).performClick();
		assertEquals(3, next().getIntExtra("id", 0));
		// yesterday, from the Persian picker
		LocalDate yesterday = LocalDate.now().minusDays(1);
		// Yesterday is formatted as MM/dd/yyyy to match the pattern argument and converted to a
		// Persian year, month and day; the three wheels of the picker are taken in year, month,
		// day order and set from it.
		DateTimeUtility.DateTimeObj fa = DateTimeUtility.convertGregorianToLocal(events, yesterday.format(DateTimeFormatter.ofPattern("MM/dd/yyyy")), "MM/dd/yyyy", false, "fa");
		events.findViewById(R.id.btnCalendar).performClick();
		android.app.AlertDialog picker = dialog(android.app.AlertDialog.class);
		List<NumberPicker> wheels = all(picker.getWindow().getDecorView(), NumberPicker.class);
		wheels.get(0).setValue(fa.getYear());
		wheels.get(1).setValue(fa.getMonth());
		wheels.get(2).setValue(fa.getDay());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming the picker loads that day, which must hold exactly two events, the follow-up
		// subject among them.
		waitFor(() -> list(events).getAdapter().getItemCount() == 2 && subjects(events).contains("پیگیری درخواست پشتیبانی چاپگر"));
		// The toolbar title goes through latin before it is compared, so that its end can match
		// the Persian short date.
		assertTrue(latin(((TextView) events.findViewById(R.id.toolbar_title)).getText().toString()).endsWith(fa.getShortDate()));
		// The row is found by subject rather than by position, and its view is kept so it can be
		// long-pressed after the detail dialog has been used.
		View followUp = list(events).getChildAt(subjects(events).indexOf("پیگیری درخواست پشتیبانی چاپگر")).findViewById(R.id.layout);
		followUp.performClick();
		dialog(events, EventDetailDialog.class).getDialog().findViewById(R.id.txtLink).performClick();
		Intent form = next(FormViewActivity.class);
		// This event links to a form submission, so the link opens the form view with formValueId
		// 4.
		assertEquals(4, form.getIntExtra("formValueId", 0));
		// long press: delete, confirmed
		assertTrue(followUp.performLongClick());
		pick(1);
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both conditions must hold: one event is left and the delete message shows in the main
		// layout.
		waitFor(() -> list(events).getAdapter().getItemCount() == 1 && showsPart(events.findViewById(R.id.mainLayout), events.getString(R.string.abc_delete_success)));
		// add
		events.findViewById(R.id.fab).performClick();
		// The add button starts EventInsertActivity for a result. Instead of running it, the test
		// replies RESULT_OK with eventEdited false, which the list takes as a newly created event.
		Intent add = shadowOf(events).getNextStartedActivityForResult().intent;
		assertEquals(EventInsertActivity.class.getName(), add.getComponent().getClassName());
		shadowOf(events).receiveResult(add, Activity.RESULT_OK, new Intent().putExtra("eventEdited", false));
		waitFor(() -> showsPart(events.findViewById(R.id.mainLayout), events.getString(R.string.abc_event_created_success)));
		// a customer's events
		EventActivity customer = Robolectric.buildActivity(EventActivity.class, new Intent().putExtra("custCode", 3)).setup().get();
		waitFor(() -> list(customer).getAdapter().getItemCount() == 1 && subjects(customer).get(0).startsWith("تماس با علی رضایی"));
	}

	/** Sets the date (and, unless all day, the time) through the pickers the text view opens (English: Gregorian). */
	static void pickDateTime(View field, int year, int month, int day, int hour, int minute) {
		// The date dialog's month is zero-based, hence month - 1: for example, (2030, 1, 31) sets
		// 31 January. The time dialog is looked up only after the date has been confirmed, so the
		// two dialogs are handled one after the other.
		field.performClick();
		DatePickerDialog date = dialog(DatePickerDialog.class);
		date.updateDate(year, month - 1, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TimePickerDialog time = dialog(TimePickerDialog.class);
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static JsonObject stored(int id) {
		// Finds the event row in the server store by its id, passed as a string key, and returns
		// it as JSON.
		return server.store().find("events", "id", String.valueOf(id));
	}

	@Test
	public void createAndEditAnEventWithAllItsFields() {
		signIn("master");
		// English is set before the insert screen is built, so its date fields show Gregorian
		// MM/dd/yyyy text, which is parsed below.
		UserCurrent.getInstance().setLanguage("en");
		EventInsertActivity insert = Robolectric.buildActivity(EventInsertActivity.class, new Intent().putExtra("custCode", 0)).setup().get();
		// a new event ends the next day
		String start = latin(((TextView) insert.findViewById(R.id.txtStartDate)).getText().toString()).replaceAll(".*(\\d\\d/\\d\\d/\\d{4}).*", "$1");
		String end = latin(((TextView) insert.findViewById(R.id.txtEndDate)).getText().toString()).replaceAll(".*(\\d\\d/\\d\\d/\\d{4}).*", "$1");
		DateTimeFormatter mdy = DateTimeFormatter.ofPattern("MM/dd/yyyy");
		assertEquals(LocalDate.parse(start, mdy).plusDays(1), LocalDate.parse(end, mdy));
		((TextView) insert.findViewById(R.id.txtSubject)).setText("Quarterly review");
		insert.findViewById(R.id.txtCustomer).performClick();
		// The customer field starts the customer search for a result, and the reply selects
		// customer 3, which is later stored as custCode.
		Intent customer = shadowOf(insert).getNextStartedActivityForResult().intent;
		assertEquals(CustomerSearchActivity.class.getName(), customer.getComponent().getClassName());
		shadowOf(insert).receiveResult(customer, Activity.RESULT_OK, new Intent().putExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER, new Customer(3, "Ali Rezaei", "", "", false)));
		// A start of 2030-01-31 09:00 and an end of 2030-02-01 10:30 are stored as "2030/01/31
		// 09:00" and "2030/02/01 10:30".
		pickDateTime(insert.findViewById(R.id.txtStartDate), 2030, 1, 31, 9, 0);
		pickDateTime(insert.findViewById(R.id.txtEndDate), 2030, 2, 1, 10, 30);
		insert.findViewById(R.id.txtPriority).performClick();
		// The fifth priority entry is picked, and the record stores it as priority 5.
		pick(4);
		insert.findViewById(R.id.btnColor).performClick();
		// Picks the first cell of the color grid, whose value is expected to be palletEvent[0];
		// the wait lets the grid lay out its cells first.
		GridView colors = dialog(insert, com.zenrobex.crm.Dialog.DialogColorPicker.class).getDialog().findViewById(R.id.gridView);
		waitFor(() -> colors.getChildCount() > 0);
		colors.performItemClick(colors.getChildAt(0), 0, 0);
		insert.findViewById(R.id.txtViewers).performClick();
		DialogFragment users = dialog(insert, com.zenrobex.crm.Module.User.UserSelectDialog.class);
		RecyclerView userList = users.getDialog().findViewById(R.id.recycleView);
		// Ticks the checkbox of every row that shows the user, and imgIcon then confirms the
		// selection.
		waitFor(() -> shows(userList, "سارا احمدی"));
		for (int i = 0; i < userList.getChildCount(); i++)
			if (showsPart(userList.getChildAt(i), "سارا احمدی"))
				userList.getChildAt(i).findViewById(R.id.checkBox).performClick();
		users.getDialog().findViewById(R.id.imgIcon).performClick();
		insert.findViewById(R.id.btnOk).performClick();
		waitFor(insert::isFinishing);
		// The default passed to getBooleanExtra is true, so a result with no extra fails as well;
		// a new event must report false.
		assertFalse(shadowOf(insert).getResultIntent().getBooleanExtra("eventEdited", true));
		// The new event is expected under id 7 in the server's events table.
		JsonObject created = stored(7);
		assertEquals("Quarterly review", created.get("subject").getAsString());
		assertEquals("2030/01/31 09:00", created.get("start").getAsString());
		assertEquals("2030/02/01 10:30", created.get("end").getAsString());
		assertEquals(3, created.get("custCode").getAsInt());
		assertEquals(5, created.get("priority").getAsInt());
		assertEquals(com.zenrobex.crm.Dialog.DialogColorPicker.palletEvent[0], created.get("color").getAsString());
		// Each owner is turned into user_code:mode: the creator, master, has mode false and the
		// picked viewer, sara, has mode true.
		assertEquals("[master:false, sara:true]", created.getAsJsonArray("owners").asList().stream()
				.map(o -> o.getAsJsonObject().get("user_code").getAsString() + ":" + o.getAsJsonObject().get("mode").getAsBoolean()).collect(Collectors.toList()).toString());

		// edit from the list (Gregorian picker in English); tags and reminders go back unchanged
		EventActivity events = Robolectric.buildActivity(EventActivity.class).setup().get();
		waitFor(() -> subjects(events).contains("Weekly team meeting"));
		events.findViewById(R.id.btnCalendar).performClick();
		// In English the calendar button opens a Gregorian DatePickerDialog instead of the Persian
		// wheels; it is dismissed so that the next pick targets the row menu.
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		ShadowDialog.getLatestDialog().dismiss();
		list(events).getChildAt(subjects(events).indexOf("Weekly team meeting")).findViewById(R.id.layout).performLongClick();
		// The first menu entry is edit; the intent it starts is replayed to build the edit screen
		// with that event's extras.
		pick(0);
		EventInsertActivity edit = Robolectric.buildActivity(EventInsertActivity.class, shadowOf(events).getNextStartedActivityForResult().intent).setup().get();
		((TextView) edit.findViewById(R.id.txtSubject)).setText("Weekly team meeting (sales)");
		edit.findViewById(R.id.btnOk).performClick();
		waitFor(edit::isFinishing);
		// Here the default is false, so only an explicit true passes.
		assertTrue(shadowOf(edit).getResultIntent().getBooleanExtra("eventEdited", false));
		JsonObject edited = stored(2);
		assertEquals("Weekly team meeting (sales)", edited.get("subject").getAsString());
		assertEquals("Team", edited.getAsJsonArray("tags").get(0).getAsJsonObject().get("TagName").getAsString());
		// Tags and reminders were not touched on screen, yet they must reach the store with their
		// loaded values, and both owners stay.
		assertEquals("15", edited.getAsJsonArray("reminders").get(0).getAsJsonObject().get("Time_count").getAsString());
		assertEquals(2, edited.getAsJsonArray("owners").size());
	}

	@Test
	public void aNewEventNeedsASubjectAndAnEndAfterItsStart() {
		signIn("master");
		UserCurrent.getInstance().setLanguage("en");
		EventInsertActivity insert = Robolectric.buildActivity(EventInsertActivity.class).setup().get();
		// With an empty subject, OK only shows a toast.
		insert.findViewById(R.id.btnOk).performClick();
		assertEquals(insert.getString(R.string.abc_please_enter_subject), ShadowToast.getTextOfLatestToast());
		((TextView) insert.findViewById(R.id.txtSubject)).setText("Call");
		// An end date in 2020 lies before the screen's default start, so the second OK is rejected
		// for the dates.
		pickDateTime(insert.findViewById(R.id.txtEndDate), 2020, 5, 1, 10, 0);
		insert.findViewById(R.id.btnOk).performClick();
		assertEquals(insert.getString(R.string.abc_end_date_greater_start_date), ShadowToast.getTextOfLatestToast());
		// Neither rejection closes the screen.
		assertFalse(insert.isFinishing());
	}
}
