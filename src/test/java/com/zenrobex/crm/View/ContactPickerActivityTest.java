/*
 * Robolectric tests of ContactPickerActivity. Contacts, an in-memory SQLite ContentProvider
 * registered under ContactsContract.AUTHORITY, stands in for the device's contacts. The first test
 * seeds three contacts, grants READ_CONTACTS and checks the listed rows and the ContactModel
 * returned for a tap. The second test denies the permission request and expects the picker to
 * close cancelled.
 */
package com.zenrobex.crm.View;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.View.ContactPicker.ContactModel;
import com.zenrobex.crm.View.ContactPicker.ContactPickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact picker as the customer form and the invite screen open it, over the host's contacts. */
public class ContactPickerActivityTest extends CrmTestCase {

	/** The host's contacts provider: contacts and their data rows, as the device keeps them. */
	public static class Contacts extends ContentProvider {
		/**
		 * create(null) gives a database held only in memory. It lives as long as this provider
		 * instance, and setupContentProvider calls onCreate on it.
		 */
		final SQLiteDatabase db = SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			// Column names match the ContactsContract ones: Phone.NUMBER and Email.ADDRESS are
			// data1, and Phone.TYPE is data2.
			db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name TEXT, has_phone_number INTEGER)");
			db.execSQL("CREATE TABLE data (contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER)");
			// These views filter the single data table by mimetype, the way Phone.CONTENT_URI and
			// Email.CONTENT_URI do.
			db.execSQL("CREATE VIEW phones AS SELECT * FROM data WHERE mimetype = '" + CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
			db.execSQL("CREATE VIEW emails AS SELECT * FROM data WHERE mimetype = '" + CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'");
			return true;
		}

		/** A contact and its data rows {mimetype, data1[, data2]}; it has a number when a phone row comes first. */
		void add(long id, String name, String[]... data) {
			// Only the first data row decides has_phone_number, so contact 2 (email only) gets 0
			// and contact 3 (a phone row with a null number) gets 1.
			db.execSQL("INSERT INTO contacts VALUES (?, ?, ?)", new Object[]{id, name, data[0][0].equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE) ? 1 : 0});
			for (String[] row : data)
				db.execSQL("INSERT INTO data VALUES (?, ?, ?, ?)", new Object[]{id, row[0], row[1], row.length > 2 ? row[2] : null});
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The path chooses the table: /contacts, /data/phones and /data/emails map to their
			// tables, and any other path, such as Data.CONTENT_URI, reads all data rows.
			// Projection and selection go to SQLite unchanged, so the picker may only ask for
			// columns that exist here.
			String path = uri.getPath();
			String table = path.equals("/contacts") ? "contacts" : path.equals("/data/phones") ? "phones" : path.equals("/data/emails") ? "emails" : "data";
			return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public String getType(Uri uri) {
			// The provider only answers reads; every write is ignored.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void listsContactsWithNumbersAndReturnsThePick() {
		Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		contacts.add(1, "Ali Rezaei",
				new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+98 912 345 6789", String.valueOf(CommonDataKinds.Phone.TYPE_MOBILE)},
				new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "021 8888 1234", String.valueOf(CommonDataKinds.Phone.TYPE_WORK)},
				new String[]{CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ali@example.com"},
				new String[]{CommonDataKinds.Website.CONTENT_ITEM_TYPE, "ali.example.com"},
				new String[]{CommonDataKinds.Note.CONTENT_ITEM_TYPE, "met at the fair"});
		// No phone row, so has_phone_number is 0 and this contact must not be listed.
		contacts.add(2, "No Number", new String[]{CommonDataKinds.Email.CONTENT_ITEM_TYPE, "none@example.com"});
		// a phone row without a number, read first, leaves the other contacts listed
		contacts.add(3, "Aaron Empty", new String[]{CommonDataKinds.Phone.CONTENT_ITEM_TYPE, null, String.valueOf(CommonDataKinds.Phone.TYPE_MOBILE)});
		// The permission is granted before the activity is built, so the picker loads at once
		// instead of asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

		Activity picker = Robolectric.buildActivity(ContactPickerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ContactPickerActivity.class)).setup().get();
		RecyclerView list = picker.findViewById(R.id.recycleView);
		// Loading is asynchronous. Only the two contacts with has_phone_number 1 appear, sorted so
		// that "Aaron Empty" comes before "Ali Rezaei".
		waitFor(() -> names(list, R.id.txtName).size() == 2);
		assertEquals(Arrays.asList("Aaron Empty", "Ali Rezaei"), names(list, R.id.txtName));
		// arabicToDecimal turns the shown digits back into ASCII; "+98 912 345 6789" must come out
		// as "09123456789", with the +98 prefix replaced by 0 and the spaces dropped.
		assertEquals("09123456789", Utility.arabicToDecimal(names(list, R.id.txtDetail).get(1)));

		row(list, R.id.txtName, "Ali Rezaei").performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		ContactModel contact = shadowOf(picker).getResultIntent().getParcelableExtra(ContactPickerActivity.EXTRA_SELECTED_CONTACT);
		// The TYPE_MOBILE row fills mobile and the TYPE_WORK row fills telephone ("021 8888 1234"
		// becomes "02188881234"); the website and note rows come back as stored.
		assertEquals(Collections.singletonList("09123456789"), contact.mobile);
		assertEquals(Collections.singletonList("02188881234"), contact.telephone);
		assertEquals(Collections.singletonList("ali@example.com"), contact.email);
		assertEquals(Collections.singletonList("ali.example.com"), contact.website);
		assertEquals("met at the fair", contact.note);
	}

	@Test
	public void refusedPermissionClosesWithoutAResult() {
		// No permission is granted, so the picker requests READ_CONTACTS when it starts.
		ContactPickerActivity picker = Robolectric.buildActivity(ContactPickerActivity.class).setup().get();
		String[] asked = shadowOf(picker).getLastRequestedPermission().requestedPermissions;
		assertEquals(Manifest.permission.READ_CONTACTS, asked[0]);
		// A denial is simulated by feeding the same request code back with PERMISSION_DENIED.
		picker.onRequestPermissionsResult(shadowOf(picker).getLastRequestedPermission().requestCode, asked, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}
}
