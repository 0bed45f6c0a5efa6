// Stand-in for MPAndroidChart's LineChart, written for this app.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * A plain line chart view. Every data set is drawn against the left axis scale. There is no zoom,
 * touch handling, markers or value labels; their setters do nothing.
 */
public class LineChart extends View {
    /**
     * Every axis gets five evenly spaced gridlines and labels at fixed quarters of the plotted
     * range, unlike MPAndroidChart, where each axis places about six labels (its label count) at
     * rounded intervals.
     */
    private static final int GRID_DIVISIONS = 4;

    private LineData data;
    private Description description;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private boolean drawGridBackground = true;
    private float visibleYRangeMinimum;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        gridPaint.setColor(Color.LTGRAY);
        gridPaint.setStrokeWidth(dp(1f));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(dp(10f));
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Null means no description. */
    public void setDescription(Description description) {
        this.description = description;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawMarkers(boolean enabled) {
        // There are no markers to draw.
    }

    public void setTouchEnabled(boolean enabled) {
        // The chart takes no touches.
    }

    /** All sets use the left scale, so the minimum widens the drawn y range whichever axis is named. */
    public void setVisibleYRangeMinimum(float minYRange, YAxis.AxisDependency axis) {
        visibleYRangeMinimum = minYRange;
    }

    /** There is no zoom to reset; this only redraws. */
    public void fitScreen() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float gap = dp(4f);
        float textSize = textPaint.getTextSize();
        float left = getPaddingLeft() + gap;
        float top = getPaddingTop() + gap;
        float right = getWidth() - getPaddingRight() - gap;
        float bottom = getHeight() - getPaddingBottom() - gap;

        String text = (description != null) ? description.getText() : null;
        if (text != null && text.length() > 0) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, right, bottom, textPaint);
            bottom -= textSize + gap;
        }
        // Labels take room outside the plot; the INSIDE positions are treated like their outer ones.
        boolean leftLabels = axisLeft.isEnabled() && axisLeft.isDrawLabelsEnabled();
        boolean rightLabels = axisRight.isEnabled() && axisRight.isDrawLabelsEnabled();
        boolean xLabels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled();
        XAxis.XAxisPosition pos = xAxis.getPosition();
        boolean xBottom = xLabels && pos != XAxis.XAxisPosition.TOP && pos != XAxis.XAxisPosition.TOP_INSIDE;
        boolean xTop = xLabels && pos != XAxis.XAxisPosition.BOTTOM && pos != XAxis.XAxisPosition.BOTTOM_INSIDE;
        left += leftLabels ? dp(36f) : 0f;
        right -= rightLabels ? dp(36f) : 0f;
        top += xTop ? textSize + gap : 0f;
        bottom -= xBottom ? textSize + gap : 0f;
        if (right <= left || bottom <= top) {
            return;
        }
        if (drawGridBackground) {
            fillPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, fillPaint);
        }
        if (data == null || data.getVisibleEntryCount() == 0) {
            return;
        }

        float xMin = data.getXMin();
        float xMax = data.getXMax();
        // With no axis minimum or maximum set, the range is exactly the data's extremes, unlike
        // MPAndroidChart, whose YAxis widens it by its top and bottom space percentages, 10% each
        // unless changed.
        float yMin = axisLeft.isAxisMinimumSet() ? axisLeft.getAxisMinimum() : data.getYMin();
        float yMax = axisLeft.isAxisMaximumSet() ? axisLeft.getAxisMaximum() : data.getYMax();
        if (yMax - yMin < visibleYRangeMinimum) {
            float extra = (visibleYRangeMinimum - (yMax - yMin)) / 2f;
            yMin -= extra;
            yMax += extra;
        }
        if (xMax <= xMin) {
            xMin -= 1f;
            xMax += 1f;
        }
        if (yMax <= yMin) {
            float mid = (yMin + yMax) / 2f;
            yMin = mid - 1f;
            yMax = mid + 1f;
        }
        // Data is mapped into an inset area so circles at the extremes stay whole.
        float inset = dp(6f);
        float dataLeft = left + inset;
        float dataBottom = bottom - inset;
        float xScale = (right - inset - dataLeft) / (xMax - xMin);
        float yScale = (dataBottom - top - inset) / (yMax - yMin);

        for (int i = 0; i <= GRID_DIVISIONS; i++) {
            float fraction = i / (float) GRID_DIVISIONS;
            float x = dataLeft + fraction * (xMax - xMin) * xScale;
            float y = dataBottom - fraction * (yMax - yMin) * yScale;
            float yValue = yMin + fraction * (yMax - yMin);
            String xLabel = xAxis.getValueFormatter().getFormattedValue(xMin + fraction * (xMax - xMin));
            if (xAxis.isEnabled() && xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(x, top, x, bottom, gridPaint);
            }
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(left, y, right, y, gridPaint);
            }
            if (leftLabels) {
                textPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(yValue),
                        left - gap, y + textSize / 3f, textPaint);
            }
            if (rightLabels) {
                textPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(axisRight.getValueFormatter().getFormattedValue(yValue),
                        right + gap, y + textSize / 3f, textPaint);
            }
            // An x label is centred on its line, but moved inwards where it would pass the view's edge.
            textPaint.setTextAlign(Paint.Align.CENTER);
            float halfLabel = textPaint.measureText(xLabel) / 2f;
            float labelX = Math.max(getPaddingLeft() + halfLabel,
                    Math.min(getWidth() - getPaddingRight() - halfLabel, x));
            if (xTop) {
                canvas.drawText(xLabel, labelX, top - gap, textPaint);
            }
            if (xBottom) {
                canvas.drawText(xLabel, labelX, bottom + gap + textSize, textPaint);
            }
        }

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (ILineDataSet set : data.getDataSets()) {
            int count = set.getEntryCount();
            if (!set.isVisible() || count == 0) {
                continue;
            }
            path.reset();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float px = dataLeft + (e.getX() - xMin) * xScale;
                float py = dataBottom - (e.getY() - yMin) * yScale;
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(path, linePaint);
            if (set.isDrawCirclesEnabled()) {
                fillPaint.setColor(set.getCircleColor());
                for (int i = 0; i < count; i++) {
                    Entry e = set.getEntryForIndex(i);
                    canvas.drawCircle(dataLeft + (e.getX() - xMin) * xScale,
                            dataBottom - (e.getY() - yMin) * yScale, dp(set.getCircleRadius()), fillPaint);
                }
            }
        }
        canvas.restore();
    }
}
