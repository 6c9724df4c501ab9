/*
 * Builds and parses calendar dates and times for the current user's language, converting the
 * Gregorian system calendar to the Persian calendar when the language is "fa". Values travel in
 * DateTimeObj, whose getShortDate and getShortTime produce the same "/" and ":" strings that
 * getDate, getTime and showDatePicker parse back. convertGregorianToLocal shifts server-side
 * Gregorian timestamps by the offset stored in UserCurrent.localTime, a string in the
 * TimeZoneObj.Value form built by getTimeZoneMini. The picker methods edit the DateTimeObj they
 * are given in place and pass that same instance to the listener.
 */
package com.zenrobex.crm.Service;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.Color;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrobex.crm.Module.Account.UserCurrent;

import ir.hamsaa.persiandatepicker.PersianDatePickerDialog;
import ir.hamsaa.persiandatepicker.api.PersianPickerDate;
import ir.hamsaa.persiandatepicker.api.PersianPickerListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtility {
    /**
     * Callback for the picker dialogs; it receives the caller's own DateTimeObj after the chosen
     * fields have been written into it.
     */
    public interface OnDateTimeSetListener {
        void onDateTimeSet(DateTimeObj p);
    }

    /**
     * Uses the language stored on UserCurrent, so that singleton must already hold a non-null
     * language.
     */
    public static DateTimeObj getDateTime(Context context) {
        return getDateTime(context, UserCurrent.getInstance().language);
    }

    /**
     * Returns the current moment. For "fa", julianToPersian replaces d with a new object tagged
     * "fa", so the date part is Persian and the hour and minute still come from the Gregorian
     * calendar c, which are the same in both calendars.
     */
    public static DateTimeObj getDateTime(Context context, String language) {
        DateTimeObj d = new DateTimeObj(context, language);
        Calendar c = Calendar.getInstance();
        if (language.equals("fa"))
            d = julianToPersian(context, c);
        else {
            d.setYear(c.get(Calendar.YEAR));
            d.setMonth(c.get(Calendar.MONTH) + 1);//Month is 0 base
            d.setDay(c.get(Calendar.DAY_OF_MONTH));
        }
        d.setHour(c.get(Calendar.HOUR_OF_DAY));
        d.setMinute(c.get(Calendar.MINUTE));
        return d;
    }

    /**
     * Never throws for bad input: a null, malformed or short string raises inside getDate, and any
     * exception falls back to the current date and time in the same language.
     */
    public static DateTimeObj getDateTry(Context context, String language, String value) {
        try {
            return getDate(context, language, value);
        } catch (Exception e) {
            return getDateTime(context, language);
        }
    }

    /**
     * Same fallback as the overload above, with the language taken from UserCurrent.
     */
    public static DateTimeObj getDateTry(Context context, String value) {
        String language = UserCurrent.getInstance().language;
        try {
            return getDate(context, language, value);
        } catch (Exception e) {
            return getDateTime(context, language);
        }
    }

    /**
     * Expects the layout that DateTimeObj.getShortDate produces: "yyyy/MM/dd" for "fa" (for
     * example "1379/01/01") and "MM/dd/yyyy" otherwise (for example "03/20/2000"). An empty string
     * yields the current date and time, while a parsed date leaves hour and minute at 0. A
     * non-numeric part or fewer than three parts throws.
     */
    public static DateTimeObj getDate(Context context, String language, String date) {
        if (date.isEmpty())
            return getDateTime(context, language);
        DateTimeObj d = new DateTimeObj(context, language);
        String[] arr = date.split("/");
        if (language.equals("fa"))
            d.setYear(Integer.parseInt(arr[0])).setMonth(Integer.parseInt(arr[1])).setDay(Integer.parseInt(arr[2]));
        else
            d.setMonth(Integer.parseInt(arr[0])).setDay(Integer.parseInt(arr[1])).setYear(Integer.parseInt(arr[2]));
        return d;
    }

    /**
     * Any failure in getTime, including a missing ":" part, falls back to the current date and
     * time in the user's language.
     */
    public static DateTimeObj getTimeTry(Context context, String time) {
        try {
            return getTime(context, time);
        } catch (Exception e) {
            return getDateTime(context);
        }
    }

    /**
     * The input must match "MM/dd/yyyy HH:mm" exactly; the user's time-zone offset is applied.
     */
    public static DateTimeObj convertGregorianToLocalDateTime(Context context, String date, String language) {
        return convertGregorianToLocal(context, date, "MM/dd/yyyy HH:mm", true, language);
    }

    /**
     * The input carries no time, so parsing gives midnight, and the offset is added to that
     * midnight. A negative offset therefore moves the result to the previous day.
     */
    public static DateTimeObj convertGregorianToLocalDate(Context context, String date, String language) {
        return convertGregorianToLocal(context, date, "MM/dd/yyyy", true, language);
    }

    /**
     * Parses a Gregorian string, optionally shifts it to the user's zone, then splits it into
     * local calendar fields. If parsing or the offset string fails, the catch block ends early and
     * the returned object keeps only whatever fields were set before the failure; a failed parse
     * leaves all of them at 0.
     */
    public static DateTimeObj convertGregorianToLocal(Context context, String date, String pattern, boolean applyTimeZone, String language) {
        DateTimeObj d = new DateTimeObj(context, language);
        try {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            c.setTime(format.parse(date));
            if (applyTimeZone) {
                UserCurrent u = UserCurrent.getInstance();
                // localTime holds a Value such as "4.5.43"; only the first two dot-separated parts
                // form the hour offset, so "4.5" gives 4.5 hours and the third part is ignored.
                String[] arrTimeZone = u.localTime.split("\\.");
                double timeZoneHour = Double.parseDouble(arrTimeZone[0] + "." + arrTimeZone[1]);
                // Converting to whole minutes handles fractional zones: 4.5 gives 270, and 5.75
                // gives 345, which the next lines add as 5 hours and 45 minutes. For "-3.5" it
                // gives -210, and Java's truncating division and remainder give -3 hours and -30
                // minutes.
                int timeZoneMinute = (int) (timeZoneHour * 60);
                // Daylight saving is a flag on the user, not taken from the zone rules, and it
                // adds one hour.
                c.add(Calendar.HOUR, u.summerTime ? 1 : 0);
                c.add(Calendar.HOUR, timeZoneMinute / 60);
                c.add(Calendar.MINUTE, timeZoneMinute % 60);
            }
            if (language.equals("fa"))
                d = julianToPersian(context, c);
            else {
                d.setYear(c.get(Calendar.YEAR));
                d.setMonth(c.get(Calendar.MONTH) + 1);//Month is 0 base
                d.setDay(c.get(Calendar.DAY_OF_MONTH));
            }
            d.setHour(c.get(Calendar.HOUR_OF_DAY));
            d.setMinute(c.get(Calendar.MINUTE));
        } catch (Exception e) {

        }
        return d;
    }

    /**
     * Parses "HH:mm". The object gets an empty language, so its getShortDate would use the
     * month-first layout. An empty value returns the current date and time instead.
     */
    public static DateTimeObj getTime(Context context, String value) {
        if (value.isEmpty())
            return getDateTime(context);
        DateTimeObj d = new DateTimeObj(context, "");
        String[] arr = value.split(":");
        return d.setHour(Integer.parseInt(arr[0])).setMinute(Integer.parseInt(arr[1]));
    }

    /**
     * Builds its title and value from the device zone's raw offset, so daylight saving is not
     * included.
     */
    public static TimeZoneObj getTimeZoneDefault() {
        TimeZone tz = TimeZone.getDefault();
        return new TimeZoneObj(tz);
    }

    /**
     * Makes one entry per zone ID the runtime knows, and several IDs can share the same offset and
     * value.
     */
    public static java.util.List<TimeZoneObj> getTimeZoneAll() {
        java.util.List<TimeZoneObj> ret = new LinkedList<TimeZoneObj>();
        String[] ids = TimeZone.getAvailableIDs();
        for (String id : ids) {
            TimeZone tz = TimeZone.getTimeZone(id);
            ret.add(new TimeZoneObj(tz));
        }
        return ret;
    }

    /**
     * Fixed list whose Value strings are "hours.fraction.index". The fraction is hundredths of an
     * hour, so ".5" means 30 minutes and ".75" means 45 minutes. The last part is a running number
     * that keeps entries with the same offset distinct.
     */
    public static java.util.List<TimeZoneObj> getTimeZoneMini() {
        java.util.List<TimeZoneObj> ret = new LinkedList<TimeZoneObj>();
        ret.add(new TimeZoneObj("-12.0.1", "(GMT -12:00) Eniwetok"));
        ret.add(new TimeZoneObj("-12.0.2", "(GMT -12:00) Kwajalein"));
        ret.add(new TimeZoneObj("-11.0.2", "(GMT -11:00) Midway Island"));
        ret.add(new TimeZoneObj("-11.0.4", "(GMT -11:00) Samoa"));
        ret.add(new TimeZoneObj("-10.0.5", "(GMT -10:00) Hawaii"));
        ret.add(new TimeZoneObj("-9.0.6", "(GMT -09:00) Alaska"));
        ret.add(new TimeZoneObj("-8.0.7", "(GMT -08:00) Pacific Time"));
        ret.add(new TimeZoneObj("-7.0.8", "(GMT -07:00) Mountain Time"));
        ret.add(new TimeZoneObj("-6.0.9", "(GMT -06:00) Central Time"));
        ret.add(new TimeZoneObj("-6.0.10", "(GMT -06:00) Mexico City"));
        ret.add(new TimeZoneObj("-5.0.11", "(GMT -05:00) Eastern Time"));
        ret.add(new TimeZoneObj("-5.0.12", "(GMT -05:00) Bogota"));
        ret.add(new TimeZoneObj("-5.0.13", "(GMT -05:00) Lima"));
        ret.add(new TimeZoneObj("-4.0.14", "(GMT -04:00) Atlantic Time"));
        ret.add(new TimeZoneObj("-4.0.15", "(GMT -04:00) Caracas"));
        ret.add(new TimeZoneObj("-4.0.16", "(GMT -04:00) La Paz"));
        ret.add(new TimeZoneObj("-3.5.17", "(GMT -03:30) Newfoundland"));
        ret.add(new TimeZoneObj("-3.0.18", "(GMT -03:00) Brazil"));
        ret.add(new TimeZoneObj("-3.0.19", "(GMT -03:00) Buenos Aires"));
        ret.add(new TimeZoneObj("-3.0.20", "(GMT -03:00) Georgetown"));
        ret.add(new TimeZoneObj("-2.0.21", "(GMT -02:00) Mid-Atlantic"));
        ret.add(new TimeZoneObj("-1.0.22", "(GMT -01:00) Azores"));
        ret.add(new TimeZoneObj("-1.0.23", "(GMT -01:00) Cape Verde Islands"));
        ret.add(new TimeZoneObj("0.0.24", "(GMT) Western Europe Time"));
        ret.add(new TimeZoneObj("0.0.25", "(GMT) London"));
        ret.add(new TimeZoneObj("0.0.26", "(GMT) Lisbon"));
        ret.add(new TimeZoneObj("0.0.27", "(GMT) Casablanca"));
        ret.add(new TimeZoneObj("1.0.28", "(GMT +01:00) Brussels"));
        ret.add(new TimeZoneObj("1.0.29", "(GMT +01:00) Copenhagen"));
        ret.add(new TimeZoneObj("1.0.30", "(GMT +01:00) Madrid"));
        ret.add(new TimeZoneObj("1.0.31", "(GMT +01:00) Paris "));
        ret.add(new TimeZoneObj("2.0.32", "(GMT +02:00) Kaliningrad"));
        ret.add(new TimeZoneObj("2.0.33", "(GMT +02:00) South Africa"));
        ret.add(new TimeZoneObj("3.0.34", "(GMT +03:00) Baghdad "));
        ret.add(new TimeZoneObj("3.0.35", "(GMT +03:00) Riyadh"));
        ret.add(new TimeZoneObj("3.0.36", "(GMT +03:00) Moscow"));
        ret.add(new TimeZoneObj("3.0.37", "(GMT +03:00) St. Petersburg"));
        ret.add(new TimeZoneObj("3.5.38", "(GMT +03:30) Tehran"));
        ret.add(new TimeZoneObj("4.0.39", "(GMT +04:00) Abu Dhabi"));
        ret.add(new TimeZoneObj("4.0.40", "(GMT +04:00) Muscat"));
        ret.add(new TimeZoneObj("4.0.41", "(GMT +04:00) Baku"));
        ret.add(new TimeZoneObj("4.0.42", "(GMT +04:00) Tbilisi"));
        ret.add(new TimeZoneObj("4.5.43", "(GMT +04:30) Kabul"));
        ret.add(new TimeZoneObj("5.0.44", "(GMT +05:00) Ekaterinburg"));
        ret.add(new TimeZoneObj("5.0.45", "(GMT +05:00) Islamabad "));
        ret.add(new TimeZoneObj("5.0.46", "(GMT +05:00) Karachi "));
        ret.add(new TimeZoneObj("5.0.47", "(GMT +05:00) Tashkent"));
        ret.add(new TimeZoneObj("5.5.48", "(GMT +05:30) Bombay"));
        ret.add(new TimeZoneObj("5.5.49", "(GMT +05:30) Calcutta"));
        ret.add(new TimeZoneObj("5.5.50", "(GMT +05:30) Madras"));
        ret.add(new TimeZoneObj("5.5.51", "(GMT +05:30) New Delhi"));
        ret.add(new TimeZoneObj("5.75.52", "(GMT +05:45) Kathmandu"));
        ret.add(new TimeZoneObj("6.0.53", "(GMT +06:00) Almaty"));
        ret.add(new TimeZoneObj("6.0.54", "(GMT +06:00) Dhaka"));
        ret.add(new TimeZoneObj("6.0.55", "(GMT +06:00) Colombo"));
        ret.add(new TimeZoneObj("7.0.56", "(GMT +07:00) Bangkok"));
        ret.add(new TimeZoneObj("7.0.57", "(GMT +07:00) Hanoi"));
        ret.add(new TimeZoneObj("7.0.58", "(GMT +07:00) Jakarta"));
        ret.add(new TimeZoneObj("8.0.59", "(GMT +08:00) Beijing"));
        ret.add(new TimeZoneObj("8.0.60", "(GMT +08:00) Perth"));
        ret.add(new TimeZoneObj("8.0.61", "(GMT +08:00) Singapore"));
        ret.add(new TimeZoneObj("8.0.62", "(GMT +08:00) Hong Kong"));
        ret.add(new TimeZoneObj("9.0.63", "(GMT +09:00) Tokyo"));
        ret.add(new TimeZoneObj("9.0.64", "(GMT +09:00) Seoul"));
        ret.add(new TimeZoneObj("9.0.65", "(GMT +09:00) Osaka"));
        ret.add(new TimeZoneObj("9.0.66", "(GMT +09:00) Sapporo"));
        ret.add(new TimeZoneObj("9.5.67", "(GMT +09:30) Adelaide"));
        ret.add(new TimeZoneObj("9.5.68", "(GMT +09:30) Darwin"));
        ret.add(new TimeZoneObj("10.0.69", "(GMT +10:00) Eastern Australia"));
        ret.add(new TimeZoneObj("10.0.70", "(GMT +10:00) Guam"));
        ret.add(new TimeZoneObj("10.0.71", "(GMT +10:00) Vladivostok"));
        ret.add(new TimeZoneObj("11.0.72", "(GMT +11:00) Magadan"));
        ret.add(new TimeZoneObj("11.0.73", "(GMT +11:00) Solomon Islands"));
        ret.add(new TimeZoneObj("11.0.74", "(GMT +11:00) New Caledonia"));
        ret.add(new TimeZoneObj("12.0.75", "(GMT +12:00) Auckland"));
        ret.add(new TimeZoneObj("12.0.76", "(GMT +12:00) Wellington"));
        ret.add(new TimeZoneObj("12.0.77", "(GMT +12:00) Fiji"));
        ret.add(new TimeZoneObj("12.0.78", "(GMT +12:00) Kamchatka"));
        return ret;
    }

    /**
     * Asks whether the device's default zone is in daylight saving time at this moment. This is
     * separate from the UserCurrent.summerTime flag used in convertGregorianToLocal.
     */
    public static boolean getInDaylightTime() {
        TimeZone tz = TimeZone.getDefault();
        return tz.inDaylightTime(new Date());
    }

    /**
     * activity must be an AppCompatActivity, because both branches cast it. The value is parsed
     * with the same language-dependent order as getDate, but bad input throws here instead of
     * falling back.
     */
    public static void showDatePicker(Activity activity, String value, final OnDateTimeSetListener listener) {
        if (value.isEmpty()) {
            showDatePicker((AppCompatActivity) activity, getDateTime(activity), listener);
            return;
        }
        DateTimeObj dateTime = new DateTimeObj(activity, UserCurrent.getInstance().language);
        String[] arr = value.split("/");
        if (dateTime.getLanguage().equals("fa"))
            dateTime.setYear(Integer.parseInt(arr[0])).setMonth(Integer.parseInt(arr[1])).setDay(Integer.parseInt(arr[2]));
        else
            dateTime.setMonth(Integer.parseInt(arr[0])).setDay(Integer.parseInt(arr[1])).setYear(Integer.parseInt(arr[2]));
        showDatePicker((AppCompatActivity) activity, dateTime, listener);
    }

    /**
     * The chosen date is written into dateTime itself, so the caller's object changes and is then
     * passed to the listener. Hour and minute are left as they were.
     */
    public static void showDatePicker(AppCompatActivity appCompatActivity, DateTimeObj dateTime, final OnDateTimeSetListener listener) {
        if (dateTime.getLanguage().equals("fa")) {
            FontFace fontFace = new FontFace();
            // The picker works directly in Persian year, month and day, so dateTime's fields are
            // used without conversion. The second setMaxYear call replaces the 1500 set just
            // before it.
            PersianDatePickerDialog picker = new PersianDatePickerDialog(appCompatActivity)
                    .setPositiveButtonString("تایید")
                    .setNegativeButton("انصراف")
                    .setTodayButton("امروز")
                    .setTodayButtonVisible(true)
                    .setMinYear(1300)
                    .setMaxYear(1500)
                    .setMaxYear(-1)
                    .setMaxMonth(-2)
                    .setMaxDay(-3)
                    .setInitDate(dateTime.getYear(), dateTime.getMonth(), dateTime.getDay())
                    .setActionTextColor(Color.GRAY)
                    .setTypeFace(fontFace.getTypeface(FontFace.DEFAULT_FONT))
                    .setTitleType(2)
                    .setShowInBottomSheet(true)
                    .setListener(new PersianPickerListener() {
                        @Override
                        public void onDateSelected(PersianPickerDate persianPickerDate) {
                            dateTime.setYear(persianPickerDate.getPersianYear());
                            dateTime.setMonth(persianPickerDate.getPersianMonth());
                            dateTime.setDay(persianPickerDate.getPersianDay());
                            listener.onDateTimeSet(dateTime);
                        }

                        // Cancelling the dialog does not call the listener.
                        @Override
                        public void onDismissed() {

                        }
                    });
            picker.show();
        } else {
            // Android's DatePickerDialog counts months from 0, so the month is reduced by one
            // going in and increased by one coming back.
            DatePickerDialog mDatePicker = new DatePickerDialog(appCompatActivity, (datePicker, selectedYear, selectedMonth, selectedDay) -> {
                dateTime.setYear(selectedYear);
                dateTime.setMonth(selectedMonth + 1); //Month is 0 base
                dateTime.setDay(selectedDay);
                listener.onDateTimeSet(dateTime);
            }, dateTime.getYear(), dateTime.getMonth() - 1, dateTime.getDay());//Month is 0 in Gregorian
            mDatePicker.show();
        }
    }

    /**
     * Writes only hour and minute into the given object, so the date fields and language stay as
     * they were before the listener is called.
     */
    public static void showTimePicker(AppCompatActivity appCompatActivity, DateTimeObj dateTime, final OnDateTimeSetListener listener) {
        TimePickerDialog mTimePicker;
        mTimePicker = new TimePickerDialog(appCompatActivity, (timePicker, selectedHour, selectedMinute) -> {
            dateTime.setHour(selectedHour);
            dateTime.setMinute(selectedMinute);
            listener.onDateTimeSet(dateTime);
        }, dateTime.getHour(), dateTime.getMinute(), true);//Yes 24 hour time
        mTimePicker.show();
    }

    /**
     * Converts the calendar's Gregorian date and tags the result "fa". Hour and minute are left at
     * 0 for the caller to fill in.
     */
    private static DateTimeObj julianToPersian(Context context, Calendar calendar) {
        int[] persianDate = gregorianToPersian(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        DateTimeObj ret = new DateTimeObj(context, "fa");
        ret.setYear(persianDate[0]);
        ret.setMonth(persianDate[1]);
        ret.setDay(persianDate[2]);
        return ret;
    }

    // Returns {year, month, day} in the Persian calendar; month and day are 1 based
    private static int[] gregorianToPersian(int gregorianYear, int gregorianMonth, int gregorianDay) {
        int[] gregorianDaysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int[] persianDaysInMonth = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};
        int gy = gregorianYear - 1600;
        int gm = gregorianMonth - 1;
        int gd = gregorianDay - 1;
        // Counts days from a fixed Gregorian start point, including leap days for whole years. For
        // 2000-03-20: gy is 400, giving 146000 + 100 - 4 + 1 = 146097 before the month days are
        // added.
        int gDayNo = gy * 365 + (gregorianYear - 1597) / 4 - (gregorianYear - 1501) / 100 + (gregorianYear - 1201) / 400;
        for (int i = 0; i < gm; i++)
            gDayNo += gregorianDaysInMonth[i];
        // gy has the same divisibility by 4, 100 and 400 as the year itself, because 1600 is a
        // multiple of 400. For 2000-03-20, adding January and February gives 146156, and this
        // extra leap day gives 146157.
        if (gm > 1 && (gy % 4 == 0 && gy % 100 != 0 || gy % 400 == 0))
            gDayNo++;//Leap year after February
        // Moves the count to the Persian epoch: 146157 + 19 - 79 = 146097 in the running example.
        int pDayNo = gDayNo + gd - 79;
        // 12053 equals 33 * 365 + 8, the day count of one 33-year block. In the example, 146097 /
        // 12053 gives 12 whole blocks with 1461 days left over.
        int pCycle = pDayNo / 12053;
        pDayNo = pDayNo % 12053;
        // 1461 is the number of days in four years with one leap day. In the example, pYear is 12
        // * 33 + 979 + 4 = 1379, and pDayNo becomes 0.
        int pYear = pCycle * 33 + 979 + pDayNo / 1461 * 4;
        pDayNo = pDayNo % 1461;
        // The first year of each four-year group has 366 days. Past it, one day is dropped and the
        // rest is divided into 365-day years: 366 becomes day 0 of the following year.
        if (pDayNo >= 366) {
            pDayNo--;
            pYear += pDayNo / 365;
            pDayNo %= 365;
        }
        int pMonth = 0;
        // Subtracts whole month lengths until the remaining day fits. In the example, 0 is less
        // than 31, so the result is month 1, day 1, that is 1379/01/01.
        for (; pMonth < 12; pMonth++) {
            int daysInMonth = persianDaysInMonth[pMonth];
            if (pDayNo < daysInMonth)
                break;
            pDayNo -= daysInMonth;
        }
        return new int[]{pYear, pMonth + 1, pDayNo + 1};
    }

    /**
     * Mutable holder of date and time fields; every field starts at 0 until a setter runs. Setters
     * return this so calls can be chained, as the parsers do.
     */
    public static class DateTimeObj {
        /**
         * "fa" selects Persian field meaning and year-first formatting; any other value, including
         * "", means Gregorian and month-first.
         */
        private String Language;

        private int Year;
        private int Month;
        private int Day;
        private int Hour;
        private int Minute;

        private Context context;

        public DateTimeObj(Context context, String language) {
            this.context = context;
            this.Language = language;
        }

        /**
         * Pads values 0 to 9 to two digits, so 7 gives "07" and 12 stays "12".
         */
        private String formatToMilitary(int value) {
            if (value <= 9) return "0" + value;
            else return String.valueOf(value);
        }

        public int getYear() {
            return this.Year;
        }

        public DateTimeObj setYear(int year) {
            this.Year = year;
            return this;
        }

        public int getMonth() {
            return this.Month;
        }

        public DateTimeObj setMonth(int month) {
            this.Month = month;
            return this;
        }

        public int getDay() {
            return this.Day;
        }

        public DateTimeObj setDay(int day) {
            this.Day = day;
            return this;
        }

        public int getHour() {
            return this.Hour;
        }

        public DateTimeObj setHour(int hour) {
            this.Hour = hour;
            return this;
        }

        public int getMinute() {
            return this.Minute;
        }

        public DateTimeObj setMinute(int minute) {
            this.Minute = minute;
            return this;
        }

        /**
         * For "fa" with 1379, 1, 1 this gives "1379/01/01", and otherwise with 2000, 3, 20 it
         * gives "03/20/2000". The year is not padded. These are the layouts getDate expects.
         */
        public String getShortDate() {
            if (Language.equals("fa")) {
                return Year + "/" + formatToMilitary(Month) + "/" + formatToMilitary(Day);
            } else {
                return formatToMilitary(Month) + "/" + formatToMilitary(Day) + "/" + Year;
            }
        }

        /**
         * Gives a 24-hour "HH:mm" string, for example 9:05 as "09:05", which getTime parses back.
         */
        public String getShortTime() {
            return formatToMilitary(Hour) + ":" + formatToMilitary(Minute);
        }

        public String getLanguage() {
            return Language;
        }

        public DateTimeObj setLanguage(String language) {
            Language = language;
            return this;
        }
    }

    public static class TimeZoneObj {
        public String Title;//(GMT +04:30) Kabul
        public String Value;//4.5.43

        /**
         * Leaves both fields null.
         */
        public TimeZoneObj() {
        }


        public TimeZoneObj(String value, String title) {
            this.Title = title;
            this.Value = value;
        }

        /**
         * Only the raw offset is used. For an offset of +3:30 (12600000 ms), hours is 3 and
         * minutes is 1800 seconds, which becomes 30. Hours are truncated toward zero and minutes
         * are made positive, so the sign comes from hours alone.
         */
        private TimeZoneObj(TimeZone tz) {
            int milliseconds = tz.getRawOffset();
            int hours = (milliseconds / 1000) / 3600;
            int minutes = Math.abs((milliseconds / 1000) % 3600);
            minutes = minutes / 60;
            this.Title = getTitle(hours, minutes, tz.getID());
            this.Value = getValue(hours, minutes);
        }

        private String getTitle(int hours, int minutes, String ID) {
            // Gives, for example, "(GMT+3:30) Asia/Tehran", and runs the text through
            // Utility.arabicToDecimal.
            return Utility.arabicToDecimal(String.format("(GMT%+d:%02d) %s", hours, minutes, ID));
        }

        private String getValue(int hours, float minutes) {
            // Turns minutes into hundredths of an hour, so 30 gives "+3.50.0" and 45 gives 75.
            // Parsing the first two parts as a double yields 3.5 and 5.75, matching the
            // getTimeZoneMini values. The index part is always 0.
            return Utility.arabicToDecimal(String.format("%+d.%d.0", hours, (int) (minutes / 60 * 100)));
        }
    }
}
