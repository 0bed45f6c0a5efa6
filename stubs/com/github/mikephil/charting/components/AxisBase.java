// Stand-in for MPAndroidChart's AxisBase, written for this app.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;

/** Flags shared by the x and y axes. */
public abstract class AxisBase {
    /**
     * Stores only three flags and a formatter as plain fields, far fewer settings than the
     * library's AxisBase.
     */
    private boolean enabled = true;
    private boolean drawGridLines = true;
    private boolean drawLabels = true;
    private DefaultValueFormatter valueFormatter = new DefaultValueFormatter(1);

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setDrawLabels(boolean drawLabels) {
        this.drawLabels = drawLabels;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }

    /** A null formatter keeps the current one. */
    public void setValueFormatter(DefaultValueFormatter valueFormatter) {
        if (valueFormatter != null) {
            this.valueFormatter = valueFormatter;
        }
    }

    public DefaultValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
