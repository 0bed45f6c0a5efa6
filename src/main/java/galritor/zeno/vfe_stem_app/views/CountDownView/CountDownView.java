/*
 * Draws one large black digit centred in the view and counts it down from 3 over a given delay.
 * startCountDownView drives a CountDownTimer whose ticks work out the digit and redraw. The
 * CountDownViewCallback set through setParent is told once when under 750 ms remain, and again
 * when the timer finishes, so setParent must be called before starting.
 */
package galritor.zeno.vfe_stem_app.views.CountDownView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CountDownView extends View {

    int startNumber = 3;
    int curNumber;

    Paint textPainter;
    float textSize = 250;
    float textX;
    float textY;
    /**
     * Only init clears this, so once the callback has fired it stays true for the life of this
     * view.
     */
    boolean almostDoneTriggered;

    CountDownViewCallback parent;

    public CountDownView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
        init();

    }

    private void init(){
        // Set up the paint, and paint the start state
        textPainter = new Paint();
        textPainter.setAntiAlias(true);
        textPainter.setDither(true);
        textPainter.setColor(Color.BLACK);
        textPainter.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics()));

        curNumber = startNumber;
        almostDoneTriggered = false;
        calculateTextCoords();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        // If the layout changed, recalculate the coordinates
        if(changed){
            calculateTextCoords();
        }
    }

    @Override
    protected void onDraw(Canvas canvas){
        canvas.drawText(curNumber + "", textX, textY, textPainter);
    }

    public void setParent(CountDownViewCallback parent){
        this.parent = parent;
    }

    private void calculateTextCoords(){
        // Centres by the width of the digit held at the time of the call; this runs from init and
        // from onLayout when the bounds change, not on each tick.
        textX = ((getRight() - getLeft()) / 2.0f) - (textPainter.measureText(curNumber +"") / 2);
        // drawText takes a baseline, so half the text size is added below the centre, e.g. a 600
        // px tall view with 250 sp at a scaled density of 2 gives 300 + 250 = 550.
        textY = ((getBottom() - getTop()) / 2.0f) + (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, getResources().getDisplayMetrics()) / 2.0f);

    }

    public void startCountDownView(final long delayMillis){
        if(delayMillis < 750){
            throw new Error("Delay should be longer than 750 ms");
        }
        if(parent == null){
            throw new AssertionError("Set the CountDownViews parent first, with the setParent() method");
        }
        // Ticks every thirtieth of the delay, e.g. a 3000 ms delay gives a tick about every 100
        // ms.
        new CountDownTimer(delayMillis, delayMillis / 30) {
            public void onTick(long millisUntilFinished) {
                // When there are less than 750ms left, trigger the appropriate callback. Only trigger it once
                if(millisUntilFinished < 750 && !almostDoneTriggered){
                    almostDoneTriggered = true;
                    parent.onCountDownViewAnimation750msleft();
                }

                // Calculate the currently displayed number
                curNumber = startNumber - (int)Math.floor(((float)(delayMillis - millisUntilFinished) / (delayMillis)) * startNumber);
                // With the line above, a 3000 ms delay and 1500 ms left gives floor(0.5 × 3) = 1,
                // so 2 is shown; 2100 ms left gives floor(0.9) = 0, so 3 is shown.
                invalidate();
            }

            public void onFinish() {
                // When the timer is done, trigger this callback
                parent.onCountDownViewAnimationFinished();

            }
        }.start();
    }

}
