// Stand-in for MPAndroidChart's ILineDataSet, written for this app.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/** What the app and LineChart need from one data set of a line chart. */
public interface ILineDataSet {
    int getEntryCount();

    Entry getEntryForIndex(int index);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    int getColor();

    int getCircleColor();

    float getCircleRadius();

    float getLineWidth();

    boolean isDrawCirclesEnabled();

    void setVisible(boolean visible);

    boolean isVisible();
}
