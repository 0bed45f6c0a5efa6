/*
 * Shows elapsed time as mm:ss above a stop button, using the view_timerview layout. start records
 * the start time and schedules a TimerTask every second on a java.util.Timer thread. The task
 * formats the time and posts it to the UI thread through the parent, which must be an Activity
 * that implements TimerViewCallback. A stop-button press is only passed on to the parent, while
 * stop cancels the timer and returns the last text shown.
 */
package galritor.zeno.vfe_stem_app.views.TimerView;

import android.app.Activity;
import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import galritor.zeno.vfe_stem_app.R;

import java.util.Timer;
import java.util.TimerTask;

public class TimerView extends ConstraintLayout implements View.OnClickListener {

    TextView timerTV;
    Button stopButton;

    TimerViewCallback parent;
    TimerTask timerTask;
    Timer timer;
    long startTimeMillis;

    public TimerView(Context c, AttributeSet attrs){
        super(c, attrs);
        init(c);
    }

    public void init(Context c){
        // Inflate the layout for this view
        LayoutInflater.from(c).inflate(R.layout.view_timerview, this, true);

        // Save references to the views
        timerTV = (TextView) findViewById(R.id.timerview_textview_timertext);
        stopButton = (Button) findViewById(R.id.timerview_button_stop);

        stopButton.setOnClickListener(this);

        // Task that updates the timer text, run every second
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // minutes is integer division by 1000 ms/s times 60 s/min
                long totalElapsedMillis = System.currentTimeMillis() - startTimeMillis;
                // Example: 125000 ms elapsed gives 2 minutes, and 125000 − 120000 = 5000 ms gives
                // 5 seconds, shown as 02:05.
                int minutes = (int) totalElapsedMillis / 1000 / 60;
                // seconds is the remaining milliseconds divided by 1000
                int seconds = (int) (totalElapsedMillis - (minutes * 1000 * 60)) / 1000;

                // Put the text together as xx:xx
                String timeText;
                if(minutes < 10){
                    timeText = "0";
                } else {
                    timeText = "";
                }
                timeText += minutes;

                timeText += ":";

                if(seconds < 10){
                    timeText += "0";
                }
                timeText += seconds;

                final String finalText = timeText;
                // Make sure we are running on the UI thread when modifying the timerview
                ((Activity)parent).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timerTV.setText(finalText);
                    }
                });
            }
        };
        timer = new Timer();
    }

    public void setParent(TimerViewCallback parent){
        this.parent = parent;
    }

    public void start(){
        startTimeMillis = System.currentTimeMillis();

        if(parent == null){
            throw new Error("TimerView had no defined parent");
        }

        // The first run is immediate, then one every 1000 ms. A cancelled Timer or an already
        // scheduled task makes this throw IllegalStateException, so start works once per view.
        timer.schedule(timerTask, 0, 1000);
    }

    public String stop(){
        timer.cancel();

        // This holds the last tick's value, so it can be up to a second behind the true elapsed
        // time.
        return timerTV.getText().toString();
    }

    @Override
    public void onClick(View v) {
        if(parent == null){
            throw new Error("TimerView had no defined parent");
        }

        parent.onStopPressed();
    }
}
