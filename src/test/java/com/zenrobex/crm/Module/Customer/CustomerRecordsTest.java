/*
 * Tests a customer's record screens: attachments, sent e-mails and SMS, and invoices, each opened
 * with the customer's id extra. Helpers fire an item of a row's popup menu by reflection, read
 * file URLs from the test server over HTTP, and read the HTML a dialog's WebView loaded.
 * Assertions check the started intents, the server store and what the screens show.
 */
package com.zenrobex.crm.Module.Customer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.PopupMenu;

import com.zenrobex.crm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A customer's attachments, sent e-mails and SMS, and invoices. */
public class CustomerRecordsTest extends CustomerTestCase {

	static <T extends Activity> T open(Class<T> screen, int custCode) {
		// Builds and sets up the screen with the customer id under "id".
		return Robolectric.buildActivity(screen, new Intent().putExtra("id", custCode)).setup().get();
	}

	/** Picks an item of the row's "more" menu (the PopupMenu its button shows). */
	static void menu(View button, int itemId) throws Exception {
		// The click listener keeps its PopupMenu in a field, so each PopupMenu field found by
		// reflection gets performIdentifierAction with itemId and the menu is never shown.
		Object listener = shadowOf(button).getOnClickListener();
		for (Field f : listener.getClass().getDeclaredFields())
			if (f.getType() == PopupMenu.class) {
				f.setAccessible(true);
				((PopupMenu) f.get(listener)).getMenu().performIdentifierAction(itemId, 0);
			}
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The whole body is read as UTF-8; try-with-resources closes the stream.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The HTML the latest dialog's WebView shows (Utility.viewHtml). */
	static String shownHtml() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
		// The HTML is the data of the WebView's last loadDataWithBaseURL call.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void attachmentsAreListedViewedSharedDeletedAndUploaded() throws Exception {
		// Customer 11 has two attachments; the first is the catalog HTML file.
		CustomerAttachmentActivity screen = open(CustomerAttachmentActivity.class, 11);
		View catalog = row(screen, 2, 0);
		catalog.findViewById(R.id.layout).performClick();
		String url = next().getData().toString();
		// The started intent's data points at the file under the server's files/customer/11
		// folder, and fetching it returns HTML.
		assertEquals(server.url() + "files/customer/11/2_catalog.html", url);
		assertTrue(get(url).contains("<html"));
		// Item 4 shares: the started intent wraps another under EXTRA_INTENT whose text is the
		// file URL.
		menu(catalog.findViewById(R.id.btnMenu), 4);
		assertEquals(url, ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// Item 3 deletes after the confirmation; the list drops to one row and the store no longer
		// has attachment 2.
		menu(catalog.findViewById(R.id.btnMenu), 3);
		alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list(screen).getAdapter().getItemCount() == 1);
		assertNull(server.store().find("customerAttachments", "id", "2"));
		waitFor(() -> showsPart(screen.getWindow().getDecorView(), screen.getString(R.string.abc_delete_success)));
		// upload: a name, then any file
		screen.findViewById(R.id.fab).performClick();
		// The name prompt is answered first; idling lets the file-picker intent start.
		answer("قرارداد جدید");
		ShadowLooper.idleMainLooper();
		Intent pick = next();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File file = File.createTempFile("contract", ".txt");
		Files.writeString(file.toPath(), "متن قرارداد");
		// A temp file is returned as a file Uri; its upload brings the list back to two rows.
		shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		waitFor(() -> list(screen).getAdapter().getItemCount() == 2);
		String added = server.store().rows("customerAttachments", r -> r.get("name").getAsString().equals("قرارداد جدید")).get(0).get("attach_file").getAsString();
		// The stored path is relative and starts with "../"; replacing that with the server URL
		// makes it fetchable, and the content must match what was written.
		assertEquals("متن قرارداد", get(added.replace("../", server.url())));
	}

	@Test
	public void sentEmailsAndSmsShowTheirBodiesOnTap() {
		CustomerEmailActivity emails = open(CustomerEmailActivity.class, 3);
		row(emails, 1, 0).findViewById(R.id.layout).performClick();
		// The e-mail body arrives after the tap, so the wait is for a dialog that already holds a
		// WebView.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class) != null);
		assertTrue(shownHtml().contains("<h3"));
		CustomerSmsActivity sms = open(CustomerSmsActivity.class, 3);
		// The earlier dialog is kept, so the wait ends only when the SMS tap opens a new one.
		Dialog before = ShadowDialog.getLatestDialog();
		row(sms, 2, 0).findViewById(R.id.layout).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		// The SMS body is shown as plain text, equal to the stored message.
		assertEquals("ممنون، دریافت شد.", shownHtml());
	}

	@Test
	public void invoicesOpenAndShareTheirPage() throws Exception {
		// Customer 3 has two invoices; the first page's HTML must contain its number.
		CustomerInvoiceActivity invoices = open(CustomerInvoiceActivity.class, 3);
		View first = row(invoices, 2, 0);
		first.findViewById(R.id.layout).performClick();
		String url = next().getData().toString();
		assertTrue(get(url).contains("P-205"));
		// In the invoice menu item 3 shares, while in the attachment menu item 3 deletes.
		menu(first.findViewById(R.id.btnMenu), 3);
		assertEquals(url, ((Intent) next().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}
}
