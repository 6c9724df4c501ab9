/*
 * Tests the employee screens against the test server's users. The list reached from the drawer
 * shows the invite button only to "master". The user picker dialog runs inside
 * CartableSendActivity in single and multi-select modes. The invite flow takes a contact from
 * ContactPickerActivity, requires a prefix and sends the invitation to the server. A malformed
 * mobile is stopped with a toast before any request, and an existing employee's mobile is refused
 * by the server without adding a user row. Results between activities are delivered by hand
 * through Robolectric shadows or direct onActivityResult calls.
 */
package com.zenrobex.crm.Module.User;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Cartable.CartableSendActivity;
import com.zenrobex.crm.Module.Customer.CustomerInfoActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.ContactPicker.ContactModel;
import com.zenrobex.crm.View.ContactPicker.ContactPickerActivity;
import com.zenrobex.crm.View.MainNavigationDrawer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import crmserver.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The employees list, the user picker (single and multi-select) and inviting an employee. */
public class UserTest extends CrmTestCase {

	@Test
	public void employeesFromTheDrawerOpenTheirCardAndOnlyMasterMayInvite() {
		MainActivity main = dashboard("master", true);
		drawer(main, MainNavigationDrawer.MENU_ID_USER);
		UserActivity users = Robolectric.buildActivity(UserActivity.class, next(UserActivity.class)).setup().get();
		// The list holds two employees: "master" and the second employee.
		waitFor(() -> list(users).getChildCount() == 2);
		// Signed in as "master", the invite button is visible.
		assertEquals(View.VISIBLE, users.findViewById(R.id.fab).getVisibility());
		row(list(users), "sara").findViewById(R.id.layout).performClick();
		// The second employee's row opens the customer card with that employee's cust code, 2.
		assertEquals(2, next(CustomerInfoActivity.class).getIntExtra("id", 0));
		// a row without a name still binds, with the default picture
		ImageView picture = new ImageView(users);
		// User.setProperty over an empty JSONObject gives a user with no fields; binding its
		// picture still sets a drawable.
		User.setUserPicture(users, picture, User.setProperty(new JSONObject()).picture);
		assertNotNull(picture.getDrawable());

		signIn("sara");
		UserActivity other = Robolectric.buildActivity(UserActivity.class).setup().get();
		// Built after signing in as the non-master user, the screen hides the invite button.
		assertEquals(View.GONE, other.findViewById(R.id.fab).getVisibility());
	}

	@Test
	public void pickerSelectsOneUserOrSeveralCheckedOnes() {
		signIn("master");
		CartableSendActivity host = Robolectric.buildActivity(CartableSendActivity.class).setup().get();
		List<User> picked = new ArrayList<>();
		// The listener adds whatever list of users it is given; in single mode one row click
		// delivers one user.
		UserSelectDialog single = UserSelectDialog.newInstance(UserSelectDialog.selectMode.single, true).setListener(picked::addAll);
		single.show(host.getSupportFragmentManager(), "single");
		waitFor(() -> single.getView() != null && list(single).getChildCount() == 3); // "please select", master, sara
		assertNotNull(row(list(single), host.getString(R.string.abc_please_select)));
		row(list(single), "سارا احمدی").findViewById(R.id.item).performClick();
		// The delivered user carries both its user code and its cust code.
		assertEquals("sara", picked.get(0).user_code);
		assertEquals(2, picked.get(0).cust_code);

		picked.clear();
		// Built without the extra argument, the multi-select list shows two rows and no "please
		// select" row.
		UserSelectDialog multi = UserSelectDialog.newInstance(UserSelectDialog.selectMode.multiSelect).setListener(picked::addAll);
		multi.show(host.getSupportFragmentManager(), "multi");
		waitFor(() -> multi.getView() != null && list(multi).getChildCount() == 2); // from the cache now
		// imgIcon confirms the selection; with nothing checked it shows abc_please_select_user and
		// delivers nothing.
		multi.getView().findViewById(R.id.imgIcon).performClick();
		assertEquals(host.getString(R.string.abc_please_select_user), ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 2; i++)
			list(multi).getChildAt(i).findViewById(R.id.checkBox).performClick();
		// With both rows checked, confirming delivers both users in one call.
		multi.getView().findViewById(R.id.imgIcon).performClick();
		assertEquals(2, picked.size());
	}

	/**
	 * Valid only once the dialog's view exists, which is why the waits above check getView()
	 * first.
	 */
	static RecyclerView list(UserSelectDialog dialog) {
		return dialog.getView().findViewById(R.id.recycleView);
	}

	@Test
	public void inviteWithAContactReachesTheAccountsServerAndTheList() {
		signIn("master");
		UserActivity users = Robolectric.buildActivity(UserActivity.class).setup().get();
		waitFor(() -> list(users).getChildCount() == 2);
		users.findViewById(R.id.fab).performClick();
		// The invite screen is started for a result; its intent is kept so the result can be
		// returned to the list at the end.
		Intent inviteIntent = shadowOf(users).getNextStartedActivityForResult().intent;
		UserInviteActivity invite = Robolectric.buildActivity(UserInviteActivity.class, inviteIntent).setup().get();
		invite.findViewById(R.id.btnOpenContact).performClick();
		Intent pick = shadowOf(invite).getNextStartedActivityForResult().intent;
		assertEquals(ContactPickerActivity.class.getName(), pick.getComponent().getClassName());
		ContactModel contact = new ContactModel();
		contact.name = "Nima Rahimi";
		contact.mobile.add("09121112233");
		// The picked contact comes back as the EXTRA_SELECTED_CONTACT extra with RESULT_OK.
		shadowOf(invite).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(ContactPickerActivity.EXTRA_SELECTED_CONTACT, contact));
		invite.findViewById(R.id.btnCloseDetail).performClick();
		// Closing the detail panel leaves the contact's row in the invite list.
		waitFor(() -> row(list(invite), s -> s.contains("Nima Rahimi")) != null);

		invite.findViewById(R.id.btnOk).performClick(); // the prefix is still empty
		// No result intent was set, so nothing was sent for an empty prefix.
		assertNull(shadowOf(invite).getResultIntent());
		list(invite).getChildAt(0).findViewById(R.id.txtValue).performClick();
		// Choosing option 0 from the prefix chooser is stored on the server as prefix "1".
		pick(0);
		invite.findViewById(R.id.btnOk).performClick();
		waitFor(invite::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(invite).getResultCode());
		assertEquals("1", Json.str(server.store().find("users", "mobile", "09121112233"), "prefix"));

		// The list gets RESULT_OK with no data, then shows the invited contact.
		shadowOf(users).receiveResult(inviteIntent, Activity.RESULT_OK, null);
		waitFor(() -> row(list(users), s -> s.contains("Nima Rahimi")) != null);
	}

	@Test
	public void inviteRefusesAWrongMobileAndShowsTheServersRefusal() {
		signIn("master");
		UserInviteActivity invite = Robolectric.buildActivity(UserInviteActivity.class).setup().get();
		ContactModel contact = new ContactModel();
		contact.name = "Sara again";
		contact.mobile.add("12345");
		// onActivityResult is called directly with REQUEST_SELECT_CONTACT, without opening the
		// picker.
		invite.onActivityResult(ContactPickerActivity.REQUEST_SELECT_CONTACT, Activity.RESULT_OK,
				new Intent().putExtra(ContactPickerActivity.EXTRA_SELECTED_CONTACT, contact));
		invite.findViewById(R.id.btnCloseDetail).performClick();
		waitFor(() -> row(list(invite), s -> s.contains("Sara again")) != null);
		list(invite).getChildAt(0).findViewById(R.id.txtValue).performClick();
		// Here option 1 of the prefix chooser is taken.
		pick(1);
		invite.findViewById(R.id.btnOk).performClick();
		// "12345" fails the local mobile check: a toast is shown and nothing is sent.
		assertEquals(invite.getString(R.string.abc_mobile_not_valid), ShadowToast.getTextOfLatestToast());

		contact.mobile.set(0, "09120000002"); // sara's
		// The same ContactModel, with its mobile replaced, is delivered again.
		invite.onActivityResult(ContactPickerActivity.REQUEST_SELECT_CONTACT, Activity.RESULT_OK,
				new Intent().putExtra(ContactPickerActivity.EXTRA_SELECTED_CONTACT, contact));
		invite.findViewById(R.id.btnOk).performClick();
		// The toast changing away from the local-validation message shows the server's refusal
		// arrived.
		waitFor(() -> !ShadowToast.getTextOfLatestToast().equals(invite.getString(R.string.abc_mobile_not_valid)));
		assertFalse(invite.isFinishing());
		// The store still has exactly one user with that mobile, so the refused invitation added
		// nothing.
		assertEquals(1, server.store().rows("users", u -> Json.str(u, "mobile").equals("09120000002")).size());
	}
}
