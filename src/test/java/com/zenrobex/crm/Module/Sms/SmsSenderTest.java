/*
 * Tests the SMS senders screen reached from Settings against the test server's "smsSenders" table
 * and the "SmsSenderDefault" preference. It covers adding with validation, editing the allowed
 * use, duplicating, setting the default and deleting. The steps share one test because each later
 * step works on the sender added first. fill and senders are also used by SmsComposeTest when it
 * adds a sender from the compose picker.
 */
package com.zenrobex.crm.Module.Sms;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrobex.crm.Module.Email.MailTestCase;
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

/** The SMS senders screen from Settings (add, edit, duplicate, default, delete) and its add/edit screen with the server's types. */
public class SmsSenderTest extends MailTestCase {

	/** Fills the add screen: type i of RVCRM_09_11, the number, the user name and (behind "manual setup") the password. */
	static void fill(SmsSenderActivity sender, String phone, int type) {
		// The chosen index decides the "mode" label the server stores; index 1 and index 2 store
		// different labels (see both tests).
		choose(sender.findViewById(R.id.txtMode), type);
		((EditText) sender.findViewById(R.id.txtPhone)).setText(phone);
		((EditText) sender.findViewById(R.id.txtdomain)).setText("demo-user");
		sender.findViewById(R.id.txtManualSetup).performClick();
		((EditText) sender.findViewById(R.id.txtPassword)).setText("secret");
	}

	/**
	 * Returns every row with exactly this number; after a duplicate there are two.
	 */
	static List<JsonObject> senders(String number) {
		return server.store().rows("smsSenders", r -> Json.str(r, "number").equals(number));
	}

	@Test
	public void settingsOpenTheSendersToAddEditDuplicateSetDefaultAndDelete() {
		fifteenSenders("smsSenders");
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		row(list(setting), setting.getString(R.string.abc_sms_sender_list)).findViewById(R.id.layout).performClick();
		SmsSenderListActivity list = Robolectric.buildActivity(SmsSenderListActivity.class, next(SmsSenderListActivity.class)).setup().get();
		RecyclerView rows = list.findViewById(R.id.recycler);
		assertNotNull(row(rows, "خط خدماتی"));
		assertNotNull(row(rows, "خط تبلیغاتی"));

		// add (the button passes no extras): nothing is saved before the type, number, user and password are there
		list.findViewById(R.id.fab).performClick();
		SmsSenderActivity add = edit(list, SmsSenderActivity.class);
		// OK on an empty form only sets an error on the type field; the first save happens after
		// fill.
		add.findViewById(R.id.btnOk).performClick();
		assertNotNull(((android.widget.TextView) add.findViewById(R.id.txtMode)).getError());
		fill(add, "3000555666", 1);
		save(list, add);
		JsonObject added = senders("3000555666").get(0);
		assertEquals("خط تبلیغاتی", Json.str(added, "mode"));
		// A sender added without touching the allowed-use field is stored with use_in "3".
		assertEquals("3", Json.str(added, "use_in"));
		assertEquals("demo-user", Json.str(added, "username"));

		assertEquals(16, rows.getAdapter().getItemCount()); // each reload shows the server's list once
		// Index 15 is the last of the 16 rows, where the newly added sender appears; scrolling
		// lays it out for the menu.
		rows.scrollToPosition(15);
		menu(rows, "3000555666", 0);
		SmsSenderActivity change = edit(list, SmsSenderActivity.class);
		assertEquals("demo-user", ((EditText) change.findViewById(R.id.txtdomain)).getText().toString());
		// Index 1 of the allowed-use list is stored as use_in "2".
		choose(change.findViewById(R.id.txtAllowUsed), 1);
		save(list, change);
		assertEquals("2", Json.str(senders("3000555666").get(0), "use_in"));

		// Menu item 2 duplicates: the store then holds two rows with this number and the list
		// shows 17.
		menu(rows, "3000555666", 2);
		waitFor(() -> senders("3000555666").size() == 2);
		waitFor(() -> rows.getAdapter().getItemCount() == 17);

		// Menu item 3 makes this sender the default; the preference holds JSON whose "idSender" is
		// the added row's id.
		menu(rows, "3000555666", 3);
		int id = Json.integer(added, "id", 0);
		assertTrue(MyPreferences.get("SmsSenderDefault").contains("\"idSender\":" + id));
		reloaded(list.getWindow().getDecorView()); // the default reloads the list too

		// Menu item 1 deletes after confirmation. Only the original row, found by id, goes; the
		// duplicate stays. The default preference is emptied because it pointed at the deleted
		// sender.
		menu(rows, "3000555666", 1);
		((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> senders("3000555666").size() == 1);
		assertNull(server.store().find("smsSenders", "id", String.valueOf(id)));
		waitFor(() -> MyPreferences.get("SmsSenderDefault").isEmpty());
		waitFor(() -> rows.getAdapter().getItemCount() == 16);
		// The list stays open after the delete.
		assertFalse(list.isFinishing());
	}
}
