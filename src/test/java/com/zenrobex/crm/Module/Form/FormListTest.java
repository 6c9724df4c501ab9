/*
 * Drives the form screens under Robolectric against the test server. It covers the form list
 * opened from the drawer, one form's submissions list (search, server filter, edit, set event,
 * delete, paging), and the form list read back from the local cache with no network. Each test
 * signs in, builds the activity, and polls the shown RecyclerView until the server's rows reach
 * the adapter before it taps any row. menu is the shared tap-and-pick step, and FormScreensTest
 * imports it too. mapContainers tells whether map fragments share a parent view or each sit in
 * their own row.
 */
package com.zenrobex.crm.Module.Form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.Module.Event.EventActivity;
import com.zenrobex.crm.Module.Event.EventInsertActivity;
import com.zenrobex.crm.Module.Form.Local.FormListLocal;
import com.zenrobex.crm.Module.Form.Models.FormAccessModel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.MainNavigationDrawer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashSet;
import java.util.Set;

import crmserver.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The forms list, a form's submissions and the offline cache. */
public class FormListTest extends CrmTestCase {

	/** Opens the popup of the row's menu button and picks its item with that text, as a tap does. */
	static void menu(View row, int buttonId, String item) {
		// The button click only queues the popup, so idling the main looper lets that queued work
		// run and the popup exists before popupItem looks for the item by its text.
		row.findViewById(buttonId).performClick();
		ShadowLooper.idleMainLooper();
		popupItem(item);
	}

	@Test
	public void drawerOpensTheFormsAndARowItsSubmissions() {
		signIn("master");
		EventActivity events = Robolectric.buildActivity(EventActivity.class).setup().get();
		drawer(events, MainNavigationDrawer.MENU_ID_FORM);
		FormActivity forms = Robolectric.buildActivity(FormActivity.class, next(FormActivity.class)).setup().get();
		// Both counts are required: the adapter can already report four items before the
		// RecyclerView has laid out four child rows, and getChildAt below needs laid-out rows.
		waitFor(() -> list(forms).getAdapter().getItemCount() == 4 && list(forms).getChildCount() == 4);
		assertTrue(showsPart(list(forms).getChildAt(3), "نظرسنجی مشتریان"));
		// The fourth row's share item starts a chooser; the wrapped intent's text is the form's
		// view link, built from the server url, the domain "demo" and form id 4.
		menu(list(forms).getChildAt(3), R.id.btnMenu, forms.getString(R.string.abc_share));
		Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(server.url() + "demo/formView/4", share.getStringExtra(Intent.EXTRA_TEXT));
		// Adding a submission from a row's menu starts FormInsertActivity for a result, so the
		// list can react when the saved form comes back.
		menu(list(forms).getChildAt(0), R.id.btnMenu, forms.getString(R.string.abc_add_new_form));
		assertEquals(FormInsertActivity.REQUEST_SAVE_FORM, shadowOf(forms).getNextStartedActivityForResult().requestCode);
		// Tapping the row body, not its menu button, opens the submissions of that form; the first
		// row is form 1.
		list(forms).getChildAt(0).findViewById(R.id.layout).performClick();
		Intent values = next();
		assertEquals(1, values.getIntExtra("formId", 0));
	}

	@Test
	public void submissionsAreSearchedFilteredEditedAndDeleted() {
		signIn("master");
		// The screen takes the form id and title from its intent; form 1 holds three submissions
		// on the test server.
		FormValueActivity values = Robolectric.buildActivity(FormValueActivity.class,
				new Intent().putExtra("formId", 1).putExtra("formTitle", "Order registration")).setup().get();
		waitFor(() -> list(values).getAdapter().getItemCount() == 3);
		// search
		values.findViewById(R.id.search_button).performClick();
		((EditText) values.findViewById(R.id.txtSearch)).setText("laptops");
		// The null checks let the condition be polled while the list is not yet found; of the
		// three submissions only the one showing "Five laptops" matches "laptops".
		waitFor(() -> list(values) != null && list(values).getAdapter().getItemCount() == 1 && showsPart(list(values), "Five laptops"));
		values.findViewById(R.id.btnCloseSearch).performClick();
		// Closing the search must bring the unfiltered three rows back.
		waitFor(() -> list(values) != null && list(values).getAdapter().getItemCount() == 3);
		// server filter "edited"
		values.findViewById(R.id.filter_button).performClick();
		// Index 3 of the filter choices is the server-side "edited" filter, which leaves the same
		// single submission.
		pick(3);
		waitFor(() -> list(values) != null && list(values).getAdapter().getItemCount() == 1 && showsPart(list(values), "Five laptops"));
		// edit: the result reaches the host, the list reloads and tells "edited"
		menu(list(values).getChildAt(0), R.id.imgIcon, values.getString(R.string.abc_edit));
		// The edit screen gets submission id 3 and the form title, and it is started for a result.
		Intent edit = shadowOf(values).getNextStartedActivityForResult().intent;
		assertEquals(3, edit.getIntExtra("formValueId", 0));
		assertEquals("Order registration", edit.getStringExtra("formTitle"));
		// receiveResult hands RESULT_OK back to the host as the edit screen would. The host then
		// reloads and shows the edit-success text in mainLayout.
		shadowOf(values).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("formValueId", 3));
		waitFor(() -> showsPart(values.findViewById(R.id.mainLayout), values.getString(R.string.abc_edit_form_success)));
		// set event (the reloaded list shows a loading row, one item too, until its answer)
		waitFor(() -> list(values) != null && list(values).getAdapter().getItemCount() == 1 && showsPart(list(values), "Five laptops"));
		menu(list(values).getChildAt(0), R.id.imgIcon, values.getString(R.string.abc_set_event));
		// Setting an event starts EventInsertActivity for a result; an OK answer makes the host
		// show the event-created text.
		Intent event = shadowOf(values).getNextStartedActivityForResult().intent;
		assertEquals(EventInsertActivity.class.getName(), event.getComponent().getClassName());
		shadowOf(values).receiveResult(event, Activity.RESULT_OK, new Intent());
		waitFor(() -> showsPart(values.findViewById(R.id.mainLayout), values.getString(R.string.abc_event_created_success)));
		// delete
		menu(list(values).getChildAt(0), R.id.imgIcon, values.getString(R.string.abc_delete));
		// The delete shows the server's confirmation text in the window and leaves the adapter
		// empty.
		waitFor(() -> showsPart(values.getWindow().getDecorView(), "فرم ثبت شده حذف شد."));
		assertEquals(0, list(values).getAdapter().getItemCount());

		// form 3's submissions carry a location: each row holds a map of its own
		FormValueActivity visits = Robolectric.buildActivity(FormValueActivity.class,
				new Intent().putExtra("formId", 3).putExtra("formTitle", "Visit report")).setup().get();
		// Form 3 has two submissions, each with a location.
		waitFor(() -> list(visits) != null && list(visits).getAdapter().getItemCount() == 2);
		// Scrolling to the second row makes it bound, so its map fragment can be added.
		at(list(visits), 1);
		// Two distinct parents prove the two rows do not share one map view.
		waitFor(() -> mapContainers(visits).size() == 2);
	}

	/** A delete after two full pages: the next page load brings no row twice. */
	@Test
	public void pagingAfterADeleteRepeatsNoRow() {
		// Adds forty submissions to form 2 (ids 101 to 140), so the list spans more than two pages
		// of 20 rows.
		for (int i = 1; i <= 40; i++)
			server.store().table("formValues").add(Json.obj("id", 100 + i, "domain", "demo", "formId", 2, "custCode", 1, "creatorId", "master", "createDate", "2024/06/01 10:00"));
		try {
			// total is counted after the insert, so it covers form 2's earlier rows plus the forty
			// new ones.
			int total = server.store().rows("formValues", r -> r.get("formId").getAsInt() == 2).size();
			signIn("master");
			FormValueActivity values = Robolectric.buildActivity(FormValueActivity.class,
					new Intent().putExtra("formId", 2).putExtra("formTitle", "Support request")).setup().get();
			// The first page brings 20 rows; reaching row 19, the last, asks for the second page,
			// which makes 40.
			waitFor(() -> list(values).getAdapter().getItemCount() == 20);
			at(list(values), 19);
			waitFor(() -> list(values).getAdapter().getItemCount() == 40);
			// Deleting a loaded row shifts every later server row back by one, which is exactly
			// the case where the next page could repeat or skip a row.
			menu(at(list(values), 0), R.id.imgIcon, values.getString(R.string.abc_delete));
			waitFor(() -> list(values).getAdapter().getItemCount() == 39);
			// the list's end asks for the rest, page by page
			waitFor(() -> {
				list(values).scrollToPosition(list(values).getAdapter().getItemCount() - 1);
				return list(values).getAdapter().getItemCount() == total - 1;
			});
		} finally {
			// Runs even when an assertion fails, so later tests see form 2 without the added rows;
			// ids of 100 and up take in all forty of them.
			server.store().remove("formValues", r -> r.get("id").getAsInt() >= 100);
		}
	}

	@Test
	public void offlineTheCachedFormsKeepTheirRights() {
		// This user's cached form rights are checked below against the flags stored with the
		// cached form.
		signIn("sara");
		FormActivity online = Robolectric.buildActivity(FormActivity.class).setup().get();
		// The online load fills FormListLocal with the four forms that the offline screen reads.
		waitFor(() -> list(online).getAdapter().getItemCount() == 4);
		// With no active network info, the next FormActivity sees no connection and must build its
		// list from the local cache.
		shadowOf((ConnectivityManager) online.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		FormActivity offline = Robolectric.buildActivity(FormActivity.class).setup().get();
		// No wait is needed: the cached rows are laid out as soon as setup returns.
		assertEquals(4, list(offline).getChildCount());
		FormAccessModel access = FormListLocal.select(offline, "").get(0).access;
		// The person-level rights and register stay true while search and edit stay false, so the
		// rights survive the round trip through the cache.
		assertTrue(access.search_person && access.register && access.edit_person && access.remove_person && !access.search && !access.edit);
		// The cached register right still offers adding a submission; its intent carries form id
		// 1.
		menu(list(offline).getChildAt(0), R.id.btnMenu, offline.getString(R.string.abc_add_new_form));
		assertEquals(1, shadowOf(offline).getNextStartedActivityForResult().intent.getIntExtra("formId", 0));
	}

	/** The containers that hold a map fragment's view. */
	static Set<Object> mapContainers(FormValueActivity activity) {
		// A set, so two map views under one parent count once; the size then equals the number of
		// rows that hold maps.
		Set<Object> containers = new HashSet<>();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			if (fragment instanceof SupportMapFragment && fragment.getView() != null)
				containers.add(fragment.getView().getParent());
		return containers;
	}
}
