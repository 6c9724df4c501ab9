/*
 * Converts between date/time strings, the device clock and DateTimeObj, a small holder of year,
 * month, day, hour and minute. Language "fa" selects the Persian calendar with year-first order;
 * any other language selects the Gregorian calendar with month-first order. Parsers split "/" or
 * ":" strings, the Try variants fall back to the current moment on any exception, and
 * convertGregorianToLocal shifts a parsed Gregorian string by the user's stored offset before
 * converting it. TimeZoneObj pairs a display title with a dot-separated offset value. The picker
 * methods seed a dialog from a DateTimeObj, write the choice back into that same object and hand
 * it to the listener.
 */
package com.garralin.crm.Service;

import android.app.Activity;
import android.content.Context;

import com.garralin.crm.Module.Account.UserCurrent;
import com.bradeto.persiandatetimepicker.date.PersianDatePickerDialog;
import com.bradeto.persiandatetimepicker.time.PersianTimePickerDialog;
import com.bradeto.persiandatetimepicker.time.RadialPickerLayout;
import com.bradeto.persiandatetimepicker.utils.PersianCalendar;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimeUtility {

    /**
     * Callback for the picker methods; it receives the same DateTimeObj that seeded the dialog,
     * already updated with the chosen values.
     */
    public static interface OnDateTimeSetListener {
        void onDateTimeSet(DateTimeObj dateTimeObj);
    }

    /**
     * Mutable holder whose setters return this so calls can be chained; Month is 1-based in both
     * calendars, and Language decides field order when formatting.
     */
    public static class DateTimeObj {

        private Context context;
        private int Year, Month, Day, Hour, Minute;
        private String Language;

        public DateTimeObj(Context context, String language) {
            this.context = context;
            this.Language = language;
        }

        /**
         * Pads single digits to two characters, e.g. 7 -> "07", while 10 and above are returned
         * unchanged.
         */
        private String formatToMilitary(int number) {
            return number <= 9 ? "0" + String.valueOf(number) : String.valueOf(number);
        }

        public int getYear() {
            return Year;
        }

        public DateTimeObj setYear(int year) {
            Year = year;
            return this;
        }

        public int getMonth() {
            return Month;
        }

        public DateTimeObj setMonth(int month) {
            Month = month;
            return this;
        }

        public int getDay() {
            return Day;
        }

        public DateTimeObj setDay(int day) {
            Day = day;
            return this;
        }

        public int getHour() {
            return Hour;
        }

        public DateTimeObj setHour(int hour) {
            Hour = hour;
            return this;
        }

        public int getMinute() {
            return Minute;
        }

        public DateTimeObj setMinute(int minute) {
            Minute = minute;
            return this;
        }

        /**
         * Produces the same order that getDate parses: "fa" gives Y/MM/DD, e.g. month 3 and day 7
         * -> Y/03/07, and any other language, including the "" set by getTime, gives MM/DD/Y;
         * Language must not be null, because equals is called on it.
         */
        public String getShortDate() {
            if (Language.equals("fa")) {
                return Year + "/" + formatToMilitary(Month) + "/" + formatToMilitary(Day);
            }
            return formatToMilitary(Month) + "/" + formatToMilitary(Day) + "/" + Year;
        }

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

    /**
     * Title is the text shown to the user; Value encodes the offset as dot-separated segments, and
     * convertGregorianToLocal reads only the first two of them.
     */
    public static class TimeZoneObj {
        public String Title;
        public String Value;

        public TimeZoneObj() {
        }

        public TimeZoneObj(String value, String title) {
            this.Title = title;
            this.Value = value;
        }

        /**
         * Uses the raw offset, which excludes daylight saving. Example: -12600000 ms -> -12600 s
         * -> hours -3 (integer division truncates toward zero) and -12600 % 3600 / 60 = -30, made
         * 30 by abs.
         */
        private TimeZoneObj(TimeZone timeZone) {
            int totalSeconds = timeZone.getRawOffset() / 1000;

            int hours = totalSeconds / 3600;
            // the sign is carried by the hours; minutes are always shown positive
            int minutes = Math.abs(totalSeconds % 3600 / 60);

            this.Title = getTitle(hours, minutes, timeZone.getID());
            this.Value = getValue(hours, minutes);
        }

        private String getTitle(int hours, int minutes, String timezoneString) {
            // %+d always prints a sign on the hours, and %02d pads the minutes, so +3 and 30 give
            // "(GMT+3:30)" followed by the zone ID; String.format uses the default locale, and its
            // output goes through Utility.arabicToDecimal.
            return Utility.arabicToDecimal(String.format("(GMT%+d:%02d) %s", hours, minutes, timezoneString));
        }

        /**
         * Turns minutes into hundredths of an hour: 30 -> 0.5 -> 50, giving "+3.50.0"; 45 ->
         * "+5.75.0"; 0 -> "+3.0.0". The third segment is always 0 here.
         */
        private String getValue(int hours, float minutes) {

            minutes = minutes / 60f;
            minutes = minutes * 100;

            return Utility.arabicToDecimal(String.format("%+d.%d.0", hours, (int) minutes));
        }
    }

    /**
     * Today's date as MM/dd/yyyy in UTC, which can differ by a day from the device's local date.
     */
    public static String getDateUTC() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return Utility.arabicToDecimal(sdf.format(new Date()));
    }

    public static DateTimeObj getDateTime(Context context) {
        return getDateTime(context, UserCurrent.getInstance().language);
    }

    /**
     * The date fields follow the calendar chosen by language, but hour and minute always come from
     * the Gregorian Calendar; Calendar.MONTH is 0-based, hence the +1.
     */
    public static DateTimeObj getDateTime(Context context, String language) {

        DateTimeObj result = new DateTimeObj(context, language);
        Calendar gregorianCalendar = Calendar.getInstance();

        if (language.equals("fa")) {
            PersianCalendar today = new PersianCalendar();
            result.setYear(today.getPersianYear()).setMonth(today.getPersianMonth() + 1).setDay(today.getPersianDay());
        } else {
            result.setYear(gregorianCalendar.get(Calendar.YEAR)).setMonth(gregorianCalendar.get(Calendar.MONTH) + 1).setDay(gregorianCalendar.get(Calendar.DAY_OF_MONTH));
        }

        return result.setHour(gregorianCalendar.get(Calendar.HOUR_OF_DAY)).setMinute(gregorianCalendar.get(Calendar.MINUTE));
    }

    /**
     * Any exception from getDate, such as a non-numeric part, fewer than three parts or a null
     * string, yields the current date and time instead.
     */
    public static DateTimeObj getDateTry(Context context, String language, String dateTime) {
        try {
            return getDate(context, language, dateTime);
        } catch (Exception ex) {
            return getDateTime(context, language);
        }
    }

    public static DateTimeObj getDateTry(Context context, String dateTime) {
        String userlanguage = UserCurrent.getInstance().language;

        try {
            return getDate(context, userlanguage, dateTime);
        } catch (Exception ex) {
            return getDateTime(context, userlanguage);
        }
    }

    /**
     * An empty string yields the current date and time; otherwise hour and minute stay 0. "fa"
     * expects Y/M/D and any other language M/D/Y, e.g. "03/07/Y" -> month 3, day 7, because
     * Integer.valueOf accepts leading zeros. Parts after the third are ignored.
     */
    public static DateTimeObj getDate(Context context, String language, String date) {

        if (date.equals("")) {
            return getDateTime(context, language);
        }

        DateTimeObj result = new DateTimeObj(context, language);
        String[] agreegateDate = date.split("/");

        if (language.equals("fa")) {
            result.setYear(Integer.valueOf(agreegateDate[0])).setMonth(Integer.valueOf(agreegateDate[1])).setDay(Integer.valueOf(agreegateDate[2]));
        } else {
            result.setMonth(Integer.valueOf(agreegateDate[0])).setDay(Integer.valueOf(agreegateDate[1])).setYear(Integer.valueOf(agreegateDate[2]));
        }

        return result;
    }

    /**
     * On failure the fallback uses the user's language, whereas a successful parse returns an
     * object whose language is "".
     */
    public static DateTimeObj getTimeTry(Context context, String date) {
        try {
            return getTime(context, date);
        } catch (Exception ex) {
            return getDateTime(context);
        }
    }

    /**
     * Only this variant expects a time in the input and applies the user's offset; the date-only
     * variant keeps midnight unshifted, so its day is never moved across a boundary.
     */
    public static DateTimeObj convertGregorianToLocalDateTime(Context context, String gregorianDate, String language) {
        return convertGregorianToLocal(context, gregorianDate, "MM/dd/yyyy HH:mm", true, language);
    }

    public static DateTimeObj convertGregorianToLocalDate(Context context, String gregorianDate, String language) {
        return convertGregorianToLocal(context, gregorianDate, "MM/dd/yyyy", false, language);
    }

    /**
     * Any exception, such as an unparseable string or a malformed localTime, is swallowed; the
     * returned object keeps whatever fields were set before the failure, all 0 if parsing itself
     * failed.
     */
    public static DateTimeObj convertGregorianToLocal(Context context, String gregorianDate, String inputPattern, boolean calculateSummertime, String language) {

        DateTimeObj result = new DateTimeObj(context, language);

        try {
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdft = new SimpleDateFormat(inputPattern, Locale.ENGLISH);

            cal.setTime(sdft.parse(gregorianDate));

            if (calculateSummertime) {

                UserCurrent userCurrent = UserCurrent.getInstance();

                // localTime is expected in the form of a TimeZoneObj Value; only its first two
                // segments are joined, so "3.5.38" and "+3.50.0" both read as 3.5 hours.
                String[] splitted = userCurrent.localTime.split("\\.");
                Double localTimes = Double.parseDouble(splitted[0] + "." + splitted[1]);

                // Hours become minutes so the offset can be split into hours and remaining
                // minutes: 3.5 -> 210 -> +3 h and +30 min; -3.5 -> -210 -> -3 h and -30 min, since
                // Java's remainder keeps the sign.
                int offsetFromUTC = (int) (localTimes * 60);
                // The summer-time flag adds one extra hour on top of the offset.
                int isSummertime = userCurrent.summerTime ? 1 : 0;

                cal.add(Calendar.HOUR, isSummertime);
                cal.add(Calendar.HOUR, offsetFromUTC / 60);
                cal.add(Calendar.MINUTE, offsetFromUTC % 60);
            }

            if (language.equals("fa")) {
                PersianCalendar prCal = new PersianCalendar();
                // prCal is set from the shifted cal; its Persian month is treated as 0-based,
                // hence the +1 below.
                prCal.julianToPersian(cal);
                result.setYear(prCal.getPersianYear()).setMonth(prCal.getPersianMonth() + 1).setDay(prCal.getPersianDay());
            } else {
                result.setYear(cal.get(Calendar.YEAR)).setMonth(cal.get(Calendar.MONTH) + 1).setDay(cal.get(Calendar.DAY_OF_MONTH));
            }

            // Hour and minute are read after the shift, so an offset that crosses midnight has
            // already moved the date fields above.
            result.setHour(cal.get(Calendar.HOUR_OF_DAY)).setMinute(cal.get(Calendar.MINUTE));

        } catch (Exception ex) {
        }

        return result;
    }

    /**
     * Expects "H:M", e.g. "09:05" -> hour 9, minute 5; the date fields stay 0. An empty string
     * returns the current date and time in the user's language.
     */
    public static DateTimeObj getTime(Context context, String date) {

        if (date.equals("")) {
            return getDateTime(context);
        }

        DateTimeObj result = new DateTimeObj(context, "");
        String[] agreegateDate = date.split(":");

        return result.setHour(Integer.valueOf(agreegateDate[0])).setMinute(Integer.valueOf(agreegateDate[1]));
    }


    /**
     * Built from the device's default zone, with the same raw-offset rule as every other
     * TimeZoneObj(TimeZone).
     */
    public static TimeZoneObj getTimeZoneDefault() {
        TimeZone tz = TimeZone.getDefault();
        return new TimeZoneObj(tz);
    }

    /**
     * One entry for each ID that TimeZone reports, in the order returned, so zones sharing an
     * offset produce the same Value.
     */
    public static List<TimeZoneObj> getTimeZoneAll() {

        List<TimeZoneObj> result = new LinkedList<>();

        String[] timeZoneIds = TimeZone.getAvailableIDs();
        for (String timeZoneId : timeZoneIds) {
            TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
            result.add(new TimeZoneObj(timeZone));
        }

        return result;
    }

    /**
     * Fixed list whose values are hours, then the fractional hour in the part after the first dot
     * (5.75 -> 5 h 45 min), then a running index that keeps entries with the same offset distinct.
     */
    public static List<TimeZoneObj> getTimeZoneMini() {
        List<TimeZoneObj> arrayList = new LinkedList<>();

        arrayList.add(new TimeZoneObj("-12.0.1", "(GMT -12:00) Eniwetok"));
        arrayList.add(new TimeZoneObj("-12.0.2", "(GMT -12:00) Kwajalein"));
        arrayList.add(new TimeZoneObj("-11.0.2", "(GMT -11:00) Midway Island"));
        arrayList.add(new TimeZoneObj("-11.0.4", "(GMT -11:00) Samoa"));
        arrayList.add(new TimeZoneObj("-10.0.5", "(GMT -10:00) Hawaii"));
        arrayList.add(new TimeZoneObj("-9.0.6", "(GMT -09:00) Alaska"));
        arrayList.add(new TimeZoneObj("-8.0.7", "(GMT -08:00) Pacific Time"));
        arrayList.add(new TimeZoneObj("-7.0.8", "(GMT -07:00) Mountain Time"));
        arrayList.add(new TimeZoneObj("-6.0.9", "(GMT -06:00) Central Time"));
        arrayList.add(new TimeZoneObj("-6.0.10", "(GMT -06:00) Mexico City"));
        arrayList.add(new TimeZoneObj("-5.0.11", "(GMT -05:00) Eastern Time"));
        arrayList.add(new TimeZoneObj("-5.0.12", "(GMT -05:00) Bogota"));
        arrayList.add(new TimeZoneObj("-5.0.13", "(GMT -05:00) Lima"));
        arrayList.add(new TimeZoneObj("-4.0.14", "(GMT -04:00) Atlantic Time"));
        arrayList.add(new TimeZoneObj("-4.0.15", "(GMT -04:00) Caracas"));
        arrayList.add(new TimeZoneObj("-4.0.16", "(GMT -04:00) La Paz"));
        arrayList.add(new TimeZoneObj("-3.5.17", "(GMT -03:30) Newfoundland"));
        arrayList.add(new TimeZoneObj("-3.0.18", "(GMT -03:00) Brazil"));
        arrayList.add(new TimeZoneObj("-3.0.19", "(GMT -03:00) Buenos Aires"));
        arrayList.add(new TimeZoneObj("-3.0.20", "(GMT -03:00) Georgetown"));
        arrayList.add(new TimeZoneObj("-2.0.21", "(GMT -02:00) Mid-Atlantic"));
        arrayList.add(new TimeZoneObj("-1.0.22", "(GMT -01:00) Azores"));
        arrayList.add(new TimeZoneObj("-1.0.23", "(GMT -01:00) Cape Verde Islands"));
        arrayList.add(new TimeZoneObj("0.0.24", "(GMT) Western Europe Time"));
        arrayList.add(new TimeZoneObj("0.0.25", "(GMT) London"));
        arrayList.add(new TimeZoneObj("0.0.26", "(GMT) Lisbon"));
        arrayList.add(new TimeZoneObj("0.0.27", "(GMT) Casablanca"));
        arrayList.add(new TimeZoneObj("1.0.28", "(GMT +01:00) Brussels"));
        arrayList.add(new TimeZoneObj("1.0.29", "(GMT +01:00) Copenhagen"));
        arrayList.add(new TimeZoneObj("1.0.30", "(GMT +01:00) Madrid"));
        arrayList.add(new TimeZoneObj("1.0.31", "(GMT +01:00) Paris "));
        arrayList.add(new TimeZoneObj("2.0.32", "(GMT +02:00) Kaliningrad"));
        arrayList.add(new TimeZoneObj("2.0.33", "(GMT +02:00) South Africa"));
        arrayList.add(new TimeZoneObj("3.0.34", "(GMT +03:00) Baghdad "));
        arrayList.add(new TimeZoneObj("3.0.35", "(GMT +03:00) Riyadh"));
        arrayList.add(new TimeZoneObj("3.0.36", "(GMT +03:00) Moscow"));
        arrayList.add(new TimeZoneObj("3.0.37", "(GMT +03:00) St. Petersburg"));
        arrayList.add(new TimeZoneObj("3.5.38", "(GMT +03:30) Tehran"));
        arrayList.add(new TimeZoneObj("4.0.39", "(GMT +04:00) Abu Dhabi"));
        arrayList.add(new TimeZoneObj("4.0.40", "(GMT +04:00) Muscat"));
        arrayList.add(new TimeZoneObj("4.0.41", "(GMT +04:00) Baku"));
        arrayList.add(new TimeZoneObj("4.0.42", "(GMT +04:00) Tbilisi"));
        arrayList.add(new TimeZoneObj("4.5.43", "(GMT +04:30) Kabul"));
        arrayList.add(new TimeZoneObj("5.0.44", "(GMT +05:00) Ekaterinburg"));
        arrayList.add(new TimeZoneObj("5.0.45", "(GMT +05:00) Islamabad "));
        arrayList.add(new TimeZoneObj("5.0.46", "(GMT +05:00) Karachi "));
        arrayList.add(new TimeZoneObj("5.0.47", "(GMT +05:00) Tashkent"));
        arrayList.add(new TimeZoneObj("5.5.48", "(GMT +05:30) Bombay"));
        arrayList.add(new TimeZoneObj("5.5.49", "(GMT +05:30) Calcutta"));
        arrayList.add(new TimeZoneObj("5.5.50", "(GMT +05:30) Madras"));
        arrayList.add(new TimeZoneObj("5.5.51", "(GMT +05:30) New Delhi"));
        arrayList.add(new TimeZoneObj("5.75.52", "(GMT +05:45) Kathmandu"));
        arrayList.add(new TimeZoneObj("6.0.53", "(GMT +06:00) Almaty"));
        arrayList.add(new TimeZoneObj("6.0.54", "(GMT +06:00) Dhaka"));
        arrayList.add(new TimeZoneObj("6.0.55", "(GMT +06:00) Colombo"));
        arrayList.add(new TimeZoneObj("7.0.56", "(GMT +07:00) Bangkok"));

        arrayList.add(new TimeZoneObj("7.0.57", "(GMT +07:00) Hanoi"));
        arrayList.add(new TimeZoneObj("7.0.58", "(GMT +07:00) Jakarta"));
        arrayList.add(new TimeZoneObj("8.0.59", "(GMT +08:00) Beijing"));
        arrayList.add(new TimeZoneObj("8.0.60", "(GMT +08:00) Perth"));
        arrayList.add(new TimeZoneObj("8.0.61", "(GMT +08:00) Singapore"));
        arrayList.add(new TimeZoneObj("8.0.62", "(GMT +08:00) Hong Kong"));
        arrayList.add(new TimeZoneObj("9.0.63", "(GMT +09:00) Tokyo"));
        arrayList.add(new TimeZoneObj("9.0.64", "(GMT +09:00) Seoul"));
        arrayList.add(new TimeZoneObj("9.0.65", "(GMT +09:00) Osaka"));
        arrayList.add(new TimeZoneObj("9.0.66", "(GMT +09:00) Sapporo"));
        arrayList.add(new TimeZoneObj("9.5.67", "(GMT +09:30) Adelaide"));
        arrayList.add(new TimeZoneObj("9.5.68", "(GMT +09:30) Darwin"));
        arrayList.add(new TimeZoneObj("10.0.69", "(GMT +10:00) Eastern Australia"));
        arrayList.add(new TimeZoneObj("10.0.70", "(GMT +10:00) Guam"));
        arrayList.add(new TimeZoneObj("10.0.71", "(GMT +10:00) Vladivostok"));
        arrayList.add(new TimeZoneObj("11.0.72", "(GMT +11:00) Magadan"));
        arrayList.add(new TimeZoneObj("11.0.73", "(GMT +11:00) Solomon Islands"));
        arrayList.add(new TimeZoneObj("11.0.74", "(GMT +11:00) New Caledonia"));
        arrayList.add(new TimeZoneObj("12.0.75", "(GMT +12:00) Auckland"));
        arrayList.add(new TimeZoneObj("12.0.76", "(GMT +12:00) Wellington"));
        arrayList.add(new TimeZoneObj("12.0.77", "(GMT +12:00) Fiji"));
        arrayList.add(new TimeZoneObj("12.0.78", "(GMT +12:00) Kamchatka"));

        return arrayList;
    }

    /**
     * Reports whether the device's default zone is observing daylight saving at this moment.
     */
    public static boolean getInDaylightTime() {

        TimeZone tz = TimeZone.getDefault();
        Date curr = new Date();

        return tz.inDaylightTime(curr);
    }


    public static void showDatePicker(Activity activity, String date, final OnDateTimeSetListener Listener) {

        DateTimeObj dateTimeObj = new DateTimeObj(activity, UserCurrent.getInstance().language);
        String aggregate[] = date.split("/");

        if (dateTimeObj.getLanguage().equals("fa")) {
            dateTimeObj.setYear(Integer.valueOf(aggregate[0])).setMonth(Integer.valueOf(aggregate[1])).setDay(Integer.valueOf(aggregate[2]));
        }
    }

    /**
     * Both pickers take a 0-based month, so the stored month is lowered by one going in and raised
     * by one in the callback. The object passed in is mutated before the listener runs.
     */
    public static void showDatePicker(Activity activity, final DateTimeObj dateTimeObj, final OnDateTimeSetListener Listener) {

        if (dateTimeObj.getLanguage().equals("fa")) {
            PersianDatePickerDialog.newInstance(new PersianDatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(PersianDatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                    dateTimeObj.setYear(year).setMonth(monthOfYear + 1).setDay(dayOfMonth);
                    Listener.onDateTimeSet(dateTimeObj);
                }
            }, dateTimeObj.getYear(), dateTimeObj.getMonth() - 1, dateTimeObj.getDay()).show(activity.getFragmentManager(), "PersianDatePickerDialog");
        } else {
            DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                    dateTimeObj.setYear(year).setMonth(monthOfYear + 1).setDay(dayOfMonth);
                    Listener.onDateTimeSet(dateTimeObj);
                }
            }, dateTimeObj.getYear(), dateTimeObj.getMonth() - 1, dateTimeObj.getDay()).show(activity.getFragmentManager(), "DatePickerDialog");
        }
    }

    /**
     * The same DateTimeObj is updated with the new hour and minute and then passed to the
     * listener; its date fields are left untouched.
     */
    public static void showTimePicker(Activity activity, final DateTimeObj dateTimeObj, final OnDateTimeSetListener Listener) {

        if (dateTimeObj.getLanguage().equals("fa")) {

            PersianTimePickerDialog.newInstance(new PersianTimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(RadialPickerLayout view, int newHour, int newMinute) {
                    dateTimeObj.setHour(newHour).setMinute(newMinute);
                    Listener.onDateTimeSet(dateTimeObj);
                }
            }, dateTimeObj.getHour(), dateTimeObj.getMinute(), true).show(activity.getFragmentManager(), "PersianTimePickerDialog");
        } else {

            // The trailing true is the library's 24-hour-mode flag, matching the HH:mm form that
            // getShortTime produces.
            TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(com.wdullaer.materialdatetimepicker.time.RadialPickerLayout view, int newHour, int newMinute) {
                    dateTimeObj.setHour(newHour).setMinute(newMinute);
                    Listener.onDateTimeSet(dateTimeObj);
                }
            }, dateTimeObj.getHour(), dateTimeObj.getMinute(), true).show(activity.getFragmentManager(), "TimePickerDialog");
        }
    }
}
