// Stand-in for MPAndroidChart's LineData, written for this app.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of one line chart. Min and max are worked out on each call over the visible,
 * non-empty sets, so they follow later setVisible calls; they are 0 when no such set exists.
 */
public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = (dataSets != null) ? dataSets : new ArrayList<ILineDataSet>();
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    /** Number of entries in the visible sets. */
    public int getVisibleEntryCount() {
        int count = 0;
        for (ILineDataSet set : dataSets) {
            if (set.isVisible()) {
                count += set.getEntryCount();
            }
        }
        return count;
    }

    public float getXMin() {
        return bounds()[0];
    }

    public float getXMax() {
        return bounds()[1];
    }

    public float getYMin() {
        return bounds()[2];
    }

    public float getYMax() {
        return bounds()[3];
    }

    /** {xMin, xMax, yMin, yMax} over the visible, non-empty sets. */
    private float[] bounds() {
        float[] b = null;
        for (ILineDataSet set : dataSets) {
            if (!set.isVisible() || set.getEntryCount() == 0) {
                continue;
            }
            if (b == null) {
                b = new float[] {set.getXMin(), set.getXMax(), set.getYMin(), set.getYMax()};
            } else {
                b[0] = Math.min(b[0], set.getXMin());
                b[1] = Math.max(b[1], set.getXMax());
                b[2] = Math.min(b[2], set.getYMin());
                b[3] = Math.max(b[3], set.getYMax());
            }
        }
        return (b != null) ? b : new float[4];
    }
}
