/*
 * Stand-in for the persiandatepicker library (stubs/, see README): Persian (Jalali) calendar arithmetic for the dialog. Days are
 * counted from 979/1/1, which is 1600-03-20 in the Gregorian calendar, with the 33-year cycle
 * (12053 days) made of eight 4-year blocks (1461 days, the first year of each block has 366 days)
 * and one 365-day year, the same arithmetic DateTimeUtility uses for its Persian dates.
 */
package ir.hamsaa.persiandatepicker;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

final class JalaliCalendar {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private JalaliCalendar() {
    }

    /** Days from 979/1/1 to the Persian date (month and day 1-based). */
    static long toDayNumber(int year, int month, int day) {
        long yy = year - 979;
        long cycles = Math.floorDiv(yy, 33);
        int rem = (int) (yy - cycles * 33);
        long days = cycles * 12053 + (rem / 4) * 1461L;
        if (rem % 4 > 0) days += 366 + (rem % 4 - 1) * 365L;
        days += month <= 7 ? (month - 1) * 31 : 186 + (month - 7) * 30;
        return days + day - 1;
    }

    /** {year, month, day} of the Persian date that is the given number of days after 979/1/1. */
    static int[] fromDayNumber(long dayNumber) {
        long cycles = Math.floorDiv(dayNumber, 12053);
        long d = dayNumber - cycles * 12053;
        long year = cycles * 33 + 979 + d / 1461 * 4;
        d %= 1461;
        if (d >= 366) {
            d--;
            year += d / 365;
            d %= 365;
        }
        int month = d < 186 ? (int) (d / 31) + 1 : (int) ((d - 186) / 30) + 7;
        int day = d < 186 ? (int) (d % 31) + 1 : (int) ((d - 186) % 30) + 1;
        return new int[]{(int) year, month, day};
    }

    static boolean isLeapYear(int year) {
        return toDayNumber(year + 1, 1, 1) - toDayNumber(year, 1, 1) == 366;
    }

    static int daysInMonth(int year, int month) {
        if (month <= 6) return 31;
        if (month <= 11) return 30;
        return isLeapYear(year) ? 30 : 29;
    }

    /** Persian {year, month, day} of a Gregorian date (month 1-based). */
    static int[] fromGregorian(int year, int month, int day) {
        return fromDayNumber((utcMillis(year, month, day) - utcMillis(1600, 3, 20)) / DAY_MS);
    }

    /** Today's Persian date on the device clock. */
    static int[] today() {
        Calendar c = Calendar.getInstance();
        return fromGregorian(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static long utcMillis(int year, int month, int day) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }
}
