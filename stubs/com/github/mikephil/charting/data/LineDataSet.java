// Stand-in for MPAndroidChart's LineDataSet, written for this app.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/** A labelled list of entries drawn as one line. Min and max are 0 when it has no entries. */
public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private final String label;
    private int color = Color.DKGRAY;
    private int circleColor = Color.DKGRAY;
    private float circleRadius = 4f;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private boolean visible = true;

    public LineDataSet(List<Entry> values, String label) {
        this.entries = (values != null) ? values : new ArrayList<Entry>();
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public float getXMin() {
        return bounds()[0];
    }

    @Override
    public float getXMax() {
        return bounds()[1];
    }

    @Override
    public float getYMin() {
        return bounds()[2];
    }

    @Override
    public float getYMax() {
        return bounds()[3];
    }

    /** {xMin, xMax, yMin, yMax}, worked out on each call so later changes to the list count. */
    private float[] bounds() {
        // An empty list gives zeros here, while the library leaves minima at Float.MAX_VALUE and
        // maxima at -Float.MAX_VALUE and caches bounds until calcMinMax runs instead of
        // rescanning.
        if (entries.isEmpty()) {
            return new float[4];
        }
        float[] b = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (Entry e : entries) {
            b[0] = Math.min(b[0], e.getX());
            b[1] = Math.max(b[1], e.getX());
            b[2] = Math.min(b[2], e.getY());
            b[3] = Math.max(b[3], e.getY());
        }
        return b;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public int getColor() {
        return color;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    @Override
    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleRadius(float circleRadius) {
        this.circleRadius = circleRadius;
    }

    @Override
    public float getCircleRadius() {
        return circleRadius;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    /**
     * The flag is ignored, unlike the library, which stores it for isDrawValuesEnabled.
     */
    public void setDrawValues(boolean drawValues) {
        // LineChart draws no value labels.
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }
}
