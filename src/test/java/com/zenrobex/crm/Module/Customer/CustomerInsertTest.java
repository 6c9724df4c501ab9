/*
 * Tests the customer insert screen, whose rows are built as a form from a definition loaded after
 * start. It checks that OK is ignored until the form is there, that a required empty field is
 * refused and marked, and that pickers for prefix, group, activity areas, lead source and contacts
 * fill the rows. Each saved result is read back from the store's customers table. newest finds the
 * row just added by highest id, and type fills a row's text field by position, so positions shift
 * when a row is duplicated.
 */
package com.zenrobex.crm.Module.Customer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.SnackbarContentLayout;
import com.google.gson.JsonObject;
import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.Module.ActivityArea.ActivityArea;
import com.zenrobex.crm.Module.ActivityArea.ActivityAreaSelectActivity;
import com.zenrobex.crm.Module.Group.Group;
import com.zenrobex.crm.Module.Group.GroupSelectActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.ContactPicker.ContactModel;
import com.zenrobex.crm.View.ContactPicker.ContactPickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Adding and editing a person or company through the dynamic form. */
public class CustomerInsertTest extends CustomerTestCase {

	/**
	 * Scans the customers rows and keeps the one with the largest id; on a tie the earlier row
	 * stays, and null is returned when there are none.
	 */
	static JsonObject newest() {
		JsonObject last = null;
		for (JsonObject c : server.store().rows("customers", null))
			if (last == null || c.get("id").getAsInt() > last.get("id").getAsInt())
				last = c;
		return last;
	}

	static void type(RecyclerView form, int row, String text) {
		((EditText) at(form, row).findViewById(R.id.editText)).setText(text);
	}

	@Test
	public void okBeforeTheFormHasLoadedIsIgnored() {
		// Only create runs, so OK is tapped before the form has loaded.
		CustomerInsertActivity insert = Robolectric.buildActivity(CustomerInsertActivity.class, new Intent().putExtra("isCompany", false)).create().get();
		insert.findViewById(R.id.btnOk).performClick();
		RecyclerView form = list(insert);
		// 22 rows is the person form; the screen still not finishing after it loads shows the
		// early tap was dropped.
		waitFor(() -> form.getAdapter().getItemCount() == 22);
		assertFalse(insert.isFinishing());
	}

	@Test
	public void dashboardAddsAPersonThroughTheFormAndShowsTheSavedSnackbar() {
		MainActivity dashboard = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clears the screens the dashboard started during setup, so next returns the insert screen
		// started by the tap.
		forgetStartedScreens();
		dashboard.findViewById(R.id.fab).performClick();
		dialog().findViewById(R.id.item1).performClick();
		Intent launch = next(CustomerInsertActivity.class);
		CustomerInsertActivity insert = Robolectric.buildActivity(CustomerInsertActivity.class, launch).setup().get();
		RecyclerView form = list(insert);
		waitFor(() -> form.getAdapter().getItemCount() == 22);
		// the required name is empty: refused, its row marked
		insert.findViewById(R.id.btnOk).performClick();
		// Runs the main looper so the refusal and the row marking are done before checking.
		ShadowLooper.idleMainLooper();
		assertFalse(insert.isFinishing());
		// Row 1, the required name, gets the error color on its underline.
		assertEquals(0xfff44336, ((ColorDrawable) at(form, 1).findViewById(R.id.line1).getBackground()).getColor());
		type(form, 1, "پرویز شریفی");
		at(form, 0).findViewById(R.id.txtValue).performClick();
		pick(2); // prefix: Dr.
		type(form, 4, "09121230000");
		// Duplicating the mobile row inserts row 5, so every later row moves down by one.
		at(form, 4).findViewById(R.id.btnAdd).performClick(); // a second mobile row
		type(form, 5, "09351230000");
		// group (row 13 now): the picker's one group comes back
		at(form, 13).findViewById(R.id.txtValue).performClick();
		Intent groups = next(GroupSelectActivity.class);
		Group group = new Group();
		group.code = "3";
		group.name = "همکاران";
		// EXTRA_KEY names the form row the picked group belongs to, so the result reaches row 13.
		shadowOf(insert).receiveResult(groups, Activity.RESULT_OK, new Intent().putExtra(GroupSelectActivity.EXTRA_KEY, "13")
				.putExtra(GroupSelectActivity.EXTRA_SELECT_MODE, GroupSelectActivity.MODE_ONE_SELECT).putExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP, group));
		// activity areas: the picker hands back an ArrayList (not parcelled here)
		at(form, 14).findViewById(R.id.txtValue).performClick();
		Intent areas = next(ActivityAreaSelectActivity.class);
		ArrayList<ActivityArea> picked = new ArrayList<>();
		picked.add(new ActivityArea());
		picked.get(0).code = "5";
		picked.get(0).name = "فنی";
		shadowOf(insert).receiveResult(areas, Activity.RESULT_OK, new Intent().putExtra(ActivityAreaSelectActivity.EXTRA_KEY, "14")
				.putExtra(ActivityAreaSelectActivity.EXTRA_SELECT_MODE, ActivityAreaSelectActivity.MODE_MULTI_SELECT).putExtra(ActivityAreaSelectActivity.EXTRA_SELECTED_ACTIVITY, picked));
		at(form, 15).findViewById(R.id.txtValue).performClick();
		pick(1); // lead source: exhibition
		insert.findViewById(R.id.btnOk).performClick();
		waitFor(insert::isFinishing);
		JsonObject saved = newest();
		assertEquals("پرویز شریفی", saved.get("name").getAsString());
		assertEquals("3", saved.get("prefix").getAsString());
		// Both mobile rows are saved as one array, in row order.
		assertEquals("[\"09121230000\",\"09351230000\"]", saved.get("mobile").toString());
		assertEquals("[\"3\"]", saved.get("groups").toString());
		assertEquals("[\"5\"]", saved.get("areas").toString());
		// Lead sources are saved as an array of arrays; picking option 1 stores code 2, just as
		// option 2 for prefix stored 3.
		assertEquals("2", saved.getAsJsonArray("leadSources").get(0).getAsJsonArray().get(0).getAsString());
		// Passing the insert's result to the dashboard makes it show the saved-person snackbar.
		shadowOf(dashboard).receiveResult(launch, Activity.RESULT_OK, shadowOf(insert).getResultIntent());
		waitFor(() -> find(dashboard.getWindow().getDecorView(), SnackbarContentLayout.class) != null);
		assertEquals(dashboard.getString(R.string.abc_save_person_success), find(dashboard.getWindow().getDecorView(), SnackbarContentLayout.class).getMessageView().getText().toString());
	}

	@Test
	public void aContactFillsTheNewFormWithDuplicateRows() {
		CustomerInsertActivity insert = Robolectric.buildActivity(CustomerInsertActivity.class, new Intent().putExtra("isCompany", false)).setup().get();
		RecyclerView form = list(insert);
		waitFor(() -> form.getAdapter().getItemCount() == 22);
		insert.findViewById(R.id.btnOpenContact).performClick();
		Intent contacts = next(ContactPickerActivity.class);
		ContactModel contact = new ContactModel();
		contact.name = "نیما کاظمی";
		contact.note = "از دفترچه تلفن";
		contact.mobile.add("09127770001");
		contact.mobile.add("09127770002");
		contact.email.add("nima@mail.example");
		shadowOf(insert).receiveResult(contacts, Activity.RESULT_OK, new Intent().putExtra("selected_contact", contact));
		// The contact's two mobiles need one more mobile row, so 22 rows become 23.
		waitFor(() -> form.getAdapter().getItemCount() == 23);
		insert.findViewById(R.id.btnOk).performClick();
		waitFor(insert::isFinishing);
		JsonObject saved = newest();
		assertEquals("نیما کاظمی", saved.get("name").getAsString());
		// The contact's note is saved as the customer's comment.
		assertEquals("از دفترچه تلفن", saved.get("comment").getAsString());
		assertEquals("[\"09127770001\",\"09127770002\"]", saved.get("mobile").toString());
		assertEquals("[\"nima@mail.example\"]", saved.get("email").toString());
	}

	@Test
	public void editingACompanyShowsItsValuesAndSavesTheChange() {
		CustomerInsertActivity edit = Robolectric.buildActivity(CustomerInsertActivity.class,
				new Intent().putExtra("custCode", 12).putExtra("isCompany", true)).setup().get();
		RecyclerView form = list(edit);
		waitFor(() -> form.getAdapter().getItemCount() > 1);
		// The contact button is hidden when editing.
		assertEquals(View.GONE, edit.findViewById(R.id.btnOpenContact).getVisibility());
		// On the company form, row 0 is the name and row 1 is the field the test changes.
		EditText name = at(form, 0).findViewById(R.id.editText);
		assertEquals("شرکت بازرگانی سپاهان", name.getText().toString());
		type(form, 1, "واردات، صادرات و پخش");
		edit.findViewById(R.id.btnOk).performClick();
		waitFor(edit::isFinishing);
		// The result names the edited customer by custCode, which the card reads to reload.
		assertEquals(12, shadowOf(edit).getResultIntent().getIntExtra("custCode", 0));
		JsonObject saved = server.store().find("customers", "id", "12");
		assertEquals("واردات، صادرات و پخش", saved.get("title").getAsString());
		// The telephone, left untouched, is saved back unchanged along with the edited field.
		assertEquals("[\"03132221100\"]", saved.get("telephone").toString());
	}
}
