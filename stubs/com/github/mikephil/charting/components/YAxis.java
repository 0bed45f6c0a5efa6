// Stand-in for MPAndroidChart's YAxis, written for this app.
package com.github.mikephil.charting.components;

/** A vertical axis of a chart, on its left or right side. */
public class YAxis extends AxisBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency dependency;
    private float axisMinimum;
    private float axisMaximum;
    private boolean minimumSet;
    private boolean maximumSet;

    public YAxis(AxisDependency dependency) {
        this.dependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return dependency;
    }

    /**
     * Only stores the value and its flag, while the library's setter also recomputes the axis
     * range from the current maximum.
     */
    public void setAxisMinimum(float min) {
        axisMinimum = min;
        minimumSet = true;
    }

    public void setAxisMaximum(float max) {
        axisMaximum = max;
        maximumSet = true;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    public boolean isAxisMinimumSet() {
        return minimumSet;
    }

    public boolean isAxisMaximumSet() {
        return maximumSet;
    }
}
