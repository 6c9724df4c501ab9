/*
 * Drives the customer list screens under Robolectric against the test server's store. Each test
 * builds an activity with its extras, waits for the RecyclerView through the inherited row, at and
 * waitFor helpers, and taps views. It then checks the intent the screen starts next or the result
 * it sets. Results from child screens (insert, search, filter) go back to the parent with
 * receiveResult, so the list reacts as it would in the app. Tests that add customers delete every
 * id of 100 or more in a finally block, so later tests see only the seeded rows.
 */
package com.zenrobex.crm.Module.Customer;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenrobex.crm.Module.Group.Group;
import com.zenrobex.crm.Module.Group.GroupSelectActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.MainNavigationDrawer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import crmserver.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The people/companies lists, the search (also as picker), the filter editor, the dashboard's list. */
public class CustomerListTest extends CustomerTestCase {

	/**
	 * Reads a row's txtName text through the inherited text helper; every assertion about who a
	 * row shows goes through this.
	 */
	static String name(View row) {
		return text(row, R.id.txtName);
	}

	@Test
	public void drawerOpensThePeopleListAndATapOpensTheCard() {
		// The companies list is opened first, and its first three rows must load before the drawer
		// is used, so the switch starts from a finished screen.
		CustomerActivity companies = Robolectric.buildActivity(CustomerActivity.class,
				new Intent().putExtra("isCompany", true)).setup().get();
		row(companies, 3, 0);
		// The drawer's people item must start a fresh CustomerActivity rather than change this
		// one, which next() picks up.
		drawer(companies, MainNavigationDrawer.MENU_ID_PERSON);
		Intent intent = next(CustomerActivity.class);
		// The default of true makes a missing extra fail here, so the extra must be present and
		// false.
		assertFalse(intent.getBooleanExtra("isCompany", true));
		CustomerActivity people = Robolectric.buildActivity(CustomerActivity.class, intent).setup().get();
		// The seeded store gives the people list 10 rows; the first loaded one is the person with
		// id 10, checked below through the card's id extra.
		View first = row(people, 10, 0);
		assertEquals("کامران صادقی", name(first));
		first.findViewById(R.id.layout).performClick();
		assertEquals(10, next(CustomerInfoActivity.class).getIntExtra("id", 0));
	}

	@Test
	public void theListPagesRefreshesAndAddsAPerson() throws Exception {
		// Ids 101 to 125 add 25 people, so the list needs more than one page.
		for (int i = 1; i <= 25; i++)
			server.store().table("customers").add(Json.obj("id", 100 + i, "domain", "demo", "isCompany", false, "name", "Person " + i));
		try {
			CustomerActivity people = Robolectric.buildActivity(CustomerActivity.class).setup().get();
			RecyclerView list = list(people);
			// The first page holds 20 rows.
			waitFor(() -> list.getAdapter().getItemCount() == 20);
			// Reaching the last row of the first page (position 19) makes the list load the next
			// page: 10 seeded plus 25 added people give 35 rows.
			at(list, 19);
			waitFor(() -> list.getAdapter().getItemCount() == 35);
			assertEquals("Demo Master", name(at(list, 34)));
			// pull to refresh reloads the first page
			server.store().find("customers", "id", "125").addProperty("name", "Person twenty-five");
			// SwipeRefreshLayout offers no public way to fire its listener, so the private
			// mListener field is read by reflection and called as a pull gesture would.
			Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
			listener.setAccessible(true);
			((SwipeRefreshLayout.OnRefreshListener) listener.get(people.findViewById(R.id.swipeRefreshLayout))).onRefresh();
			// After the refresh the adapter holds a single page of 20 again.
			waitFor(() -> list.getAdapter().getItemCount() == 20 && name(at(list, 0)).equals("Person twenty-five"));
			// add: the insert screen for a person; its OK rebuilds the list
			people.findViewById(R.id.fab).performClick();
			Intent insert = next(CustomerInsertActivity.class);
			// From the people list the FAB must open the insert screen for a person, not a
			// company.
			assertFalse(insert.getBooleanExtra("isCompany", true));
			// The new row is stored before the OK result, so the rebuilt first page must show it
			// on top (id 200 beats 125).
			server.store().table("customers").add(Json.obj("id", 200, "domain", "demo", "isCompany", false, "name", "Newest"));
			shadowOf(people).receiveResult(insert, Activity.RESULT_OK, new Intent());
			// shownList is looked up again in each poll instead of reusing list, since the OK
			// result rebuilds the list.
			waitFor(() -> shownList(people).getAdapter().getItemCount() == 20 && name(at(shownList(people), 0)).equals("Newest"));
		} finally {
			// Runs even when an assertion fails, so the 25 extra rows never leak into other tests.
			server.store().remove("customers", r -> r.get("id").getAsInt() >= 100);
		}
	}

	@Test
	public void searchNeedsThreeLettersAndReturnsTheCustomerToTheCard() {
		CustomerActivity people = Robolectric.buildActivity(CustomerActivity.class).setup().get();
		// The search intent is kept so the search screen's result can be handed back to the people
		// list with it.
		people.findViewById(R.id.search_button).performClick();
		Intent intent = next(CustomerSearchActivity.class);
		CustomerSearchActivity search = Robolectric.buildActivity(CustomerSearchActivity.class, intent).setup().get();
		// Before any text the search lists the same 10 people as the list.
		row(search, 10, 0);
		EditText box = search.findViewById(R.id.txtSearch);
		// Two letters are typed and given a turn first; the 2-row result below then comes only
		// from the three-letter text.
		box.setText("رض");
		waitFor(() -> true);
		box.setText("رضا");
		View found = row(search, 2, 0);
		assertEquals("رضا محمدی", name(found));
		found.findViewById(R.id.layout).performClick();
		// The tap sets the search's result; passing it to the people screen must open that
		// customer's card, id 5.
		shadowOf(people).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		assertEquals(5, next(CustomerInfoActivity.class).getIntExtra("id", 0));
	}

	@Test
	public void asAPickerTheSearchOffersPleaseSelectAndEchoesTheKey() {
		// As a picker the search gets a caller key, the please-select flag and isCompany true, so
		// it lists companies.
		CustomerSearchActivity picker = Robolectric.buildActivity(CustomerSearchActivity.class, new Intent()
				.putExtra("key", "7").putExtra("showPleaseSelect", true).putExtra("isCompany", true)).setup().get();
		row(picker, 4, 0);
		((EditText) picker.findViewById(R.id.txtSearch)).setText("Green");
		// The please-select row stays at position 0, so the match is at position 1 of 2.
		View green = row(picker, 2, 1);
		green.findViewById(R.id.layout).performClick();
		Intent result = shadowOf(picker).getResultIntent();
		// The key comes back unchanged, which lets the caller tell which of its fields asked; the
		// picked company is id 13.
		assertEquals("7", result.getStringExtra("key"));
		assertEquals(13, ((Customer) result.getSerializableExtra("customer")).id);
	}

	@Test
	public void aPickersPleaseSelectRowDoesNotHideTheLastPerson() {
		// Ids 101 to 111 add 11 people, so with the 10 seeded there are 21, one more than a page.
		for (int i = 1; i <= 11; i++)
			server.store().table("customers").add(Json.obj("id", 100 + i, "domain", "demo", "isCompany", false, "name", "Person " + i));
		try {
			CustomerSearchActivity picker = Robolectric.buildActivity(CustomerSearchActivity.class, new Intent()
					.putExtra("showPleaseSelect", true).putExtra("isCompany", false)).setup().get();
			RecyclerView list = list(picker);
			// "please select" and the first 20 of the 21 people
			waitFor(() -> list.getAdapter().getItemCount() == 21);
			// Reaching position 20 asks for the next page.
			at(list, 20);
			// 22 rows are expected: please-select plus all 21 people, with position 21 (the last
			// person) loaded; it would stay hidden if the extra row took a place in the page of
			// 20.
			row(list, 22, 21);
		} finally {
			server.store().remove("customers", r -> r.get("id").getAsInt() >= 100);
		}
	}

	@Test
	public void theFilterEditorReturnsTheFilterTheListApplies() {
		CustomerActivity people = Robolectric.buildActivity(CustomerActivity.class).setup().get();
		// The list loads first, so the filter result is applied to a list that is already shown.
		row(people, 10, 0);
		people.findViewById(R.id.filter_button).performClick();
		Intent intent = next(CustomerSearchFilterActivity.class);
		CustomerSearchFilterActivity filter = Robolectric.buildActivity(CustomerSearchFilterActivity.class, intent).setup().get();
		RecyclerView fields = list(filter);
		// rating 4
		at(fields, 7).findViewById(R.id.txtValue).performClick();
		// pick takes a zero-based position, so 3 is the fourth choice, returned below as valueCode
		// "4".
		pick(3);
		// lead source: the server's list, "website"
		at(fields, 5).findViewById(R.id.txtValue).performClick();
		// Position 0 is the first entry of the lead-source list the server sends; its code "1" is
		// checked below.
		pick(0);
		// group: the picker hands back an ArrayList (not parcelled here)
		at(fields, 4).findViewById(R.id.txtValue).performClick();
		Intent groups = next(GroupSelectActivity.class);
		// A hand-built result stands in for the group picker: one group with code "1"; EXTRA_KEY
		// "4" names field row 4, which must receive it.
		ArrayList<Group> picked = new ArrayList<>();
		picked.add(new Group());
		picked.get(0).code = "1";
		picked.get(0).name = "مشتریان ویژه";
		shadowOf(filter).receiveResult(groups, Activity.RESULT_OK, new Intent().putExtra(GroupSelectActivity.EXTRA_KEY, "4")
				.putExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP, picked));
		// OK returns the whole field list as "filterFields", with the same positions as the
		// editor's rows.
		filter.findViewById(R.id.btnOk).performClick();
		ArrayList<CustomerSearchFilterField> chosen = shadowOf(filter).getResultIntent().getParcelableArrayListExtra("filterFields");
		// Single-value fields keep valueCode; list fields keep entries whose first element is the
		// code.
		assertEquals("4", chosen.get(7).valueCode);
		assertEquals("1", chosen.get(5).list.get(0)[0]);
		assertEquals("1", chosen.get(4).list.get(0)[0]);
		// With rating, lead source and group applied, one person is left, and the badge shows that
		// a filter is active.
		shadowOf(people).receiveResult(intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		View only = row(shownList(people), 1, 0);
		assertEquals("علی رضایی", name(only));
		assertEquals(View.VISIBLE, people.findViewById(R.id.filter_button_badge).getVisibility());
	}

	@Test
	public void aFromDateFilterKeepsThePeopleCreatedSinceThatDay() {
		CustomerActivity people = Robolectric.buildActivity(CustomerActivity.class).setup().get();
		people.findViewById(R.id.filter_button).performClick();
		Intent intent = next(CustomerSearchFilterActivity.class);
		CustomerSearchFilterActivity filter = Robolectric.buildActivity(CustomerSearchFilterActivity.class, intent).setup().get();
		// Field 0 opens a date dialog with NumberPicker wheels.
		at(list(filter), 0).findViewById(R.id.txtValue).performClick();
		android.app.AlertDialog picker = dialog(android.app.AlertDialog.class);
		int[] date = {1403, 2, 1}; // 2024/04/20
		// The wheels are taken in layout order and get year, month and day from the array.
		List<NumberPicker> wheels = all(picker.getWindow().getDecorView(), NumberPicker.class);
		for (int i = 0; i < 3; i++)
			wheels.get(i).setValue(date[i]);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the dialog's callback write the date into the field before
		// OK.
		ShadowLooper.idleMainLooper();
		filter.findViewById(R.id.btnOk).performClick();
		shadowOf(people).receiveResult(intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
		// Three people match; the third row is checked by name.
		assertEquals("حسین نوری", name(row(shownList(people), 3, 2)));
	}

	@Test
	public void theDashboardsMoreListShowsTheCustomersOfItsMode() {
		// The mini list shows the customers of the given mode and puts formTitle in its toolbar.
		CustomerListMiniActivity viewed = Robolectric.buildActivity(CustomerListMiniActivity.class, new Intent()
				.putExtra("mode", "last_view").putExtra("formTitle", "Last viewed")).setup().get();
		// The last-viewed mode yields 2 rows; tapping the first opens the card of customer 3.
		View first = row(viewed, 2, 0);
		assertEquals("علی رضایی", name(first));
		assertEquals("Last viewed", ((TextView) viewed.findViewById(R.id.toolbar_title)).getText().toString());
		first.findViewById(R.id.layout).performClick();
		assertEquals(3, next(CustomerInfoActivity.class).getIntExtra("id", 0));
	}
}
