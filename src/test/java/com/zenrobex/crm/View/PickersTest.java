package com.zenrobex.crm.View;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import com.mikepenz.iconics.IconicsDrawable;
import com.zenrobex.crm.CrmTestCase;
import com.zenrobex.crm.Dialog.DialogColorPicker;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Email.EmailActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.DateTimeUtility;
import com.zenrobex.crm.View.ChipsAutoComplateView.ChipsAutoComplateView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The shared pickers the forms use: dates and times by language, the colour grid, the recipient chips. */
public class PickersTest extends CrmTestCase {

	static AppCompatActivity host() {
		return Robolectric.buildActivity(AppCompatActivity.class).setup().windowFocusChanged(true).get();
	}

	@Test
	public void persianDatePickerTakesAnEarlierDateAndEndsAtToday() {
		AppCompatActivity host = host();
		DateTimeUtility.DateTimeObj today = DateTimeUtility.getDateTime(host);
		assertEquals("fa", today.getLanguage());
		DateTimeUtility.DateTimeObj[] picked = new DateTimeUtility.DateTimeObj[1];
		DateTimeUtility.showDatePicker(host, DateTimeUtility.getDateTime(host), date -> picked[0] = date);

		// the year is the first of the three wheels, the day the last; they end at today
		AlertDialog dialog = dialog(AlertDialog.class);
		List<NumberPicker> wheels = all(dialog.getWindow().getDecorView(), NumberPicker.class);
		assertEquals(today.getYear(), wheels.get(0).getMaxValue());
		assertEquals(today.getMonth(), wheels.get(1).getMaxValue());
		assertEquals(today.getDay(), wheels.get(2).getMaxValue());
		wheels.get(0).setValue(today.getYear() - 1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> picked[0] != null);
		assertEquals(today.getYear() - 1, picked[0].getYear());
		assertEquals(today.getMonth(), picked[0].getMonth());
	}

	@Test
	public void englishUsersGetTheGregorianDateAndTimePickers() {
		UserCurrent.getInstance().language = "en";
		AppCompatActivity host = host();
		DateTimeUtility.DateTimeObj value = DateTimeUtility.getDateTime(host);
		assertEquals("en", value.getLanguage());
		DateTimeUtility.DateTimeObj[] picked = new DateTimeUtility.DateTimeObj[1];
		DateTimeUtility.showDatePicker(host, value, date -> picked[0] = date);
		DatePickerDialog date = dialog(DatePickerDialog.class);
		date.updateDate(2031, 0, 15);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> picked[0] != null);
		assertEquals("01/15/2031", picked[0].getShortDate());

		DateTimeUtility.showTimePicker(host, value, time -> picked[0] = time);
		TimePickerDialog time = dialog(TimePickerDialog.class);
		time.updateTime(17, 45);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> picked[0].getHour() == 17);
		assertEquals(45, picked[0].getMinute());
	}

	@Test
	public void colourPickerShowsEachColourAndReturnsThePick() {
		AppCompatActivity host = host();
		String[] picked = new String[1];
		DialogColorPicker picker = DialogColorPicker.newInstance(DialogColorPicker.palletEvent)
				.setOnChangeColorListener((hex, color) -> picked[0] = hex);
		picker.show(host.getSupportFragmentManager(), "");
		waitFor(() -> picker.getView() != null);
		GridView grid = picker.getView().findViewById(R.id.gridView);
		for (int i = 0; i < DialogColorPicker.palletEvent.length; i++) {
			ImageView cell = (ImageView) grid.getAdapter().getView(i, null, grid);
			int shown = ((IconicsDrawable) cell.getDrawable()).getColorList().getDefaultColor();
			assertEquals(0xFF000000 | Integer.parseInt(DialogColorPicker.palletEvent[i].substring(1), 16), shown);
		}
		grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 0);
		assertEquals("#51B749", picked[0]);
		waitFor(() -> !picker.isAdded());
	}

	/** The recipients field of the e-mail compose screen. */
	@Test
	public void recipientChipsTakeTypedAddressesAndServerSuggestions() {
		signIn("master");
		EmailActivity host = Robolectric.buildActivity(EmailActivity.class).setup().get();
		ChipsAutoComplateView chips = host.findViewById(R.id.chipsViewEmailTo);
		AutoCompleteTextView field = find(chips, AutoCompleteTextView.class);
		// each search the field starts empties the suggestions at once as it starts (the host filters in place);
		// the server's answer to the newest search sets them when the looper runs
		AtomicInteger changes = new AtomicInteger();
		field.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes.incrementAndGet();
			}
		});

		field.setText("someone@example.com,");
		assertEquals("someone@example.com", chips.getSelectedItems().get(0).name_customer);
		field.setText("not an address,");
		assertEquals(host.getString(R.string.abc_error_enter_email), ShadowToast.getTextOfLatestToast());
		assertEquals(1, chips.getSelectedItems().size());

		// the texts above started searches too; only the answer of the last of them changes the suggestions
		int started = changes.get();
		waitFor(() -> changes.get() == started + 1);
		field.requestFocus();
		field.setText("رضا");
		waitFor(() -> field.getAdapter().getCount() > 0);
		assertTrue(field.getAdapter().getItem(0).toString().contains("رضا"));
		// the list has not opened by itself under the test: open it as the field would
		field.showDropDown();
		// a tap on the first suggestion row, once laid out
		ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		suggestions.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		suggestions.layout(0, 0, 1000, suggestions.getMeasuredHeight());
		suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
		assertEquals(2, chips.getSelectedItems().size());
		assertEquals("reza.mohammadi@sepahan.example", chips.getSelectedItems().get(1).content);

		// the close button of the newest chip (shown first) removes it
		chips.getChildAt(0).findViewById(R.id.btnDelete).performClick();
		assertEquals(1, chips.getSelectedItems().size());
	}
}
