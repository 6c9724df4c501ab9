package com.zenrobex.crm.Module.Group;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.ChipsView.ChipsView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;

import static com.zenrobex.crm.View.Rows.answer;
import static com.zenrobex.crm.View.Rows.list;
import static com.zenrobex.crm.View.Rows.names;
import static com.zenrobex.crm.View.Rows.row;
import static com.zenrobex.crm.View.Rows.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Customer groups: one pick (new customer), many picks (editing a customer, customer filter), managing from Settings. */
public class GroupSelectActivityTest extends CrmTestCase {

	/** Opened as the callers do: the mode, the groups shown as chips (a LinkedList), the row key. */
	static GroupSelectActivity open(int mode, Serializable selected) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupSelectActivity.class);
		intent.putExtra(GroupSelectActivity.EXTRA_SELECT_MODE, mode);
		if (selected != null)
			intent.putExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP, selected);
		intent.putExtra(GroupSelectActivity.EXTRA_KEY, "4");
		return Robolectric.buildActivity(GroupSelectActivity.class, intent).setup().get();
	}

	static void longPressMenu(Activity activity, String name, int item) {
		Dialog before = ShadowDialog.getLatestDialog();
		row(list(activity), R.id.txtGroupName, name).findViewById(R.id.txtGroupName).performLongClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
	}

	@Test
	public void manageFromSettingsBrowsesAddsRenamesAndDeletes() {
		signIn("master");
		GroupSelectActivity activity = open(GroupSelectActivity.MODE_MANAGE, null);
		waitFor(() -> names(list(activity), R.id.txtGroupName).size() == 3);
		assertEquals(2, GroupLocal.select(activity, "1").size());

		// down one level, add a sub group there
		row(list(activity), R.id.txtGroupName, "مشتریان ویژه").findViewById(R.id.openUnderGroup).performClick();
		waitFor(() -> names(list(activity), R.id.txtGroupName).contains("مشتریان تهران"));
		activity.findViewById(R.id.fab).performClick();
		answer("مشتریان کرج");
		waitFor(() -> names(list(activity), R.id.txtGroupName).contains("مشتریان کرج"));
		assertEquals(3, GroupLocal.select(activity, "1").size());

		// the long press menu: delete, rename
		longPressMenu(activity, "مشتریان کرج", 1);
		answer("مشتریان البرز");
		waitFor(() -> names(list(activity), R.id.txtGroupName).contains("مشتریان البرز"));
		longPressMenu(activity, "مشتریان البرز", 0);
		answer(null);
		waitFor(() -> !names(list(activity), R.id.txtGroupName).contains("مشتریان البرز"));
		assertEquals(2, GroupLocal.select(activity, "1").size());
		waitFor(() -> shows(activity.findViewById(R.id.mainLayout), activity.getString(R.string.abc_delete_success)));

		// back to the root level
		activity.findViewById(R.id.btnClose).performClick();
		waitFor(() -> names(list(activity), R.id.txtGroupName).contains("همکاران"));
	}

	@Test
	public void withoutTheManageRightTheScreenSaysSoAndCloses() {
		signIn("sara");
		GroupSelectActivity activity = open(GroupSelectActivity.MODE_MANAGE, null);
		String noAccess = activity.getString(R.string.abc_access_invalid_section);
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			TextView message = d == null ? null : d.findViewById(android.R.id.message);
			return d.isShowing() && message != null && noAccess.equals(message.getText().toString());
		});
		assertFalse(UserCurrent.getInstance().isAccessCustomerGroup);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
	}

	@Test
	public void newCustomerPicksOneGroup() {
		signIn("master");
		GroupSelectActivity activity = open(GroupSelectActivity.MODE_ONE_SELECT, null);
		waitFor(() -> names(list(activity), R.id.txtGroupName).contains("همکاران"));
		assertFalse(activity.findViewById(R.id.fab).isShown());
		row(list(activity), R.id.txtGroupName, "همکاران").findViewById(R.id.txtGroupName).performClick();
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("2", ((Group) result.getSerializableExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP)).code);
		assertEquals("4", result.getStringExtra(GroupSelectActivity.EXTRA_KEY));
	}

	@Test
	public void editedCustomerPicksManyGroupsAsChips() {
		signIn("master");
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
		waitFor(() -> names(list(activity), R.id.txtGroupName).contains("همکاران"));
		row(list(activity), R.id.txtGroupName, "همکاران").findViewById(R.id.txtGroupName).performClick();
		row(list(activity), R.id.txtGroupName, "همکاران").findViewById(R.id.txtGroupName).performClick();
		assertEquals(2, chips.getSelectedItems().size());
		activity.findViewById(R.id.imgIcon).performClick();

		Intent result = shadowOf(activity).getResultIntent();
		@SuppressWarnings("unchecked")
		ArrayList<Group> picked = (ArrayList<Group>) result.getSerializableExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP);
		assertEquals(2, picked.size());
		assertEquals(GroupSelectActivity.MODE_MULTI_SELECT, result.getIntExtra(GroupSelectActivity.EXTRA_SELECT_MODE, 0));
	}
}
