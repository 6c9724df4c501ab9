/*
 * Tests three dialogs the way their callers use them: the loading dialog on a plain host activity,
 * the selecting dialog with two items and a listener, and the dashboard's bottom sheet opened from
 * the floating button. Each test opens the dialog, either through the host's fragment manager or
 * with a click, and uses waitFor until it is showing. It then cancels it, taps an item or taps a
 * row, and checks that the result reached the caller and that the dialog went away. The
 * one-element arrays give the callback lambdas a slot to write into, because a lambda may only
 * capture effectively final locals.
 */
package com.zenrobex.crm.Dialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.MainActivity;
import com.zenrobex.crm.Module.Customer.CustomerInsertActivity;
import com.zenrobex.crm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The loading, selecting and bottom dialogs as their callers use them. */
public class DialogsTest extends CrmTestCase {

	@Test
	public void loadingDialogShowsItsTextAndACancelReachesTheCaller() {
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		// The cancel callback sets this slot, and waitFor below polls it.
		boolean[] cancelled = {false};
		DialogLoading loading = DialogLoading.newInstance(host.getString(R.string.abc_waiting), true);
		loading.show(host.getSupportFragmentManager(), "");
		// show only commits a fragment transaction, so the dialog does not exist yet when the
		// listener is attached; waitFor lets the transaction run before anything reads getDialog.
		loading.setOnCancel(() -> cancelled[0] = true);
		waitFor(() -> loading.getDialog() != null && loading.getDialog().isShowing());
		// The text given to newInstance must be the one shown in txtLoading.
		assertEquals(host.getString(R.string.abc_waiting), ((TextView) loading.getView().findViewById(R.id.txtLoading)).getText().toString());
		// This is cancel, not dismiss, so the dialog's cancel path runs and must reach the
		// listener set above.
		loading.getDialog().cancel();
		waitFor(() -> cancelled[0]);

		// one without cancel does not close on a touch outside; the caller's dismiss closes it
		DialogLoading fixed = DialogLoading.newInstance(host.getString(R.string.abc_waiting), false);
		fixed.show(host.getSupportFragmentManager(), "");
		waitFor(() -> fixed.getDialog() != null && fixed.getDialog().isShowing());
		// The second argument false must leave the dialog not cancelable by a touch outside it.
		assertFalse(shadowOf(fixed.getDialog()).isCancelableOnTouchOutside());
		fixed.dismiss();
		// The fragment is no longer added once the caller's dismiss has gone through.
		waitFor(() -> !fixed.isAdded());
	}

	/** As the customer card offers the ways to send to a number. */
	@Test
	public void selectingDialogHandsTheTappedItemOverAndCloses() {
		ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
		AppCompatActivity host = controller.get();
		String[] picked = new String[1];
		// The item ids are "0" and "2", not positions: tapping the second row (position 1) must
		// hand "2" to the listener, which shows the item itself is passed and not its index.
		DialogSelecting dialog = DialogSelecting.newInstance(host, "نوع ارسال", Arrays.asList(
				new DialogSelecting.ItemDialog("0", "ارسال پیامک با خط موبایل", null, new ColorDrawable(0xFF808080)),
				new DialogSelecting.ItemDialog("2", "تماس با مخاطب", null, new ColorDrawable(0xFF808080))))
				.setListener(item -> picked[0] = item.id);
		dialog.show(host.getSupportFragmentManager(), "");
		waitFor(() -> dialog.getView() != null);
		assertEquals("نوع ارسال", ((TextView) dialog.getView().findViewById(R.id.toolbar_title)).getText().toString());
		ListView list = dialog.getView().findViewById(R.id.listview);
		// A ListView that has had no layout pass has no child rows; populateItems creates them so
		// getChildAt can return a row.
		shadowOf(list).populateItems();
		assertEquals("تماس با مخاطب", ((TextView) list.getChildAt(1).findViewById(R.id.txtName)).getText().toString());
		list.getChildAt(1).performClick();
		assertEquals("2", picked[0]);
		// Choosing an item must also remove the dialog fragment.
		waitFor(() -> !dialog.isAdded());

		// recreated, e.g. on a rotation, it has no items to show and closes
		DialogSelecting.newInstance(host, "نوع ارسال", Arrays.asList(
				new DialogSelecting.ItemDialog("0", "ارسال پیامک با خط موبایل", null, new ColorDrawable(0xFF808080)))).show(host.getSupportFragmentManager(), "shown");
		// Runs the pending show right away so the fragment tagged "shown" exists when the activity
		// is recreated; without this there would be nothing to restore.
		host.getSupportFragmentManager().executePendingTransactions();
		// recreate rebuilds the activity and its fragment manager, and waitFor only passes once
		// the restored dialog has removed itself.
		AppCompatActivity recreated = controller.recreate().get();
		waitFor(() -> recreated.getSupportFragmentManager().findFragmentByTag("shown") == null);
	}

	/** The dashboard's "add new" sheet. */
	@Test
	public void bottomSheetOfTheDashboardOpensTheNewCompanyForm() {
		signIn("master");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.fab).performClick();
		// The sheet is a plain Dialog, not a fragment, so it is taken from the shadow's record of
		// the last dialog shown.
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		assertEquals(main.getString(R.string.abc_add_new), ((TextView) sheet.findViewById(R.id.bottomDialog_title)).getText().toString());

		// The second item opens the new-customer form in company mode, which the isCompany extra
		// shows.
		sheet.findViewById(R.id.item2).performClick();
		Intent next = next(CustomerInsertActivity.class);
		assertTrue(next.getBooleanExtra("isCompany", false));
		// The sheet must close itself after the choice.
		waitFor(() -> !sheet.isShowing());
	}
}
