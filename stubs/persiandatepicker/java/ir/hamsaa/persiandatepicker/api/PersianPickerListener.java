/*
 * Stand-in for the persiandatepicker library (stubs/, see README): told when the user confirms a date, or closes the dialog
 * without one.
 */
package ir.hamsaa.persiandatepicker.api;

public interface PersianPickerListener {

    void onDateSelected(PersianPickerDate persianPickerDate);

    void onDismissed();
}
