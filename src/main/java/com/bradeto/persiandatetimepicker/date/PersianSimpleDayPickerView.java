/*
 * Day picker that differs from PersianDayPickerView only in the month adapter it builds:
 * createMonthAdapter returns a PersianSimpleMonthAdapter, so each month page is drawn as a
 * PersianSimpleMonthView.
 */
package com.bradeto.persiandatetimepicker.date;

import android.content.Context;
import android.util.AttributeSet;

public class PersianSimpleDayPickerView extends PersianDayPickerView {


    public PersianSimpleDayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public PersianSimpleDayPickerView(Context context, PersianDatePickerController controller) {
        super(context, controller);
    }


    @Override
    public PersianMonthAdapter createMonthAdapter(Context context, PersianDatePickerController controller) {
        return new PersianSimpleMonthAdapter(context, controller);
    }
}
