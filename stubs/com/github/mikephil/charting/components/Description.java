// Stand-in for MPAndroidChart's Description, written for this app.
package com.github.mikephil.charting.components;

/** The text a chart shows at its bottom right. */
public class Description {
    private String text = "";

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
