package com.zenrobex.crm.Module.Group;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.ChipsView.ChipsView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Customer groups: one pick (new customer), many picks (editing a customer), managing from Settings. */
public class GroupSelectActivityTest extends CrmTestCase {

	static GroupSelectActivity open(int mode, Object selected) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupSelectActivity.class);
		intent.putExtra(GroupSelectActivity.EXTRA_SELECT_MODE, mode);
		if (selected != null)
			intent.putExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP, (java.io.Serializable) selected);
		intent.putExtra(GroupSelectActivity.EXTRA_KEY, "4");
		return Robolectric.buildActivity(GroupSelectActivity.class, intent).setup().get();
	}

	/** The rows of the level shown, laid out. */
	static RecyclerView list(Activity activity) {
		RecyclerView list = ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentById(R.id.container).getView().findViewById(R.id.recycleView);
		list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1000, 4000);
		return list;
	}

	static List<String> names(Activity activity, int textId) {
		List<String> names = new ArrayList<>();
		RecyclerView list = list(activity);
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
		return names;
	}

	static View row(Activity activity, int textId, String name) {
		RecyclerView list = list(activity);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(textId)).getText().toString().equals(name))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name + " in " + names(activity, textId));
	}

	/** Types into the open name dialog and confirms it. */
	static void answer(String text) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (text != null)
			((EditText) findEditText(dialog.getWindow().getDecorView())).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static View findEditText(View view) {
		if (view instanceof EditText)
			return view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				View found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void manageFromSettingsBrowsesAddsRenamesAndDeletes() {
		signIn("master");
		GroupSelectActivity activity = open(GroupSelectActivity.MODE_MANAGE, null);
		waitFor(() -> names(activity, R.id.txtGroupName).size() == 3);
		assertEquals(5, GroupLocal.select(activity, "1").size() + GroupLocal.select(activity, "0").size());

		// down one level, add a sub group there
		row(activity, R.id.txtGroupName, "مشتریان ویژه").findViewById(R.id.openUnderGroup).performClick();
		waitFor(() -> names(activity, R.id.txtGroupName).contains("مشتریان تهران"));
		activity.findViewById(R.id.fab).performClick();
		answer("مشتریان کرج");
		waitFor(() -> names(activity, R.id.txtGroupName).contains("مشتریان کرج"));
		assertEquals(3, GroupLocal.select(activity, "1").size());

		// rename, then delete it (long press menu: delete, rename)
		row(activity, R.id.txtGroupName, "مشتریان کرج").findViewById(R.id.txtGroupName).performLongClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu.getListView()).performItemClick(1);
		answer("مشتریان البرز");
		waitFor(() -> names(activity, R.id.txtGroupName).contains("مشتریان البرز"));

		row(activity, R.id.txtGroupName, "مشتریان البرز").findViewById(R.id.txtGroupName).performLongClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != ((Dialog) menu) && ShadowDialog.getLatestDialog().isShowing());
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		answer(null);
		waitFor(() -> !names(activity, R.id.txtGroupName).contains("مشتریان البرز"));
		assertEquals(2, GroupLocal.select(activity, "1").size());

		// back to the root level
		activity.findViewById(R.id.btnClose).performClick();
		waitFor(() -> names(activity, R.id.txtGroupName).contains("همکاران"));
	}

	@Test
	public void withoutTheManageRightTheScreenSaysSoAndCloses() {
		signIn("sara");
		GroupSelectActivity activity = open(GroupSelectActivity.MODE_MANAGE, null);
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing() && ((AlertDialog) d).findViewById(android.R.id.message) != null
					&& activity.getString(R.string.abc_access_invalid_section).equals(((TextView) ((AlertDialog) d).findViewById(android.R.id.message)).getText().toString());
		});
		assertTrue(!UserCurrent.getInstance().isAccessCustomerGroup);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(activity::isFinishing);
	}

	@Test
	public void newCustomerPicksOneGroup() {
		signIn("master");
		GroupSelectActivity activity = open(GroupSelectActivity.MODE_ONE_SELECT, null);
		waitFor(() -> names(activity, R.id.txtGroupName).contains("همکاران"));
		row(activity, R.id.txtGroupName, "همکاران").findViewById(R.id.txtGroupName).performClick();
		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("2", ((Group) result.getSerializableExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP)).code);
		assertEquals("4", result.getStringExtra(GroupSelectActivity.EXTRA_KEY));
	}

	@Test
	public void editedCustomerPicksManyGroupsAsChips() {
		signIn("master");
		// the customer form passes its groups as a LinkedList; one holds only a code (named from the local table)
		open(GroupSelectActivity.MODE_ONE_SELECT, null);
		waitFor(() -> GroupLocal.selectWithCode(RuntimeEnvironment.getApplication(), "4") != null);
		LinkedList<Group> groups = new LinkedList<>();
		Group known = new Group();
		known.code = "4";
		groups.add(known);
		GroupSelectActivity activity = open(GroupSelectActivity.MODE_MULTI_SELECT, groups);
		ChipsView chips = activity.findViewById(R.id.chipsView);
		assertEquals("مشتریان تهران", chips.getSelectedItems().get(0).Text);

		waitFor(() -> names(activity, R.id.txtGroupName).contains("همکاران"));
		row(activity, R.id.txtGroupName, "همکاران").findViewById(R.id.txtGroupName).performClick();
		row(activity, R.id.txtGroupName, "همکاران").findViewById(R.id.txtGroupName).performClick();
		assertEquals(2, chips.getSelectedItems().size());
		activity.findViewById(R.id.imgIcon).performClick();

		Intent result = shadowOf(activity).getResultIntent();
		@SuppressWarnings("unchecked")
		ArrayList<Group> picked = (ArrayList<Group>) result.getSerializableExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP);
		assertEquals(2, picked.size());
		assertEquals(GroupSelectActivity.MODE_MULTI_SELECT, result.getIntExtra(GroupSelectActivity.EXTRA_SELECT_MODE, 0));
	}
}
