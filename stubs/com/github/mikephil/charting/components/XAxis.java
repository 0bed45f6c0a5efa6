// Stand-in for MPAndroidChart's XAxis, written for this app.
package com.github.mikephil.charting.components;

/** The horizontal axis of a chart. */
public class XAxis extends AxisBase {
    public enum XAxisPosition {
        TOP, BOTTOM, BOTH_SIDED, TOP_INSIDE, BOTTOM_INSIDE
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        if (position != null) {
            this.position = position;
        }
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
