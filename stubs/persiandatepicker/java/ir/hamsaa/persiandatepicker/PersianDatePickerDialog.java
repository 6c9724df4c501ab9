/*
 * Stand-in for the persiandatepicker library (stubs/, see README): a dialog picking a Persian (Jalali) year, month and day with
 * three NumberPickers, within the given limits. The upper limits -1 (year), -2 (month) and -3 (day) stand
 * for today's Persian year, month and day. The month and day limits apply at the last allowed year (and month). The title shows the date being
 * picked (title type 2 with the month's name, other types as year/month/day); the optional
 * "today" button moves the pickers to today. Shown at the bottom of the screen when asked to.
 */
package ir.hamsaa.persiandatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import ir.hamsaa.persiandatepicker.api.PersianPickerDate;
import ir.hamsaa.persiandatepicker.api.PersianPickerListener;

public class PersianDatePickerDialog {

    /** The upper limits that stand for today's year, month and day. */
    private static final int THIS_YEAR = -1, THIS_MONTH = -2, THIS_DAY = -3;

    private static final String[] MONTH_NAMES = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور",
            "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    private final Context mContext;
    private String mPositiveText = "OK";
    private String mNegativeText = "Cancel";
    private String mTodayText = "Today";
    private boolean mTodayButtonVisible;
    private int mMinYear;
    private int mMaxYear;
    private int mMaxMonth = 12;
    private int mMaxDay = 31;
    private int[] mInitDate;
    private Integer mActionTextColor;
    private Typeface mTypeface;
    private int mTitleType;
    private boolean mShowInBottomSheet;
    private PersianPickerListener mListener;

    public PersianDatePickerDialog(Context context) {
        mContext = context;
        int[] today = JalaliCalendar.today();
        mMinYear = today[0] - 100;
        mMaxYear = today[0] + 100;
    }

    public PersianDatePickerDialog setPositiveButtonString(String text) {
        mPositiveText = text;
        return this;
    }

    public PersianDatePickerDialog setNegativeButton(String text) {
        mNegativeText = text;
        return this;
    }

    public PersianDatePickerDialog setTodayButton(String text) {
        mTodayText = text;
        return this;
    }

    public PersianDatePickerDialog setTodayButtonVisible(boolean visible) {
        mTodayButtonVisible = visible;
        return this;
    }

    public PersianDatePickerDialog setMinYear(int year) {
        mMinYear = year;
        return this;
    }

    public PersianDatePickerDialog setMaxYear(int year) {
        mMaxYear = year;
        return this;
    }

    public PersianDatePickerDialog setMaxMonth(int month) {
        mMaxMonth = month;
        return this;
    }

    public PersianDatePickerDialog setMaxDay(int day) {
        mMaxDay = day;
        return this;
    }

    public PersianDatePickerDialog setInitDate(int year, int month, int day) {
        mInitDate = new int[]{year, month, day};
        return this;
    }

    public PersianDatePickerDialog setActionTextColor(int color) {
        mActionTextColor = color;
        return this;
    }

    public PersianDatePickerDialog setTypeFace(Typeface typeface) {
        mTypeface = typeface;
        return this;
    }

    public PersianDatePickerDialog setTitleType(int titleType) {
        mTitleType = titleType;
        return this;
    }

    public PersianDatePickerDialog setShowInBottomSheet(boolean showInBottomSheet) {
        mShowInBottomSheet = showInBottomSheet;
        return this;
    }

    public PersianDatePickerDialog setListener(PersianPickerListener listener) {
        mListener = listener;
        return this;
    }

    public void show() {
        int[] today = JalaliCalendar.today();
        final int maxYear = mMaxYear == THIS_YEAR ? today[0] : mMaxYear;
        final int maxMonth = mMaxMonth == THIS_MONTH ? today[1] : Math.min(12, mMaxMonth);
        final int maxDay = mMaxDay == THIS_DAY ? today[2] : mMaxDay;
        final int minYear = Math.min(mMinYear, maxYear);

        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, 0);

        final TextView title = new TextView(mContext);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        if (mTypeface != null) title.setTypeface(mTypeface);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout pickers = new LinearLayout(mContext);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        pickers.setGravity(Gravity.CENTER);
        final NumberPicker yearPicker = new NumberPicker(mContext);
        final NumberPicker monthPicker = new NumberPicker(mContext);
        final NumberPicker dayPicker = new NumberPicker(mContext);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        pickers.addView(yearPicker, lp);
        pickers.addView(monthPicker, new LinearLayout.LayoutParams(lp));
        pickers.addView(dayPicker, new LinearLayout.LayoutParams(lp));
        root.addView(pickers, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        yearPicker.setMinValue(minYear);
        yearPicker.setMaxValue(maxYear);
        yearPicker.setWrapSelectorWheel(false);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setDisplayedValues(MONTH_NAMES);
        dayPicker.setMinValue(1);

        final Runnable update = new Runnable() {
            @Override
            public void run() {
                int year = yearPicker.getValue();
                int monthLimit = year == maxYear ? maxMonth : 12;
                monthPicker.setMaxValue(monthLimit);
                int month = monthPicker.getValue();
                int dayLimit = JalaliCalendar.daysInMonth(year, month);
                if (year == maxYear && month == maxMonth) dayLimit = Math.min(dayLimit, maxDay);
                dayPicker.setMaxValue(Math.max(1, dayLimit));
                int day = dayPicker.getValue();
                if (mTitleType == 2) {
                    title.setText(day + " " + MONTH_NAMES[month - 1] + " " + year);
                } else {
                    title.setText(year + "/" + month + "/" + day);
                }
            }
        };
        NumberPicker.OnValueChangeListener onChange = (picker, oldValue, newValue) -> update.run();
        yearPicker.setOnValueChangedListener(onChange);
        monthPicker.setOnValueChangedListener(onChange);
        dayPicker.setOnValueChangedListener(onChange);

        final Runnable setToday = () -> setDate(yearPicker, monthPicker, dayPicker, today, update);
        setDate(yearPicker, monthPicker, dayPicker, mInitDate != null ? mInitDate : today, update);

        final boolean[] selected = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setView(root)
                .setPositiveButton(mPositiveText, (dialog, which) -> {
                    selected[0] = true;
                    if (mListener != null) {
                        mListener.onDateSelected(new PersianPickerDate(yearPicker.getValue(), monthPicker.getValue(), dayPicker.getValue()));
                    }
                })
                .setNegativeButton(mNegativeText, null);
        if (mTodayButtonVisible) {
            builder.setNeutralButton(mTodayText, null);
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(d -> {
            if (!selected[0] && mListener != null) mListener.onDismissed();
        });
        // The bottom-sheet option here only moves an ordinary AlertDialog to the bottom of the
        // screen and makes it full width; the library shows a real bottom sheet dialog in that
        // case.
        if (mShowInBottomSheet && dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
        }
        dialog.show();
        if (mShowInBottomSheet && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button == null) continue;
            if (mActionTextColor != null) button.setTextColor(mActionTextColor);
            if (mTypeface != null) button.setTypeface(mTypeface);
        }
        Button todayButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (mTodayButtonVisible && todayButton != null) {
            // Moves the pickers to today and leaves the dialog open.
            todayButton.setOnClickListener(v -> setToday.run());
        }
    }

    /**
     * Moves the pickers to the date, kept within the limits.
     */
    private static void setDate(NumberPicker yearPicker, NumberPicker monthPicker, NumberPicker dayPicker, int[] date, Runnable update) {
        setClamped(yearPicker, date[0]);
        update.run();
        setClamped(monthPicker, date[1]);
        update.run();
        setClamped(dayPicker, date[2]);
        update.run();
    }

    private static void setClamped(NumberPicker picker, int value) {
        picker.setValue(Math.max(picker.getMinValue(), Math.min(picker.getMaxValue(), value)));
    }
}
