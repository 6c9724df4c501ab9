/*
 * Stand-in for MPAndroidChart (stubs/, see README): turns a chart value into the text drawn for it. The app overrides
 * getFormattedValue(float) for axis labels; the default prints the number with at most two
 * decimals.
 */
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ValueFormatter {

    private final DecimalFormat mFormat = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));

    public String getFormattedValue(float value) {
        return mFormat.format(value);
    }
}
