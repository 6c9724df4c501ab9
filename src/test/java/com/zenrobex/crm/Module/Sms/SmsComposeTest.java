/*
 * Drives the SMS compose screen under Robolectric against the test server from MailTestCase, then
 * checks the rows the server stored in its "sms" table. The first test builds a compose screen
 * from a customer-card intent, adds a suggested receiver, picks a template and goes through the
 * sender dialog. It then duplicates the stored send in a second activity and resolves an smsto:
 * link. The other tests cover a typed number with letters in it, and adding a new sender from the
 * picker's "+", whose result is handed back to the compose screen by hand. Tests that reach the
 * send step clear the saved sender default first, so the dialog appears.
 */
package com.zenrobex.crm.Module.Sms;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrobex.crm.Module.Email.MailTestCase;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.MyPreferences;
import com.zenrobex.crm.View.ChipsAutoComplateView.ChipsAutoComplateView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import crmserver.Json;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** SMS compose and send (receivers, templates, sender and title with saved defaults, duplicate); the sender picker's "+". */
public class SmsComposeTest extends MailTestCase {
	/**
	 * The template's content; the first test finds its stored rows by this text with the appended
	 * sentence.
	 */
	static final String SHIPPED = "Your order has been shipped.";

	/**
	 * Returns every row of the server's "sms" table whose "text" equals the given text exactly.
	 * The store holds one row per receiver, so a send to two receivers yields two rows.
	 */
	static List<JsonObject> sent(String text) {
		return server.store().rows("sms", r -> Json.str(r, "text").equals(text));
	}

	/**
	 * The receivers chip view: both the number passed in the intent and the suggestions picked
	 * later end up in its selected items.
	 */
	static ChipsAutoComplateView receivers(SmsActivity sms) {
		return sms.findViewById(R.id.chipsViewSmsTo);
	}

	@Test
	public void composeFromTheCustomerCardWithSuggestionTemplateAndSenderDialogThenDuplicate() {
		// Both defaults are cleared so that pressing send must open the sender dialog, instead of
		// sending with a default kept by an earlier test.
		MyPreferences.set("SmsSenderDefault", null);
		MyPreferences.set(SmsActivity.SMS_TITEL_SET_BY_DEFAULT, null);
		// the customer card's "send SMS" passes the number in "smsto"
		SmsActivity sms = Robolectric.buildActivity(SmsActivity.class, new Intent().putExtra("smsto", "09121111111")).setup().get();
		AutoCompleteTextView field = find(receivers(sms), AutoCompleteTextView.class);
		field.setText("John");
		// The suggestion adapter fills asynchronously; waiting for exactly one entry ensures
		// position 0 below is the only match for the typed name.
		waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() == 1);
		// The item-click listener is called directly, with a new ListView over the field's adapter
		// as the parent argument, instead of through a tap on the popup.
		ListView dropDown = new ListView(sms);
		dropDown.setAdapter(field.getAdapter());
		field.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
		// Two chips: the number from "smsto" plus the suggested contact.
		assertEquals(2, receivers(sms).getSelectedItems().size());

		// no text: refused
		sms.findViewById(R.id.btnSend).performClick();
		// With receivers but an empty text, the window shows the abs_import_receiver_sms message
		// and nothing is sent.
		waitFor(() -> showsPart(sms.getWindow().getDecorView(), sms.getString(R.string.abs_import_receiver_sms)));

		// a template (RVCRM_09_05, content by RVCRM_09_06) fills the text
		sms.findViewById(R.id.btnSetting).performClick();
		Dialog templates = dialog();
		// Index 3 of the template chooser is the template whose content is SHIPPED; the content
		// view must show it before the selection is confirmed.
		choose(templates.findViewById(R.id.txtTemplate), 3);
		waitFor(() -> showsPart(templates.findViewById(R.id.txtContent), SHIPPED));
		templates.findViewById(R.id.txtSelect).performClick();
		assertEquals(SHIPPED, ((EditText) sms.findViewById(R.id.txtSmsText)).getText().toString());
		((EditText) sms.findViewById(R.id.txtSmsText)).append(" Thank you.");

		// no default sender: the sender dialog, with the title, both kept as defaults
		sms.findViewById(R.id.btnSend).performClick();
		Dialog dialog = dialog();
		dialog.findViewById(R.id.txtSender).performClick();
		waitFor(() -> fragment(sms.getSupportFragmentManager(), SmsSenderSelectDialog.class) != null);
		RecyclerView senders = fragment(sms.getSupportFragmentManager(), SmsSenderSelectDialog.class).getView().findViewById(R.id.recycleView);
		// The sender row picked here is the one whose id, 2, is checked in the stored rows below.
		row(senders, "خط تبلیغاتی").findViewById(R.id.layout).performClick();
		((EditText) dialog.findViewById(R.id.txtCaption)).setText("Shop");
		((CheckBox) dialog.findViewById(R.id.cbDefultSelect)).setChecked(true);
		dialog.findViewById(R.id.txtsend).performClick();
		// Sending finishes the screen with SmsListActivity.REQUEST_SEND as its result code.
		waitFor(sms::isFinishing);
		assertEquals(SmsListActivity.REQUEST_SEND.intValue(), shadowOf(sms).getResultCode());

		// Two rows for one send, in chip order: index 0 belongs to the card's number (customer 3)
		// and index 1 to the suggested contact (customer 7).
		List<JsonObject> stored = sent(SHIPPED + " Thank you.");
		assertEquals(2, stored.size());
		assertEquals("Shop", Json.str(stored.get(0), "title"));
		assertEquals(2, Json.integer(stored.get(0), "senderId", 0));
		// the card's number is Ali's, John came from the suggestion
		assertEquals(3, Json.integer(stored.get(0), "custCode", 0));
		assertEquals("09355555555", Json.str(stored.get(1), "tel"));
		assertEquals(7, Json.integer(stored.get(1), "custCode", 0));

		// duplicate: text and receivers copied, sent at once with the kept sender, under the old title
		SmsActivity copy = Robolectric.buildActivity(SmsActivity.class, new Intent()
				.putExtra("id", Json.integer(stored.get(0), "id", 0)).putExtra("subject", "Shop")).setup().get();
		// Passing "id" makes the copy load the stored send; its receivers arrive asynchronously,
		// hence the wait for both chips.
		waitFor(() -> receivers(copy).getSelectedItems().size() == 2);
		assertEquals(SHIPPED + " Thank you.", ((EditText) copy.findViewById(R.id.txtSmsText)).getText().toString());
		((EditText) copy.findViewById(R.id.txtSmsText)).setText("Shipped again.");
		// No dialog step follows: the send uses the sender and title kept as defaults by the
		// checkbox above.
		copy.findViewById(R.id.btnSend).performClick();
		waitFor(copy::isFinishing);
		assertEquals(2, sent("Shipped again.").size());
		// The second receiver's row also carries sender 2, so the kept default applies to every
		// receiver of the send.
		assertEquals(2, Json.integer(sent("Shipped again.").get(1), "senderId", 0));

		// an smsto: link fills the receiver
		Intent smsto = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:09122222222"));
		// Confirms that an ACTION_SENDTO intent with an smsto: URI resolves to SmsActivity.
		assertEquals(SmsActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(smsto, 0).activityInfo.name);
		SmsActivity link = Robolectric.buildActivity(SmsActivity.class, smsto).setup().get();
		// The number after "smsto:" becomes the first chip's content.
		assertEquals("09122222222", receivers(link).getSelectedItems().get(0).content);
	}

	@Test
	public void aTypedNumberWithLettersAmongItsDigitsIsRefused() {
		// Built with no extras, so the receiver view starts empty.
		SmsActivity sms = Robolectric.buildActivity(SmsActivity.class).setup().get();
		// The trailing comma makes the field try to turn the typed text into a chip. Letters among
		// the digits make it refuse with a toast and add no chip.
		find(receivers(sms), AutoCompleteTextView.class).setText("0912abc4567,");
		assertEquals(sms.getString(R.string.abc_error_enter_sms_number), ShadowToast.getTextOfLatestToast());
		assertEquals(0, receivers(sms).getSelectedItems().size());
	}

	@Test
	public void pickerPlusAddsASenderThatComesBackSelected() {
		MyPreferences.set("SmsSenderDefault", null);
		SmsActivity sms = Robolectric.buildActivity(SmsActivity.class, new Intent().putExtra("smsto", "09122222222")).setup().get();
		((EditText) sms.findViewById(R.id.txtSmsText)).setText("From the new line");
		sms.findViewById(R.id.btnSend).performClick();
		Dialog dialog = dialog();
		dialog.findViewById(R.id.txtSender).performClick();
		waitFor(() -> fragment(sms.getSupportFragmentManager(), SmsSenderSelectDialog.class) != null
				&& fragment(sms.getSupportFragmentManager(), SmsSenderSelectDialog.class).getView() != null);
		// imgIcon in the picker fragment is the "+" that starts SmsSenderActivity for a result.
		fragment(sms.getSupportFragmentManager(), SmsSenderSelectDialog.class).getView().findViewById(R.id.imgIcon).performClick();
		Intent add = shadowOf(sms).getNextStartedActivityForResult().intent;
		assertEquals(SmsSenderActivity.class.getName(), add.getComponent().getClassName());

		// The add screen is built from the very intent the picker started, so it runs with
		// whatever extras the picker put in it.
		SmsSenderActivity sender = Robolectric.buildActivity(SmsSenderActivity.class, add).setup().get();
		SmsSenderTest.fill(sender, "5000111222", 2);
		sender.findViewById(R.id.btnOk).performClick();
		waitFor(sender::isFinishing);
		// Robolectric does not carry results between separately built activities. The sender
		// screen's result code and intent are therefore delivered to the compose screen against
		// the same request intent.
		shadowOf(sms).receiveResult(add, shadowOf(sender).getResultCode(), shadowOf(sender).getResultIntent());
		// The dialog's sender field showing the new number means the added sender came back
		// selected, with no second pick.
		waitFor(() -> showsPart(dialog.findViewById(R.id.txtSender), "5000111222"));

		dialog.findViewById(R.id.txtsend).performClick();
		waitFor(sms::isFinishing);
		JsonObject added = server.store().find("smsSenders", "number", "5000111222");
		assertEquals("خط اختصاصی", Json.str(added, "mode"));
		// The default of -1 keeps a missing senderId from matching the added sender's id.
		assertEquals(Json.integer(added, "id", 0), Json.integer(sent("From the new line").get(0), "senderId", -1));
	}
}
