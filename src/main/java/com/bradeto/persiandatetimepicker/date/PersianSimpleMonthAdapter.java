/*
 * Month adapter that builds each month page as a PersianSimpleMonthView, passing null attributes
 * and the controller inherited as mController.
 */
package com.bradeto.persiandatetimepicker.date;

import android.content.Context;

public class PersianSimpleMonthAdapter extends PersianMonthAdapter {


	public PersianSimpleMonthAdapter(Context context, PersianDatePickerController controller) {
		super(context, controller);
	}

	@Override
	public PersianMonthView createMonthView(Context context) {
		return new PersianSimpleMonthView(context, null, mController);
	}
}
