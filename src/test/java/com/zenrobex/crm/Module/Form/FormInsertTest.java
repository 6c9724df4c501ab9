/*
 * Tests the form fill-in screen by calling its JavaScript bridge methods directly, as the page
 * would, and reading back the javascript: URL the screen loads in reply. The open helper builds
 * the screen, waits for the page HTML and web client, fires onPageFinished by hand and returns the
 * object registered as "App"; answer completes the picker activity a bridge call started; js reads
 * the latest callback; noLocation declines the location question that each save asks. The activity
 * and web fields are set by open and used by the other helpers, so every test calls open first.
 */
package com.zenrobex.crm.Module.Form;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.Module.Customer.Customer;
import com.zenrobex.crm.Module.Customer.CustomerSearchActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.FilePicker.FilePicker;
import com.zenrobex.crm.View.ScanBarCodeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Filling in and editing a submission through the page's bridge calls (the host runs no page script). */
public class FormInsertTest extends CrmTestCase {
	/**
	 * Set by open for each test; the other helpers read it.
	 */
	private FormInsertActivity activity;
	private ShadowWebView web;

	/** Opens the fill-in screen and lets the page finish loading; returns the bridge object the page calls. */
	private FormInsertActivity.JavaScriptInterface open(Intent intent) {
		activity = Robolectric.buildActivity(FormInsertActivity.class, intent).setup().get();
		WebView view = activity.findViewById(R.id.webView);
		web = shadowOf(view);
		// Waits for both the page HTML and the web client. The HTML must reference the
		// FormInApp.js bundle, and calling onPageFinished by hand triggers the screen's after-load
		// step, which sends the appCreateInsertForm call.
		waitFor(() -> web.getLastLoadDataWithBaseURL() != null && web.getWebViewClient() != null);
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("pages/FormBuilder/bundle.ashx?f=FormInApp.js"));
		web.getWebViewClient().onPageFinished(view, server.url());
		return (FormInsertActivity.JavaScriptInterface) web.getJavascriptInterface("App");
	}

	/** The picker started for a result: checks its screen (null: a system picker) and answers it. */
	private Intent answer(Class<?> screen, int requestCode, Intent result) {
		// Takes the next activity started for a result, checks its component (unless screen is
		// null) and its request code, replies RESULT_OK with the given data, and returns the
		// started intent so the caller can check its extras.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		if (screen != null)
			assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result);
		return started.intent;
	}

	private String js() {
		// Every callback to the page is loaded as a javascript: URL, so the last loaded URL is the
		// latest callback.
		return web.getLastLoadedUrl();
	}

	/** Answers the save-location question (user setting "prompt") with "no". */
	private void noLocation() {
		// Presses the negative button of the latest alert.
		alert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	@Test
	public void newVisitReportThroughThePickersAndSave() throws Exception {
		signIn("master");
		FormInsertActivity.JavaScriptInterface app = open(new Intent().putExtra("formId", 3).putExtra("formTitle", "Visit report"));
		// The first call after the page has loaded builds the form from JSON that includes
		// "formfield" entries.
		assertTrue(js(), js().startsWith("javascript:appCreateInsertForm({") && js().contains("\"type\":\"formfield\""));
		// The test server must serve the page's script, stylesheet and resources, each longer than
		// 100 bytes.
		for (String file : new String[]{"bundle.ashx?f=FormInApp.js", "bundle.ashx?f=FormInApp.css", "resource.ashx?domain=local&group=insert&lang=fa"})
			try (InputStream in = new URL(server.url() + "pages/FormBuilder/" + file).openStream()) {
				assertTrue(file, in.readAllBytes().length > 100);
			}
		// customer, with the field's group as the search filter
		app.showInput(16, "");
		Intent search = answer(CustomerSearchActivity.class, CustomerSearchActivity.REQUEST_CODE_SELECT_CUSTOMER,
				new Intent().putExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER, new Customer(11, "Atiyeh", "", "", true)));
		assertTrue(search.hasExtra("filterField"));
		assertEquals("javascript:appCallbackShowInput(0,'11','Atiyeh')", js());
		// list
		app.showInput(19, "");
		// The second list entry answers field 19 with the value '5'.
		pick(1);
		waitFor(() -> js().equals("javascript:appCallbackShowInput(19,'5')"));
		// date (Persian, as the field's lang says)
		app.showInput(17, "1403/02/24");
		// Confirming the Persian date dialog unchanged returns the preset date for field 17.
		dialog(android.app.AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> js().equals("javascript:appCallbackShowInput(17,'1403/02/24')"));
		// time
		app.showInput(18, "10:30");
		dialog(TimePickerDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> js().equals("javascript:appCallbackShowInput(18,'10:30')"));
		// another form's field
		app.showInput(20, "");
		// The started search carries formId 1 and fieldId 7 from field 20, and the callback gives
		// '1' from the selectedId "1_7" along with the title.
		Intent field = answer(FormSearchFieldActivity.class, FormSearchFieldActivity.REQUEST_CODE_SELECT,
				new Intent().putExtra("selectedId", "1_7").putExtra("selectedTitle", "Renewal"));
		assertEquals(1, field.getIntExtra("formId", 0));
		assertEquals(7, field.getIntExtra("fieldId", 0));
		assertEquals("javascript:appCallbackShowInput(0,'1','Renewal')", js());
		// user
		app.showInput(21, "");
		// The user picker is the screen's DialogFragment; its third row is tapped once at least
		// three rows have loaded.
		waitFor(() -> fragment(activity.getSupportFragmentManager(), DialogFragment.class) != null);
		DialogFragment users = fragment(activity.getSupportFragmentManager(), DialogFragment.class);
		RecyclerView userList = users.getDialog().findViewById(R.id.recycleView);
		waitFor(() -> userList.getChildCount() > 2);
		userList.getChildAt(2).findViewById(R.id.item).performClick();
		waitFor(() -> js().startsWith("javascript:appCallbackShowInput(21,'"));
		// barcode into the website field
		app.showBarCode(22);
		// The scanner uses request code 1269. A single quote in the scanned value is escaped as \'
		// so that the JavaScript string literal stays closed.
		answer(ScanBarCodeActivity.class, 1269, new Intent().putExtra("value", "https://x.example/?a='1"));
		assertEquals("javascript:appCallbackShowBarCode('https://x.example/?a=\\'1')", js());
		// save without the required date: the page is told which field
		app.saveForm("[{\"fieldId\":\"16\",\"value\":\"11\"},{\"fieldId\":\"19\",\"value\":\"5\"},{\"fieldId\":\"17\",\"value\":\"\"}]", 0);
		noLocation();
		waitFor(() -> js().startsWith("javascript:appHandlerError("));
		assertTrue(js(), js().contains("\"fieldId\":17"));
		// save: the screen closes with the result
		app.saveForm("[{\"fieldId\":\"16\",\"value\":\"11\"},{\"fieldId\":\"19\",\"value\":\"5\"},{\"fieldId\":\"17\",\"value\":\"1403/02/24\"},{\"fieldId\":\"18\",\"value\":\"10:30\"}]", 0);
		noLocation();
		waitFor(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// A new submission, saved with 0 as the second argument, returns formValueId 0.
		assertEquals(0, shadowOf(activity).getResultIntent().getIntExtra("formValueId", -1));
	}

	@Test
	public void aScannedWifiCodeKeepsItsBackslashes() {
		signIn("master");
		FormInsertActivity.JavaScriptInterface app = open(new Intent().putExtra("formId", 3).putExtra("formTitle", "Visit report"));
		app.showQrCode(22);
		// Each backslash in the code is doubled in the callback, for example \; becomes \\;, so
		// the page's string literal yields the original backslash.
		answer(ScanBarCodeActivity.class, 1269, new Intent().putExtra("value", "WIFI:S:Cafe\\;1;T:WPA;P:a\\:b;;"));
		assertEquals("javascript:appCallbackShowBarCode('WIFI:S:Cafe\\\\;1;T:WPA;P:a\\\\:b;;')", js());
	}

	@Test
	public void editWithAFileAndTheSearchPickers() throws Exception {
		signIn("master");
		// formValueId 2 opens an existing submission, whose id, custCode 3 and values come in the
		// create call.
		FormInsertActivity.JavaScriptInterface app = open(new Intent().putExtra("formId", 1).putExtra("formValueId", 2));
		assertTrue(js(), js().contains("},{\"id\":2,\"custCode\":3,\"values\":["));
		app.showInput(2, "");
		// The product search is started with group 0, and its selectedNumber comes back as a
		// fourth callback argument.
		assertEquals(0, answer(FormSearchProductActivity.class, FormSearchProductActivity.REQUEST_CODE_SELECT,
				new Intent().putExtra("selectedId", "2").putExtra("selectedTitle", "Mouse").putExtra("selectedNumber", "3500000")).getIntExtra("group", -1));
		assertEquals("javascript:appCallbackShowInput(0,'2','Mouse','3500000')", js());
		app.showInput(5, "");
		answer(FormSearchFactorActivity.class, FormSearchFactorActivity.REQUEST_CODE_SELECT,
				new Intent().putExtra("selectedId", "6").putExtra("selectedTitle", "Invoice 1003").putExtra("selectedNumber", "10"));
		assertEquals("javascript:appCallbackShowInput(0,'6','Invoice 1003','10')", js());
		app.showInput(6, "");
		// The sale search returns its selectedId as an int, yet the callback still carries it
		// quoted as '3'.
		answer(FormSearchSaleActivity.class, FormSearchSaleActivity.REQUEST_CODE_SELECT,
				new Intent().putExtra("selectedId", 3).putExtra("selectedTitle", "Loyal").putExtra("selectedNumber", "5"));
		assertEquals("javascript:appCallbackShowInput(0,'3','Loyal','5')", js());
		// a picture from the system picker
		File picture = File.createTempFile("pic", ".jpg");
		Files.write(picture.toPath(), new byte[]{1, 2, 3});
		app.showInput(8, "");
		// The picker is started after showInput returns, so the test waits for it before
		// answering.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		answer(null, FilePicker.REQUEST_SELECT_FILE, new Intent().setData(Uri.fromFile(picture)));
		// The callback names the file as [FROM#ANDROID] plus its path and adds a data:image/jpeg
		// base64 preview.
		assertTrue(js(), js().startsWith("javascript:appCallbackShowInput(8,'[FROM#ANDROID]" + picture.getAbsolutePath() + "','data:image/jpeg;base64, "));
		// The file field is saved under its [FROM#ANDROID] path; the server then stores a path
		// under ../files/form/2/ starting with 8_.
		app.saveForm("[{\"fieldId\":\"1\",\"value\":\"3\"},{\"fieldId\":\"2\",\"value\":\"2\"},{\"fieldId\":\"3\",\"value\":\"4\"},{\"fieldId\":\"8\",\"value\":\"[FROM#ANDROID]" + picture.getAbsolutePath() + "\"}]", 2);
		noLocation();
		waitFor(() -> activity.isFinishing());
		assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("formValueId", 0));
		String stored = server.store().find("formValues", "id", "2").getAsJsonObject("values").getAsJsonObject("8").get("value").getAsString();
		assertTrue(stored, stored.startsWith("../files/form/2/8_"));
	}
}
