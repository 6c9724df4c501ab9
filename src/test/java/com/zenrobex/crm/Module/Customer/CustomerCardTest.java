/*
 * Tests the customer card screen: for a person, a company and a user's own card, it checks which
 * buttons show, what the detail rows open, how delete and the avatar work, and what the related
 * tab counts and opens. card builds the screen for one customer id and waits until the pager has
 * its adapter. tab moves the pager to a page and waits for that page's fragment view. answer taps
 * an alert button and runs the main looper so the work the tap posted is done before the next
 * step. Screens the card starts are caught as intents; some are built and their results fed back
 * with receiveResult.
 */
package com.zenrobex.crm.Module.Customer;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Cartable.CartableSendActivity;
import com.zenrobex.crm.Module.Log.LogListFragment;
import com.zenrobex.crm.Module.Log.LogSendActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.View.ChipsView.ChipsView;
import com.zenrobex.crm.View.FilePicker.FilePickerActivity;
import com.zenrobex.crm.Module.Event.EventActivity;
import com.zenrobex.crm.Module.Form.FormValueMiniActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.nio.file.Files;

import crmserver.Json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The customer card, its detail tab and its related tab. */
public class CustomerCardTest extends CustomerTestCase {

	/**
	 * The pager's adapter is checked because it is set only after the customer has loaded, so
	 * callers can read the header and tabs at once.
	 */
	static CustomerInfoActivity card(int id) {
		CustomerInfoActivity card = Robolectric.buildActivity(CustomerInfoActivity.class, new Intent().putExtra("id", id)).setup().get();
		waitFor(() -> ((ViewPager) card.findViewById(R.id.viewpager)).getAdapter() != null);
		return card;
	}

	static RecyclerView tab(CustomerInfoActivity card, int index, Class<? extends Fragment> type) {
		((ViewPager) card.findViewById(R.id.viewpager)).setCurrentItem(index);
		// The fragment and its view are created after the page change, so both are awaited before
		// the list inside is read.
		waitFor(() -> fragment(card.getSupportFragmentManager(), type) != null && fragment(card.getSupportFragmentManager(), type).getView() != null);
		return fragment(card.getSupportFragmentManager(), type).getView().findViewById(R.id.recycleView);
	}

	static void answer(int button) {
		alert().getButton(button).performClick();
		// Without idling, a second alert opened by the click, or the request it starts, would not
		// yet be there for the next answer.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void cardShowsTabsEditsAndAddsALog() {
		CustomerInfoActivity card = card(3);
		// Customer 3 is a person: the name and the job title fill the header.
		assertEquals("علی رضایی", ((TextView) card.findViewById(R.id.txtName)).getText().toString());
		assertEquals("مدیر خرید", ((TextView) card.findViewById(R.id.txtDetail)).getText().toString());
		assertEquals(3, ((TabLayout) card.findViewById(R.id.tabs)).getTabCount());
		assertEquals(View.VISIBLE, card.findViewById(R.id.btnDelete).getVisibility());
		// A plain customer's card shows delete and hides the user button; a user's card, below,
		// does the reverse.
		assertEquals(View.GONE, card.findViewById(R.id.btnUser).getVisibility());
		// edit: the insert screen in edit mode; its OK reloads the card and reports the edit
		card.findViewById(R.id.btnEdit).performClick();
		Intent edit = next(CustomerInsertActivity.class);
		assertEquals(3, edit.getIntExtra("custCode", 0));
		// The edit intent says the customer is not a company, defaulting to true only if the extra
		// were missing.
		assertFalse(edit.getBooleanExtra("isCompany", true));
		// The store is changed by hand in place of a real edit, so the reload after RESULT_OK must
		// fetch the new title.
		server.store().find("customers", "id", "3").addProperty("title", "مدیر فروش");
		shadowOf(card).receiveResult(edit, Activity.RESULT_OK, new Intent());
		waitFor(() -> ((TextView) card.findViewById(R.id.txtDetail)).getText().toString().equals("مدیر فروش"));
		// the log tab's button opens a new log for this customer
		tab(card, 1, LogListFragment.class);
		// The floating button on the log tab starts a new log bound to this customer's id.
		card.findViewById(R.id.fab).performClick();
		assertEquals(3, next(LogSendActivity.class).getIntExtra(LogSendActivity.EXTRA_CUSTOMER_ID, 0));
		card.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
	}

	@Test
	public void deletingACompanyAsksAboutItsPeople() {
		CustomerInfoActivity card = card(13);
		card.findViewById(R.id.btnDelete).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		// The first positive answer confirms the delete itself.
		answer(DialogInterface.BUTTON_POSITIVE); // yes: its people go too
		waitFor(card::isFinishing);
		assertNull(server.store().find("customers", "id", "13"));
		// Customer 7 is one of the company's people and goes with it.
		assertNull(server.store().find("customers", "id", "7"));
		// The card finishes with actionMode "delete", which the list that opened it can read.
		assertEquals("delete", shadowOf(card).getResultIntent().getStringExtra("actionMode"));
	}

	@Test
	public void aUsersCardSendsToItsCartableAndChangesItsPicture() throws Exception {
		CustomerInfoActivity card = card(1);
		assertEquals(View.VISIBLE, card.findViewById(R.id.btnUser).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.btnDelete).getVisibility());
		card.findViewById(R.id.btnUser).performClick();
		// The user button opens compose with the card's user, master, as receiver.
		assertEquals("master", next(CartableSendActivity.class).getStringExtra(CartableSendActivity.EXTRA_TO));
		// the avatar: pick a picture, crop it square, upload it
		card.findViewById(R.id.imgProfile).performClick();
		// Tapping the avatar with no picture starts a gallery pick.
		Intent pick = next();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File png = File.createTempFile("pic", ".png");
		// Writes real PNG bytes, decoded from a Base64 file the store holds, so the crop screen
		// has an image to load.
		Files.write(png.toPath(), android.util.Base64.decode(Json.str(server.store().find("files", "path", "files/customer/11/3_logo.png"), "data"), android.util.Base64.DEFAULT));
		shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// The picked image goes to the crop screen, not straight to upload.
		Intent crop = next(FilePickerActivity.class);
		FilePickerActivity cropper = Robolectric.buildActivity(FilePickerActivity.class, crop).setup().get();
		cropper.findViewById(R.id.btnOk).performClick();
		waitFor(cropper::isFinishing);
		shadowOf(card).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		// Customer 1 is the signed-in user's own card, so the upload changes the current user's
		// picture, then the store matches.
		waitFor(() -> !UserCurrent.getInstance().picture.isEmpty());
		assertEquals(UserCurrent.getInstance().picture, Json.str(server.store().find("customers", "id", "1"), "picture"));
		// with a picture the avatar offers to delete it
		card.findViewById(R.id.imgProfile).performClick();
		// With a picture set, the avatar offers a list; option 1 deletes the picture, clearing it
		// locally and on the server.
		pick(1);
		waitFor(() -> UserCurrent.getInstance().picture.isEmpty());
		assertEquals("", Json.str(server.store().find("customers", "id", "1"), "picture"));
	}

	@Test
	public void detailLinksOpenTheirScreensAndTheAddressShowsItsMap() {
		CustomerInfoActivity card = card(11);
		// The card opens on its detail tab, the screen's first list.
		RecyclerView detail = list(card);
		at(detail, 0).findViewById(R.id.txtValue).performClick();
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02188001122", dial.getData().toString());
		at(detail, 2).findViewById(R.id.txtValue).performClick();
		// The email row wraps its mailto intent in another intent, read back from EXTRA_INTENT.
		Intent mail = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:info@atieh.example", mail.getData().toString());
		at(detail, 3).findViewById(R.id.txtValue).performClick();
		assertEquals("https://www.atieh.example", next().getData().toString());
		// "lat,lng" shows the map in place of the text (no Play services here: the map stays empty)
		View address = at(detail, 5);
		// Row 5 holds a lat,lng address, so the map view replaces the text view.
		assertEquals(View.VISIBLE, address.findViewById(R.id.mapView).getVisibility());
		assertEquals(View.GONE, address.findViewById(R.id.txtValue).getVisibility());
		at(detail, 16).findViewById(R.id.txtValue).performClick();
		// Row 16 opens an invoice page on the server, with a query after q=.
		assertTrue(next().getData().toString().startsWith(server.url() + "factor/view?q="));
		at(detail, 17).findViewById(R.id.txtValue).performClick();
		// Row 17 links to another customer, id 1, and opens that customer's card.
		assertEquals(1, next(CustomerInfoActivity.class).getIntExtra("id", 0));
		// a group chip searches the customers of that group
		ChipsView groups = at(detail, 7).findViewById(R.id.chipsView);
		groups.getChildAt(0).findViewById(R.id.layout).performClick();
		Intent search = next(CustomerSearchActivity.class);
		ArrayList<CustomerSearchFilterField> filter = search.getParcelableArrayListExtra("filterField");
		// The search gets filter fields built from the tapped group, and checkIsFilter reports
		// them as a real filter.
		assertTrue(CustomerSearchFilterField.checkIsFilter(filter));
		CustomerSearchActivity found = Robolectric.buildActivity(CustomerSearchActivity.class, search).setup().get();
		// Waits until results exist and the first row is of view type 0, the kind tapped next.
		waitFor(() -> list(found).getAdapter().getItemCount() > 0 && list(found).getAdapter().getItemViewType(0) == 0);
		at(list(found), 0).findViewById(R.id.layout).performClick();
		Customer picked = (Customer) shadowOf(found).getResultIntent().getSerializableExtra("customer");
		// Feeding the picked customer back to the card opens that customer's card.
		shadowOf(card).receiveResult(search, Activity.RESULT_OK, shadowOf(found).getResultIntent());
		assertEquals(picked.id, next(CustomerInfoActivity.class).getIntExtra("id", 0));
	}

	@Test
	public void relatedTabCountsAndOpensTheRecordsOfTheCustomer() {
		CustomerInfoActivity card = card(3);
		RecyclerView related = tab(card, 2, CustomerRelatedFragment.class);
		// Six related groups: attachments, emails, SMS, form values, invoices and events.
		waitFor(() -> related.getAdapter().getItemCount() == 6);
		String[] screens = {CustomerAttachmentActivity.class.getName(), CustomerEmailActivity.class.getName(),
				CustomerSmsActivity.class.getName(), FormValueMiniActivity.class.getName(),
				CustomerInvoiceActivity.class.getName(), EventActivity.class.getName()};
		for (int i = 0; i < 6; i++) {
			View row = at(related, i);
			row.findViewById(R.id.layout).performClick();
			Intent intent = next();
			assertEquals(screens[i], intent.getComponent().getClassName());
			// Form values (i = 3) and events (i = 5) take the customer as custCode; the other four
			// take it as id.
			assertEquals(3, intent.getIntExtra(i == 3 || i == 5 ? "custCode" : "id", 0));
		}
		// The attachment count is shown in Persian digits, here one.
		assertEquals("۱", ((TextView) at(related, 0).findViewById(R.id.txtNum)).getText().toString());
	}
}
