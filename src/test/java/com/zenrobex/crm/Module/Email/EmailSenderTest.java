/*
 * Robolectric tests for the e-mail senders list opened from Settings and for its add/edit screen,
 * EmailSenderActivity. Results are checked in the fake server's "emailSenders" table and in the
 * "MailSenderDefault" preference. The first test carries one sender through add, edit, duplicate,
 * set-default and delete, choosing row-menu items by index and watching the list count. The second
 * walks the OK button's checks one field at a time and ends with nothing stored.
 */
package com.zenrobex.crm.Module.Email;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrobex.crm.Module.User.UserSelectDialog;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.MyPreferences;
import com.zenrobex.crm.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import crmserver.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The e-mail senders screen from Settings (add, edit, duplicate, default, delete) and its add/edit screen. */
public class EmailSenderTest extends MailTestCase {

	/**
	 * All stored senders with this address; the list's size counts copies, so 2 after a duplicate
	 * and 1 after a delete.
	 */
	static List<JsonObject> senders(String email) {
		return server.store().rows("emailSenders", r -> Json.str(r, "email").equals(email));
	}

	@Test
	public void settingsOpenTheSendersToAddEditDuplicateSetDefaultAndDelete() {
		// The extra senders make the list long, so the added sender's row has to be scrolled into
		// view before its menu is used.
		fifteenSenders("emailSenders");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		row(list(setting), setting.getString(R.string.abc_email_sender)).findViewById(R.id.layout).performClick();
		EmailSenderListActivity list = Robolectric.buildActivity(EmailSenderListActivity.class, next(EmailSenderListActivity.class)).setup().get();
		RecyclerView rows = list.findViewById(R.id.recycler);
		assertNotNull(row(rows, "ایمیل مدیر"));
		assertNotNull(row(rows, "ایمیل شرکت"));

		// add: the Gmail preset, personal, owned by the user picked in UserSelectDialog
		list.findViewById(R.id.fab).performClick();
		EmailSenderActivity add = edit(list, EmailSenderActivity.class);
		chooseType(add, 0);
		assertEquals("smtp.gmail.com", ((EditText) add.findViewById(R.id.txtServerAddress)).getText().toString());
		((EditText) add.findViewById(R.id.txtEmail)).setText("support@gmail.com");
		((EditText) add.findViewById(R.id.txtPassword)).setText("secret");
		// Choice 2 makes the sender personal, which then requires an owner picked from
		// UserSelectDialog.
		choose(add.findViewById(R.id.txtAllowUsed), 2);
		add.findViewById(R.id.txtAllowUsedUser).performClick();
		waitFor(() -> fragment(add.getSupportFragmentManager(), UserSelectDialog.class) != null
				&& fragment(add.getSupportFragmentManager(), UserSelectDialog.class).getView() != null);
		RecyclerView users = fragment(add.getSupportFragmentManager(), UserSelectDialog.class).getView().findViewById(R.id.recycleView);
		row(users, "Demo Master").findViewById(R.id.item).performClick();
		save(list, add);
		JsonObject added = senders("support@gmail.com").get(0);
		// The stored row has `use_in` "1", the picked user as owner, and SSL on from the preset.
		assertEquals("1", Json.str(added, "use_in"));
		assertEquals("master", Json.str(added, "owner"));
		assertTrue(Json.bool(added, "ssl"));

		// edit: the server fields behind "manual setup"
		assertEquals(16, rows.getAdapter().getItemCount()); // each reload shows the server's list once
		// Row 15 is the new sender; scrolling there binds it, so `menu` can find it by text.
		rows.scrollToPosition(15);
		menu(rows, "support@gmail.com", 0);
		EmailSenderActivity change = edit(list, EmailSenderActivity.class);
		// The edit screen hides the type chooser; "manual setup" reveals the server fields, where
		// the port is changed.
		assertEquals(View.GONE, change.findViewById(R.id.mailTypeLayout).getVisibility());
		change.findViewById(R.id.txtManualSetup).performClick();
		((EditText) change.findViewById(R.id.txtServerPort)).setText("465");
		save(list, change);
		assertEquals("465", Json.str(senders("support@gmail.com").get(0), "port"));

		// Menu item 2 duplicates the sender: two server rows with the same address and 17 list
		// rows.
		menu(rows, "support@gmail.com", 2);
		waitFor(() -> senders("support@gmail.com").size() == 2);
		waitFor(() -> rows.getAdapter().getItemCount() == 17);

		// Menu item 3 stores this sender as the default, and the stored JSON holds its `idSender`.
		menu(rows, "support@gmail.com", 3);
		int id = Json.integer(added, "id", 0);
		assertTrue(MyPreferences.get("MailSenderDefault").contains("\"idSender\":" + id));
		reloaded(list.getWindow().getDecorView()); // the default reloads the list too

		// Menu item 1 asks for confirmation. The positive button deletes the original row by id
		// and leaves the copy, so the address still has one row.
		menu(rows, "support@gmail.com", 1);
		((android.app.AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> senders("support@gmail.com").size() == 1);
		assertNull(server.store().find("emailSenders", "id", String.valueOf(id)));
		// the default went with it
		waitFor(() -> MyPreferences.get("MailSenderDefault").isEmpty());
		waitFor(() -> rows.getAdapter().getItemCount() == 16);
	}

	@Test
	public void okRefusesABadAddressPortOrAPersonalSenderWithoutOwner() {
		EmailSenderActivity add = Robolectric.buildActivity(EmailSenderActivity.class,
				new Intent().putExtra("operation", EmailSenderActivity.REQUEST_INSERT_EMAIL)).setup().get();
		// Type 3 opens the server fields empty, so the address and port must be typed.
		chooseType(add, 3); // other: the server fields open empty
		assertEquals(View.VISIBLE, add.findViewById(R.id.MoreSettingsLayout).getVisibility());
		((EditText) add.findViewById(R.id.txtServerAddress)).setText("mail.demo.example");
		((EditText) add.findViewById(R.id.txtServerPort)).setText("smtp");
		((EditText) add.findViewById(R.id.txtEmail)).setText("not-an-address");
		((EditText) add.findViewById(R.id.txtPassword)).setText("secret");
		// The address check fails first. Only after a valid address is the non-numeric port
		// refused, and only after a numeric port is a personal sender with no owner refused on the
		// owner field.
		add.findViewById(R.id.btnOk).performClick();
		assertNotNull(((EditText) add.findViewById(R.id.txtEmail)).getError());
		((EditText) add.findViewById(R.id.txtEmail)).setText("office@demo.example");
		add.findViewById(R.id.btnOk).performClick();
		assertNotNull(((EditText) add.findViewById(R.id.txtServerPort)).getError());
		((EditText) add.findViewById(R.id.txtServerPort)).setText("25");
		choose(add.findViewById(R.id.txtAllowUsed), 2);
		add.findViewById(R.id.btnOk).performClick();
		assertNotNull(((TextView) add.findViewById(R.id.txtAllowUsedUser)).getError());
		assertFalse(((CheckBox) add.findViewById(R.id.chkWgay)).isChecked());
		waitFor(() -> true);
		// Each refusal leaves the screen open and stores nothing under the address.
		assertFalse(add.isFinishing());
		assertTrue(senders("office@demo.example").isEmpty());
	}
}
