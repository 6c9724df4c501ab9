/*
 * Tests the popup shown for a phone number, built with a customer id, a name, an empty picture and
 * a fixed number. An id of "0" is an unknown number: call, SMS and title start dial, sms and
 * customer-insert intents with that number, and the insert form is then saved to the server's
 * "customers" table. A known id shows the customer's name and opens the customer card.
 */
package com.zenrobex.crm.Module.Telephone;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.Module.Customer.CustomerInfoActivity;
import com.zenrobex.crm.Module.Customer.CustomerInsertActivity;
import com.zenrobex.crm.Module.Customer.CustomerTestCase;
import com.zenrobex.crm.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The calling popup the host starts for a phone number. */
public class CallingActivityTest extends CustomerTestCase {

	/**
	 * Builds a new popup on each call, because an action may finish the activity, as the title
	 * click does for an unknown number.
	 */
	static CallingActivity popup(String id, String name) {
		// the host plays the ring as a device would (Robolectric's player needs to know the media)
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		return Robolectric.buildActivity(CallingActivity.class, new Intent().putExtra(CallingActivity.EXTRAS_CUSTOMER_ID, id)
				.putExtra(CallingActivity.EXTRAS_CUSTOMER_NAME, name).putExtra(CallingActivity.EXTRAS_CUSTOMER_PICTURE, "")
				.putExtra(CallingActivity.EXTRAS_CUSTOMER_TEL, "02144556677")).setup().get();
	}

	@Test
	public void anUnknownNumberIsAddedAsACustomerWithItsNumber() {
		CallingActivity calling = popup("0", "02144556677");
		calling.findViewById(R.id.imgCall).performClick();
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:02144556677", dial.getData().toString());
		calling = popup("0", "02144556677");
		calling.findViewById(R.id.txtSMS).performClick();
		// The SMS action uses the "sms:" scheme with the raw number.
		assertEquals("sms:02144556677", next().getData().toString());
		calling = popup("0", "02144556677");
		calling.findViewById(R.id.txtTitle).performClick();
		// For an unknown number the title click finishes the popup and starts the customer insert
		// form.
		assertTrue(calling.isFinishing());
		Intent insert = next(CustomerInsertActivity.class);
		CustomerInsertActivity form = Robolectric.buildActivity(CustomerInsertActivity.class, insert).setup().get();
		RecyclerView fields = list(form);
		// The form has 22 field rows; in this test index 1 takes the name and index 5 holds the
		// phone.
		waitFor(() -> fields.getAdapter().getItemCount() == 22);
		EditText phone = at(fields, 5).findViewById(R.id.editText);
		// The form shows the number in Persian digits, while the server stores it in ASCII digits
		// (see the last check).
		assertEquals("۰۲۱۴۴۵۵۶۶۷۷", phone.getText().toString());
		((EditText) at(fields, 1).findViewById(R.id.editText)).setText("تماس گیرنده");
		form.findViewById(R.id.btnOk).performClick();
		waitFor(form::isFinishing);
		assertEquals(form.getString(R.string.abc_save_person_success), ShadowToast.getTextOfLatestToast());
		// The telephone field is stored as a JSON array holding the one number.
		assertEquals("[\"02144556677\"]", server.store().find("customers", "name", "تماس گیرنده").get("telephone").toString());
	}

	@Test
	public void aKnownCustomerOpensTheCard() {
		CallingActivity calling = popup("3", "علی رضایی");
		assertEquals("علی رضایی", ((TextView) calling.findViewById(R.id.txtTitle)).getText().toString());
		calling.findViewById(R.id.txtTitle).performClick();
		// A known customer's title opens the card with that customer's id, 3.
		assertEquals(3, next(CustomerInfoActivity.class).getIntExtra("id", 0));
	}
}
