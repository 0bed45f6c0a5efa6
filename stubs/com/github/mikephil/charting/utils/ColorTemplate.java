// Stand-in for MPAndroidChart's ColorTemplate, written for this app.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/** Ready-made colour lists for data sets. */
public final class ColorTemplate {
    /** Five distinct, readable colours: red, blue, green, orange, purple. */
    public static final int[] COLORFUL_COLORS = {
        Color.rgb(211, 47, 47),
        Color.rgb(25, 118, 210),
        Color.rgb(56, 142, 60),
        Color.rgb(245, 124, 0),
        Color.rgb(123, 31, 162)
    };

    private ColorTemplate() {
    }
}
