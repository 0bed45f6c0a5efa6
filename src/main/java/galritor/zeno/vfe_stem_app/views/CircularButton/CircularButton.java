/*
 * Draws a circular button as a filled oval with a black outline, over a gray oval shadow shifted
 * down and right. onLayout fits a padded square circle in the centre of the view and places the
 * shadow `shadowOffset` pixels below and to the right of it. animateButton runs a countdown that
 * pulls the shadow toward the circle and blends the fill colour, reporting each step to the
 * callback. setParent must be called before animateButton. An optional TextView is moved to the
 * circle's vertical centre when window focus changes.
 */
package galritor.zeno.vfe_stem_app.views.CircularButton;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import galritor.zeno.vfe_stem_app.R;

public class CircularButton extends View {
    // callback that will receive the events
    CircularButtonCallback parent;

    // painters
    Paint painter, textPainter;

    // bounds of the button
    int size;
    /**
     * Inset applied on every side of the largest square that fits the view, so the circle's
     * diameter is size minus 60.
     */
    float padding = 30;
    RectF bounds;

    // shadowbutton bounds
    float shadowOffset;
    /**
     * Shadow oval, rebuilt from bounds on layout and by setButtonPressed.
     */
    RectF shadow;
    TextView buttonTextView;

    // background color
    int backgroundColor;

    public CircularButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.parent = null;
        shadowOffset = 30;
        init();
    }

    private void init() {
        // painter
        painter = new Paint();
        painter.setAntiAlias(true);
        painter.setDither(true);
        painter.setStyle(Paint.Style.STROKE);

        // textpainter
        textPainter = new Paint();
        textPainter.setAntiAlias(true);
        textPainter.setDither(true);
        textPainter.setColor(Color.BLACK);

        // draw size
        bounds = new RectF(0, 0, 0, 0);

        // shadow button
        shadow = new RectF(0, 0, 0, 0);

        // color
        backgroundColor = Color.WHITE;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            // onlayout takes care of the size of the view
            int w = right - left;
            int h = bottom - top;
            // The smaller side sets the diameter, so the circle stays round; the spare space on
            // the longer axis is split evenly on both sides.
            size = Math.min(w, h);

            // Example for w=400, h=300: size=300 and bounds become left 80, right 320, top 30,
            // bottom 270; the shadow is then 110..350 by 60..300.
            bounds.left = (w-size)/2f + padding;
            bounds.right = w - (w-size)/2f - padding;
            bounds.top = (h-size)/2f + padding;
            bounds.bottom = h - (h-size)/2f - padding;

            shadow.left = bounds.left + shadowOffset;
            shadow.right = bounds.right + shadowOffset;
            shadow.top = bounds.top + shadowOffset;
            shadow.bottom = bounds.bottom + shadowOffset;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (buttonTextView != null) {
            Log.v("dev_debug", "onWindowFocusChanged: " + buttonTextView.getY());
            // Adds this view's Y, the gap above the square, the padding and half the circle
            // height, then subtracts half the text height, so both centres line up in the parent's
            // coordinates.
            buttonTextView.setY(getY() + (bounds.bottom-bounds.top) / 2f - buttonTextView.getHeight() / 2f + padding + (getBottom() - getTop() - size) / 2f);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.v("dev_debug", "onDraw: " + buttonTextView.getY());
        // The style is set again on each draw because the outline pass below leaves the painter in
        // STROKE mode.
        painter.setStyle(Paint.Style.FILL);

        // shadow
        painter.setColor(getResources().getColor(R.color.colorGray));
        // The shadow is drawn first so the button fill covers the part where they overlap.
        canvas.drawOval(shadow, painter);

        // button fill and outline
        painter.setColor(backgroundColor);
        canvas.drawOval(bounds, painter);
        painter.setStyle(Paint.Style.STROKE);
        painter.setColor(Color.BLACK);
        painter.setStrokeWidth(10);
        canvas.drawOval(bounds, painter);
    }

    public void setParent(CircularButtonCallback parent) {
        this.parent = parent;
    }

    public void animateButton(final long length, final int endColor) {
        if(parent != null) {
            final int startColor = backgroundColor;
            setEnabled(false);

            // Ticks come about every length/15 ms; for example, length=1500 gives a tick every 100
            // ms.
            new CountDownTimer(length, length / 15) {

                public void onTick(long millisUntilFinished) {
                    // The ratio falls from about 1 toward 0 as time runs out; for example, 750 ms
                    // left of 1500 gives 0.5.
                    float ratio = millisUntilFinished / (float) length;
                    setButtonPressed(ratio);

                    // The arguments are passed in reverse order, so ratio 1 yields startColor and
                    // values near 0 approach endColor.
                    int color = (int)(new ArgbEvaluator().evaluate(ratio, endColor, startColor));
                    setCircleBackgroundColor(color);
                    parent.onCircularButtonAnimationTick(ratio);
                }

                public void onFinish() {
                    // No final setButtonPressed(0) call is made here, so the last frame is
                    // whatever the last tick drew.
                    parent.onCircularButtonAnimationFinished();
                }
            }.start();
        }
        else {
            throw new AssertionError("Set the circularObjects parent first, with the setParent() method");
        }
    }

    public void setButtonTextView(TextView button) {
        buttonTextView = button;
        Log.v("dev_debug", "setButtonTextView: " + buttonTextView.getY());

        invalidate();
    }

    public void setCircleBackgroundColor(int color) {
        backgroundColor = color;
        invalidate();
    }

    public void setButtonPressed(float ratio) {
        // The shadow offset shrinks linearly from 30 at ratio 1 to 18 at ratio 0, which looks like
        // the button sinking; at ratio 0.5 it is 24.
        shadow.left = bounds.left + shadowOffset - 0.4f * shadowOffset * (1-ratio);
        shadow.right = bounds.right + shadowOffset - 0.4f * shadowOffset * (1-ratio);
        shadow.top = bounds.top + shadowOffset - 0.4f * shadowOffset * (1-ratio);
        shadow.bottom = bounds.bottom + shadowOffset - 0.4f * shadowOffset * (1-ratio);

        this.invalidate();
    }
}
