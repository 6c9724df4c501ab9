/*
 * Exercises GroupSelectActivity in the modes its callers open it with. MODE_MANAGE browses levels
 * and adds, renames or deletes groups, and it is guarded by the customer-group access right.
 * MODE_ONE_SELECT returns the tapped group at once. MODE_MULTI_SELECT collects taps as chips and
 * returns them all on confirm. open builds the same intent for every test. After each change,
 * GroupLocal is read to show that the screen writes through to the local table. longPressMenu
 * finds a row by its shown name and picks a long-press menu item by index.
 */
package com.zenrobex.crm.Module.Group;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.ChipsView.ChipsView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Customer groups: one pick (new customer), many picks (editing a customer, customer filter), managing from Settings. */
public class GroupSelectActivityTest extends CrmTestCase {

	/** Opened as the callers do: the mode, the groups shown as chips (a LinkedList), the row key. */
	static GroupSelectActivity open(int mode, Serializable selected) {
		// The key "4" is handed back unchanged in the result, as the one-select test checks.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupSelectActivity.class);
		intent.putExtra(GroupSelectActivity.EXTRA_SELECT_MODE, mode);
		// With no selection passed, the screen starts with no chips.
		if (selected != null)
			intent.putExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP, selected);
		intent.putExtra(GroupSelectActivity.EXTRA_KEY, "4");
		return Robolectric.buildActivity(GroupSelectActivity.class, intent).setup().get();
	}

	static void longPressMenu(Activity activity, String name, int item) {
		// The long press goes to the row's name view; in these tests item 1 renames and item 0
		// deletes.
		longPress(row(shownList(activity), R.id.txtGroupName, name).findViewById(R.id.txtGroupName), item);
	}

	@Test
	public void manageFromSettingsBrowsesAddsRenamesAndDeletes() {
		signIn("master");
		GroupSelectActivity activity = open(GroupSelectActivity.MODE_MANAGE, null);
		// The root level shows three groups, and GroupLocal holds two rows for "1". That count
		// grows to three after the add and falls back after the delete.
		waitFor(() -> names(shownList(activity), R.id.txtGroupName).size() == 3);
		assertEquals(2, GroupLocal.select(activity, "1").size());

		// down one level, add a sub group there
		row(shownList(activity), R.id.txtGroupName, "مشتریان ویژه").findViewById(R.id.openUnderGroup).performClick();
		waitFor(() -> names(shownList(activity), R.id.txtGroupName).contains("مشتریان تهران"));
		// The fab asks for a name; answer types it and confirms, and the new group appears at the
		// current level.
		activity.findViewById(R.id.fab).performClick();
		answer("مشتریان کرج");
		waitFor(() -> names(shownList(activity), R.id.txtGroupName).contains("مشتریان کرج"));
		assertEquals(3, GroupLocal.select(activity, "1").size());

		// the long press menu: delete, rename
		longPressMenu(activity, "مشتریان کرج", 1);
		// The rename takes the new name from the same kind of prompt.
		answer("مشتریان البرز");
		waitFor(() -> names(shownList(activity), R.id.txtGroupName).contains("مشتریان البرز"));
		longPressMenu(activity, "مشتریان البرز", 0);
		// The delete prompt takes no text, so answer only confirms it.
		answer(null);
		waitFor(() -> !names(shownList(activity), R.id.txtGroupName).contains("مشتریان البرز"));
		assertEquals(2, GroupLocal.select(activity, "1").size());
		waitFor(() -> shows(activity.findViewById(R.id.mainLayout), activity.getString(R.string.abc_delete_success)));

		// back to the root level
		activity.findViewById(R.id.btnClose).performClick();
		waitFor(() -> names(shownList(activity), R.id.txtGroupName).contains("همکاران"));
	}

	@Test
	public void withoutTheManageRightTheScreenSaysSoAndCloses() {
		signIn("sara");
		// This user lacks the customer-group right, so opening in manage mode shows the no-access
		// alert instead of the tree.
		GroupSelectActivity activity = open(GroupSelectActivity.MODE_MANAGE, null);
		String noAccess = activity.getString(R.string.abc_access_invalid_section);
		AlertDialog refusal = alert(noAccess);
		assertFalse(UserCurrent.getInstance().isAccessCustomerGroup);
		// Confirming the alert finishes the screen.
		refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
	}

	@Test
	public void newCustomerPicksOneGroup() {
		signIn("master");
		GroupSelectActivity activity = open(GroupSelectActivity.MODE_ONE_SELECT, null);
		waitFor(() -> names(shownList(activity), R.id.txtGroupName).contains("همکاران"));
		// The add button is not shown when only picking one group.
		assertFalse(activity.findViewById(R.id.fab).isShown());
		// A single tap both picks and answers. The result carries the Group object (code "2") and
		// the key from the intent.
		row(shownList(activity), R.id.txtGroupName, "همکاران").findViewById(R.id.txtGroupName).performClick();
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("2", ((Group) result.getSerializableExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP)).code);
		assertEquals("4", result.getStringExtra(GroupSelectActivity.EXTRA_KEY));
	}

	@Test
	public void backAtTheRootClosesTheOneSelectScreen() {
		signIn("master");
		GroupSelectActivity activity = open(GroupSelectActivity.MODE_ONE_SELECT, null);
		waitFor(() -> names(shownList(activity), R.id.txtGroupName).contains("همکاران"));
		// At the root, back finishes the screen instead of moving up a level.
		activity.getOnBackPressedDispatcher().onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void editedCustomerPicksManyGroupsAsChips() {
		signIn("master");
		// The first open only fills the local table; the wait ends once group "4" can be found
		// there.
		open(GroupSelectActivity.MODE_ONE_SELECT, null);
		waitFor(() -> GroupLocal.selectWithCode(RuntimeEnvironment.getApplication(), "4") != null);
		// a group passed with its code alone is named from the local table
		LinkedList<Group> groups = new LinkedList<>();
		Group known = new Group();
		known.code = "4";
		groups.add(known);
		GroupSelectActivity activity = open(GroupSelectActivity.MODE_MULTI_SELECT, groups);
		ChipsView chips = activity.findViewById(R.id.chipsView);
		assertEquals("مشتریان تهران", chips.getSelectedItems().get(0).Text);

		// a second tap on the same group adds no second chip
		waitFor(() -> names(shownList(activity), R.id.txtGroupName).contains("همکاران"));
		// The second tap on the same group must not add a chip, so one chip passed in plus one
		// tapped group gives 2.
		row(shownList(activity), R.id.txtGroupName, "همکاران").findViewById(R.id.txtGroupName).performClick();
		row(shownList(activity), R.id.txtGroupName, "همکاران").findViewById(R.id.txtGroupName).performClick();
		assertEquals(2, chips.getSelectedItems().size());
		// The confirm icon returns the chips as an ArrayList of groups, together with the mode the
		// screen ran in.
		activity.findViewById(R.id.imgIcon).performClick();

		Intent result = shadowOf(activity).getResultIntent();
		@SuppressWarnings("unchecked")
		ArrayList<Group> picked = (ArrayList<Group>) result.getSerializableExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP);
		assertEquals(2, picked.size());
		assertEquals(GroupSelectActivity.MODE_MULTI_SELECT, result.getIntExtra(GroupSelectActivity.EXTRA_SELECT_MODE, 0));
	}
}
