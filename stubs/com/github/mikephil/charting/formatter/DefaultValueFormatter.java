// Stand-in for MPAndroidChart's DefaultValueFormatter, written for this app.
package com.github.mikephil.charting.formatter;

import java.util.Locale;

/** Formats a value with a fixed number of decimals. */
public class DefaultValueFormatter {
    private final int decimals;

    public DefaultValueFormatter(int decimals) {
        this.decimals = Math.max(0, decimals);
    }

    public String getFormattedValue(float value) {
        return String.format(Locale.getDefault(), "%." + decimals + "f", value);
    }
}
