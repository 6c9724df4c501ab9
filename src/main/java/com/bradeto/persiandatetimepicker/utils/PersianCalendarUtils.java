/*
 * Converts between Persian dates and Julian day numbers, and tests Persian leap years, using the
 * floored floorMod so negative offsets wrap upward. Months are zero-based throughout: month 0 is
 * the first month, and julianToPersian returns its result packed into one long.
 */
package com.bradeto.persiandatetimepicker.utils;

public class PersianCalendarUtils {

    public static long persianToJulian(long year, int month, int day) {
        // The month term counts the days before the month: months 0 to 6 start 31 days apart and
        // later ones 30, so month 6 adds 186 and month 7 adds 216.
        return ((474L + PersianCalendarUtils.floorMod(year - 474D, 2820D) - 1L) * 365L)
                + (long) Math.floor(((474L + PersianCalendarUtils
                .floorMod(year - 474D, 2820D)) * 682L - 110) / 2816D)
                + 1948320L
                + 1029983L
                * (long) (Math.floor((year - 474D) / 2820D))
                + (month < 7 ? month * 31 : month * 30 + 6) + day;
    }

    public static boolean isPersianLeapYear(int year) {
        // True when the floored expression lands below 682; using floorMod keeps the result in
        // range for years before 474.
        return (PersianCalendarUtils.floorMod((PersianCalendarUtils.floorMod(year - 474, 2820) + 474 + 38) * 682, 2816) < 682);
    }

    /**
     * Returns the Persian date packed as (year << 16) | (month << 8) | day.
     */
    public static long julianToPersian(long julianday) {

        // Days since the first day of year 475, month 0, which anchors the year search.
        long depoch = julianday - PersianCalendarUtils.persianToJulian(475L, 0, 1);
        long cyear = PersianCalendarUtils.floorMod(depoch, 1029983D);
        long ycycle;
        if (cyear == 1029982) {
            ycycle = 2820L;
        } else {
            ycycle = (long) Math.floor((cyear * 2816D + 1031337D) / 1028522D);
        }
        long year = 2820L * (long) Math.floor(depoch / 1029983D) + 474L + ycycle;
        // One-based day of the year: the year's first day gives 1.
        long yday = julianday + 1L - PersianCalendarUtils.persianToJulian(year, 0, 1);
        double aux;
        double monthLength;
        // Past day 186 the first six 31-day months are done, so 6 is removed and 30-day months are
        // counted. Example: yday 200 gives aux 194, ceil(194 / 30) = 7, month 6; yday 186 gives
        // ceil(186 / 31) = 6, month 5.
        if (yday > 186) {
            aux = yday - 6;
            monthLength = 30D;
        } else {
            aux = yday;
            monthLength = 31D;
        }
        int month = (int) (Math.ceil(aux / monthLength) - 1);
        // Counting from the day before the month starts makes the month's first day 1.
        int day = (int) (julianday - (PersianCalendarUtils.persianToJulian(year, month, 1) - 1));

        // Day and month each fit in 8 bits; read them back as value & 0xFF, (value >> 8) & 0xFF
        // and value >> 16.
        return (year << 16) | (month << 8) | day;
    }

    // Floored modulo: a - b * floor(a / b)
    public static long floorMod(double a, double b) {
        // Unlike Java's %, the result takes the sign of b, e.g. floorMod(-1, 2820) = 2819.
        return (long) (a - b * Math.floor(a / b));
    }

}
