/*
 * Robolectric tests for EmailActivity's compose-and-send flow against the fake server. Each test
 * first sets or clears the stored default sender under "MailSenderDefault" in MyPreferences. With
 * no default, send opens a sender dialog; with one, the e-mail goes at once. Static helpers open a
 * compose screen, type into the recipient chips field, and read back what the server stored in
 * "emails" and "emailRecipients" by subject and e-mail id. The tests then assert on those rows:
 * sender id, body, template text, attachment path, recipient addresses and customer codes.
 */
package com.zenrobex.crm.Module.Email;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.MyPreferences;
import com.zenrobex.crm.View.ChipsAutoComplateView.ChipsAutoComplateView;
import com.zenrobex.crm.View.ChipsView.ChipsView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import crmserver.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** E-mail compose and send (recipients, templates, file, sender dialog), the sender picker and its "+". */
public class EmailComposeTest extends MailTestCase {

	/**
	 * The always-true `waitFor` serves as a settle step after setup, before the screen is handed
	 * to the test.
	 */
	static EmailActivity open(Intent intent) {
		EmailActivity mail = Robolectric.buildActivity(EmailActivity.class, intent).setup().get();
		waitFor(() -> true);
		return mail;
	}

	static ChipsAutoComplateView recipients(Activity mail) {
		return mail.findViewById(R.id.chipsViewEmailTo);
	}

	/** Types into the recipients field; a trailing "," turns a valid address into a chip. */
	static AutoCompleteTextView type(Activity mail, String text) {
		// `setText` replaces whatever the field held, so each call types a fresh entry rather than
		// appending.
		AutoCompleteTextView field = find(recipients(mail), AutoCompleteTextView.class);
		field.setText(text);
		return field;
	}

	/** The sent e-mail with this subject, as the server stored it. */
	static JsonObject sent(String subject) {
		// Returns the first stored e-mail whose subject matches, or null. Subjects differ between
		// the tests' sends, so null means nothing with that subject was sent.
		List<JsonObject> rows = server.store().rows("emails", r -> Json.str(r, "subject").equals(subject));
		return rows.isEmpty() ? null : rows.get(0);
	}

	static List<JsonObject> recipientsOf(JsonObject email) {
		// Both ids are compared through `Json.str`, so a recipient row matches when its `emailId`
		// has the same string form as the e-mail's id.
		return server.store().rows("emailRecipients", r -> Json.str(r, "emailId").equals(Json.str(email, "id")));
	}

	/** Picks the sender row in the picker the sender dialog's field opens. */
	static void pickSender(EmailActivity mail, Dialog dialog, String name) {
		// Tapping the sender field adds EmailSenderSelectDialog as a fragment. The test waits for
		// it, then clicks the layout of the row whose text is the given name.
		dialog.findViewById(R.id.txtSender).performClick();
		waitFor(() -> fragment(mail.getSupportFragmentManager(), EmailSenderSelectDialog.class) != null);
		RecyclerView senders = fragment(mail.getSupportFragmentManager(), EmailSenderSelectDialog.class).getView().findViewById(R.id.recycleView);
		row(senders, name).findViewById(R.id.layout).performClick();
		waitFor(() -> true);
	}

	@Test
	public void suggestionTypedAddressTemplatesAndSenderDialogSendAndKeepTheDefault() {
		// With no default sender, the first send must go through the sender dialog.
		MyPreferences.set("MailSenderDefault", null);
		EmailListActivity list = Robolectric.buildActivity(EmailListActivity.class).setup().get();
		list.findViewById(R.id.fab).performClick();
		// The compose intent is started for a result from the list. The same intent is used later
		// to hand the compose screen's result back to the list.
		Intent compose = shadowOf(list).getNextStartedActivityForResult().intent;
		EmailActivity mail = open(compose);
		// a customer suggestion (RVCRM_06_02) and a typed address
		AutoCompleteTextView field = type(mail, "John");
		// The suggestion adapter fills asynchronously; the test waits until it holds exactly one
		// match for the typed name.
		waitFor(() -> field.getAdapter() != null && field.getAdapter().getCount() == 1);
		// A throwaway ListView carries the field's adapter, so calling the item-click listener
		// with position 0 acts like choosing the first drop-down row.
		ListView dropDown = new ListView(mail);
		dropDown.setAdapter(field.getAdapter());
		field.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
		// The trailing comma turns the typed address into a chip; with the suggestion chip that
		// makes 2 selected items.
		type(mail, "new.client@mail.example,");
		assertEquals(2, recipients(mail).getSelectedItems().size());
		((EditText) mail.findViewById(R.id.txtCaption)).setText("Spring offer");

		// the format and the text (RVCRM_08_05/06, content by RVCRM_08_07)
		((CheckBox) mail.findViewById(R.id.chkUsetemplate)).setChecked(true);
		// `choose(view, n)` picks entry n of the format list, and the test waits until the field
		// shows that format's name. The text row is picked afterwards, so the chosen text fits the
		// chosen format.
		choose(mail.findViewById(R.id.txtTemplateList), 2);
		waitFor(() -> showsPart(mail.findViewById(R.id.txtTemplateList), "Simple letterhead"));
		choose(mail.findViewById(R.id.txtTextList), 3);
		waitFor(() -> showsPart(mail.findViewById(R.id.txtTextList), "Order confirmation"));

		// no default sender: the send button opens the sender dialog
		mail.findViewById(R.id.btnSend).performClick();
		// The sender dialog opens because no default exists. Ticking the default box after picking
		// the sender stores that sender, which is why the second e-mail below sends without a
		// dialog.
		Dialog dialog = dialog();
		pickSender(mail, dialog, "ایمیل شرکت");
		((CheckBox) dialog.findViewById(R.id.cbDefultSelect)).setChecked(true);
		dialog.findViewById(R.id.txtsend).performClick();
		waitFor(mail::isFinishing);
		// back in the list: "sent", and the e-mail is listed
		shadowOf(list).receiveResult(compose, shadowOf(mail).getResultCode(), shadowOf(mail).getResultIntent());
		waitFor(() -> showsPart(list.getWindow().getDecorView(), list.getString(R.string.abc_send_success_email)));
		row(list.findViewById(R.id.recycler), "Spring offer");

		JsonObject email = sent("Spring offer");
		// The sender picked by name is stored as sender id 1. The recipients are stored in chip
		// order: the suggested customer first, with customer code 7, then the typed address.
		assertEquals(1, Json.integer(email, "senderId", 0));
		// The stored body joins the format's company header and the chosen text as HTML.
		assertTrue(Json.str(email, "body").contains("<b>Demo Company</b></p><p>Your order has been confirmed"));
		List<JsonObject> to = recipientsOf(email);
		assertEquals("john.smith@greenvalley.example", Json.str(to.get(0), "address"));
		assertEquals(7, Json.integer(to.get(0), "custCode", 0));
		assertEquals("new.client@mail.example", Json.str(to.get(1), "address"));

		// the default sender is kept: the next e-mail goes without the dialog, with the typed text
		EmailActivity next = open(new Intent());
		type(next, "new.client@mail.example,");
		((EditText) next.findViewById(R.id.txtCaption)).setText("Plain note");
		((EditText) next.findViewById(R.id.txtEmailText)).setText("See you <soon>");
		next.findViewById(R.id.btnSend).performClick();
		waitFor(next::isFinishing);
		// Typed text is HTML-escaped before sending: "<soon>" is stored as "&lt;soon&gt;".
		assertEquals("See you &lt;soon&gt;", Json.str(sent("Plain note"), "body"));

		// a format change empties the text row, and the old text is not sent
		EmailActivity changed = open(new Intent());
		type(changed, "new.client@mail.example,");
		((EditText) changed.findViewById(R.id.txtCaption)).setText("Format only");
		((CheckBox) changed.findViewById(R.id.chkUsetemplate)).setChecked(true);
		// Text 3 is picked under format 1, then the format is changed to 2. The change empties the
		// text field, and the stored `templateText` is the empty string, not the earlier text.
		choose(changed.findViewById(R.id.txtTemplateList), 1);
		choose(changed.findViewById(R.id.txtTextList), 3);
		choose(changed.findViewById(R.id.txtTemplateList), 2);
		waitFor(() -> showsPart(changed.findViewById(R.id.txtTemplateList), "Simple letterhead"));
		assertEquals("", ((TextView) changed.findViewById(R.id.txtTextList)).getText().toString());
		changed.findViewById(R.id.btnSend).performClick();
		waitFor(changed::isFinishing);
		assertEquals("", Json.str(sent("Format only"), "templateText"));
	}

	@Test
	public void attachedFileGoesWithTheMailAndEmptyFieldsAreRefused() throws Exception {
		// The default sender is stored as JSON with `idSender` 2, so these sends skip the sender
		// dialog.
		MyPreferences.set("MailSenderDefault", "{\"idSender\":2,\"nameSender\":\"ایمیل مدیر\",\"positionList\":0}");
		// a mailto: link (the customer card's e-mail field) reaches this screen
		Intent link = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:ali.rezaei@atieh.example"));
		// The manifest resolves a `SENDTO` mailto intent to EmailActivity, and the link's address
		// becomes the first recipient chip.
		assertEquals(EmailActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		EmailActivity mail = open(link);
		// the mailto link filled the recipient
		assertEquals("ali.rezaei@atieh.example", recipients(mail).getSelectedItems().get(0).content);

		// no subject: refused, nothing sent
		mail.findViewById(R.id.btnSend).performClick();
		// Sending with no subject shows the missing-title message and leaves the screen open.
		waitFor(() -> showsPart(mail.getWindow().getDecorView(), mail.getString(R.string.abc_selected_titel_email)));
		assertFalse(mail.isFinishing());

		// one file through FilePicker (the system picker answers with a file)
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "price-list.txt");
		Files.writeString(file.toPath(), "prices");
		mail.findViewById(R.id.btnAttachment).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(mail).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		// The attachment button starts `ACTION_GET_CONTENT` for a result. Answering it with the
		// file's Uri adds one attachment chip and shows the attachment area.
		shadowOf(mail).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(1, ((ChipsView) mail.findViewById(R.id.chipsViewAtachFile)).getSelectedItems().size());
		assertEquals(View.VISIBLE, mail.findViewById(R.id.RLAtachment).getVisibility());

		((EditText) mail.findViewById(R.id.txtCaption)).setText("Price list");
		((EditText) mail.findViewById(R.id.txtEmailText)).setText("Attached.");
		mail.findViewById(R.id.btnSend).performClick();
		waitFor(mail::isFinishing);
		JsonObject email = sent("Price list");
		// The sender id comes from the stored default, 2. The attachment path ends with the file
		// name, and the mailto recipient is stored with customer code 3.
		assertEquals(2, Json.integer(email, "senderId", 0));
		assertTrue(Json.str(email, "attach").endsWith("/price-list.txt"));
		assertEquals(3, Json.integer(recipientsOf(email).get(0), "custCode", 0));

		// no recipient: refused
		EmailActivity empty = open(new Intent());
		((EditText) empty.findViewById(R.id.txtCaption)).setText("Nobody");
		// With a subject but no recipient, send shows the select-receiver message and nothing is
		// stored under that subject.
		empty.findViewById(R.id.btnSend).performClick();
		waitFor(() -> showsPart(empty.getWindow().getDecorView(), empty.getString(R.string.abc_email_select_receiver)));
		assertNull(sent("Nobody"));
	}

	@Test
	public void duplicateSendsTheOldRecipientsAndBody() {
		MyPreferences.set("MailSenderDefault", "{\"idSender\":1,\"nameSender\":\"ایمیل شرکت\",\"positionList\":0}");
		// Opening with an e-mail id and subject loads that e-mail's recipients and body. The
		// recipients are awaited until all 3 chips are present, and only the subject is changed
		// before sending.
		EmailActivity mail = open(new Intent().putExtra("id", 2).putExtra("subject", "جشنواره فروش بهاره"));
		waitFor(() -> recipients(mail).getSelectedItems().size() == 3);
		((EditText) mail.findViewById(R.id.txtCaption)).setText("جشنواره فروش - یادآوری");
		mail.findViewById(R.id.btnSend).performClick();
		waitFor(mail::isFinishing);
		JsonObject copy = sent("جشنواره فروش - یادآوری");
		// The copy's body equals the original's, and the copy goes to the same 3 recipients.
		assertEquals(Json.str(sent("جشنواره فروش بهاره"), "body"), Json.str(copy, "body"));
		assertEquals(3, recipientsOf(copy).size());
	}

	@Test
	public void pickerPlusAddsASenderThatComesBackSelected() {
		MyPreferences.set("MailSenderDefault", null);
		EmailActivity mail = open(new Intent());
		type(mail, "new.client@mail.example,");
		((EditText) mail.findViewById(R.id.txtCaption)).setText("From a new sender");
		// A long click on send also brings up the sender dialog here.
		mail.findViewById(R.id.btnSend).performLongClick();
		Dialog dialog = dialog();
		dialog.findViewById(R.id.txtSender).performClick();
		waitFor(() -> fragment(mail.getSupportFragmentManager(), EmailSenderSelectDialog.class) != null);
		EmailSenderSelectDialog picker = fragment(mail.getSupportFragmentManager(), EmailSenderSelectDialog.class);
		// The picker's icon starts EmailSenderActivity for a result; the new sender is filled in
		// there and its result is passed back to the compose screen by hand.
		picker.getView().findViewById(R.id.imgIcon).performClick();
		Intent add = shadowOf(mail).getNextStartedActivityForResult().intent;
		assertEquals(EmailSenderActivity.class.getName(), add.getComponent().getClassName());

		EmailSenderActivity sender = Robolectric.buildActivity(EmailSenderActivity.class, add).setup().get();
		// The first type preset fills the server address, so only the address and password are
		// typed.
		chooseType(sender, 0); // Gmail
		((EditText) sender.findViewById(R.id.txtEmail)).setText("sales@gmail.com");
		((EditText) sender.findViewById(R.id.txtPassword)).setText("secret");
		sender.findViewById(R.id.btnOk).performClick();
		waitFor(sender::isFinishing);
		shadowOf(mail).receiveResult(add, shadowOf(sender).getResultCode(), shadowOf(sender).getResultIntent());
		// Once the result is received, the dialog's sender field shows the new address, meaning
		// the new sender comes back selected.
		waitFor(() -> showsPart(dialog.findViewById(R.id.txtSender), "sales@gmail.com"));

		dialog.findViewById(R.id.txtsend).performClick();
		waitFor(mail::isFinishing);
		JsonObject added = server.store().find("emailSenders", "email", "sales@gmail.com");
		assertEquals("smtp.gmail.com", Json.str(added, "server"));
		// The defaults 0 and -1 differ, so a missing id on either side cannot make the two values
		// match. The e-mail must carry the new sender's server id.
		assertEquals(Json.integer(added, "id", 0), Json.integer(sent("From a new sender"), "senderId", -1));
	}

	@Test
	public void sendInTheSenderDialogWithoutASenderOpensThePicker() {
		MyPreferences.set("MailSenderDefault", null);
		EmailActivity mail = open(new Intent());
		type(mail, "new.client@mail.example,");
		((EditText) mail.findViewById(R.id.txtCaption)).setText("No sender yet");
		mail.findViewById(R.id.btnSend).performClick();
		// Tapping send in the dialog with no sender chosen opens the picker instead of sending:
		// the screen stays open and nothing is stored.
		dialog().findViewById(R.id.txtsend).performClick();
		waitFor(() -> fragment(mail.getSupportFragmentManager(), EmailSenderSelectDialog.class) != null);
		assertFalse(mail.isFinishing());
		assertNull(sent("No sender yet"));
	}

	@Test
	public void pickerWithoutAccessListsNothing() {
		// The server's user record is changed in place. The `finally` block removes the flag
		// again, so the record returns to its seeded form.
		JsonObject master = server.store().find("users", "usercode", "master");
		master.addProperty("emailAccess", false);
		try {
			EmailActivity mail = open(new Intent());
			// the screen itself says so (RVCRM_08_12)
			waitFor(() -> showsPart(dialog().getWindow().getDecorView(), mail.getString(R.string.abc_access_invalid_section)));
			// The picker is shown directly with a listener that does nothing. After its reload it
			// lists no senders.
			EmailSenderSelectDialog picker = EmailSenderSelectDialog.newInstance().setListener(s -> {
			});
			picker.show(mail.getSupportFragmentManager(), "");
			waitFor(() -> picker.getView() != null);
			RecyclerView senders = picker.getView().findViewById(R.id.recycleView);
			reloaded(picker.getView());
			assertEquals(0, senders.getAdapter().getItemCount());
		} finally {
			master.remove("emailAccess");
		}
	}
}
