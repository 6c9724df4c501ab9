/*
 * Stand-in for the persiandatepicker library (stubs/, see README): the date picked in the dialog, as Persian (Jalali) year,
 * month (1-12) and day.
 */
package ir.hamsaa.persiandatepicker.api;

public class PersianPickerDate {

    private final int mYear;
    private final int mMonth;
    private final int mDay;

    public PersianPickerDate(int year, int month, int day) {
        mYear = year;
        mMonth = month;
        mDay = day;
    }

    public int getPersianYear() {
        return mYear;
    }

    public int getPersianMonth() {
        return mMonth;
    }

    public int getPersianDay() {
        return mDay;
    }
}
