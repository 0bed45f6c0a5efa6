/*
 * Shows the outcome of one step run: the title, the timer result, playback of the recording and,
 * for step 4, a chart of pitch against the target pitch. onCreate records the current date and
 * time locally and checks the required extras. It then looks up the recording and pitchpoints
 * records by file name and uploads both unless the app is offline, leaving both responses
 * unhandled. next works out the following step, run and substep. It opens StepActivity again, or
 * FeedbackActivity after the last substep, and finishes this screen.
 */
package galritor.zeno.vfe_stem_app.activities.patient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.AudioPitchpointsController;
import galritor.zeno.vfe_stem_app.api.controllers.AudiofileController;
import galritor.zeno.vfe_stem_app.helpers.LocalData;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioPitchpoints;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioRecording;
import galritor.zeno.vfe_stem_app.views.AudioPlayerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class StepResultActivity extends AppCompatActivity
{
    TextView stepTV, resultTV;
    Button next;
    AudioPlayerView audioPlayer;
    LineChart chart;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_step_result);

        stepTV = (TextView) findViewById(R.id.step_result_textview_title);
        resultTV = (TextView) findViewById(R.id.step_result_textview_result);
        next = (Button) findViewById(R.id.step_result_button_next);
        audioPlayer = (AudioPlayerView) findViewById(R.id.step_result_audioplayerview);
        chart = (LineChart) findViewById(R.id.step_result_linechart);

        Calendar now = Calendar.getInstance();
        // Calendar months count from 0, hence the +1. Single digits are zero-padded, so month
        // index 2 gives "03" and a second value of 9 gives "09".
        String date = now.get(Calendar.YEAR) + "-" + ((now.get(Calendar.MONTH) + 1 < 10) ? "0" + (now.get(Calendar.MONTH) + 1) : (now.get(Calendar.MONTH) + 1) + "") +
                "-" + ((now.get(Calendar.DAY_OF_MONTH) < 10) ? "0" + now.get(Calendar.DAY_OF_MONTH) : (now.get(Calendar.DAY_OF_MONTH) + ""));

        String time = ((now.get(Calendar.HOUR_OF_DAY) < 10) ? "0" + now.get(Calendar.HOUR_OF_DAY) : now.get(Calendar.HOUR_OF_DAY) + "") + ":" +
                ((now.get(Calendar.MINUTE) < 10) ? "0" + now.get(Calendar.MINUTE) : now.get(Calendar.MINUTE) + "") + ":" +
                ((now.get(Calendar.SECOND) < 10) ? "0" + now.get(Calendar.SECOND) : now.get(Calendar.SECOND) + "");

        // Both values are stored before the extras are checked, so they are written even when a
        // check below throws.
        LocalData.storeString("dateLast", date, this);
        LocalData.storeString("timeLast", time, this);


        // Missing extras raise Error and end the activity; step and run count as missing when they
        // read as -1.
        if(getIntent().getStringExtra("result") == null)
        {
            throw new Error("Result not provided");
        }

        if(getIntent().getIntExtra("step", -1) == -1)
        {
            throw new Error("Step not provided");
        }

        if(getIntent().getIntExtra("run", -1) == -1)
        {
            throw new Error("Run not provided");
        }

        String step = getString(R.string.step) + " " + getIntent().getIntExtra("step", 1);

        stepTV.setText(step);
        resultTV.setText(getIntent().getStringExtra("result"));

        // Both lookups match by file name among the stored records and give null when nothing
        // matches; a null record is neither played nor uploaded.
        AudioRecording recording = LocalData.getAudioRecordingWithFilename(LocalData.getAudioRecordings(this), getIntent().getStringExtra("audiofile"));

        AudioPitchpoints pitchpoints = LocalData.getAudioPitchpointsWithFilename(LocalData.getAudioPitchpoints(this), getIntent().getStringExtra("pitchpointsfile"));

        if(recording != null)
        {
            audioPlayer.setAudioRecording(recording);
        }

        // The chart is drawn only for step 4, reading the pitchpoints file directly instead of
        // using the record looked up above.
        if(getIntent().getIntExtra("step", -1) == 4 && getIntent().hasExtra("pitchpointsfile"))
        {
            showPitchpoints(new File(getIntent().getStringExtra("pitchpointsfile")));
        }

        // Uploads run only when the app is online, and their callbacks do nothing, so a failed
        // upload has no effect on this screen.
        if(!LocalData.getOffline(this))
        {
            if(recording != null)
            {
                AudiofileController.uploadAudiofile(getApplicationContext(), recording, new JSONObjectResponse()
                {
                    @Override
                    public void onResult(JSONObject result)
                    {

                    }
                });
            }

            if(pitchpoints != null)
            {
                AudioPitchpointsController.uploadAudioPitchpoints(getApplicationContext(), pitchpoints, new JSONObjectResponse()
                {
                    @Override
                    public void onResult(JSONObject result)
                    {

                    }
                });
            }
        }

    }

    /**
     * Steps 1 to 3 each take two runs. Step 4 has five substeps, each with runs 1 and 2, for
     * example step 3 run 2 → step 4 substep 1 run 1 → step 4 substep 1 run 2 → step 4 substep 2
     * run 1.
     */
    public void next(View view)
    {
        Intent intent = new Intent(getApplicationContext(), StepActivity.class);

        //steps 1 and 2
        if(getIntent().getIntExtra("step", 1) < 3)
        {
            //each step is done in two runs

            //if finished run 1
            if(getIntent().getIntExtra("run", -1) == 1)
            {
                intent.putExtra("step", getIntent().getIntExtra("step", 1));
                intent.putExtra("run", 2);
            }
            else //done with both runs
            {
                // Example: step 2 run 2 leads to step 3 run 1. A run value other than 1 is treated
                // as the second run.
                intent.putExtra("step", getIntent().getIntExtra("step", 1)+1);
                intent.putExtra("run", 1);
            }

        }
        else if(getIntent().getIntExtra("step", 1) == 3)
        {
            //if finished run 1
            if(getIntent().getIntExtra("run", -1) == 1)
            {
                intent.putExtra("step", 3);
                intent.putExtra("run", 2);
            }
            else //done with both runs
            {
                intent.putExtra("step", 4);
                intent.putExtra("run", 1);
                intent.putExtra("substep", 1);
            }
        }
        else if(getIntent().getIntExtra("step", 1) == 4 && getIntent().getIntExtra("run", -1) == 1)
        {
            // The substep is kept, so run 2 repeats the same substep.
            intent.putExtra("step", 4);
            intent.putExtra("run", 2);
            intent.putExtra("substep", getIntent().getIntExtra("substep", 1));
        }
        else if(getIntent().getIntExtra("run", -1) == 2 && getIntent().getIntExtra("substep", -1) == 5)
        {
            intent = new Intent(getApplicationContext(), FeedbackActivity.class);
        }
        else
        {
            // Example: substep 2 run 2 leads to substep 3 run 1.
            intent.putExtra("step", 4);
            intent.putExtra("substep", getIntent().getIntExtra("substep", -1) + 1);
            intent.putExtra("run", 1);

        }

        startActivity(intent);
        // Finishing this screen keeps it out of the back stack, so runs only move forward.
        finish();
    }

    public void showPitchpoints(File pitchpointsFile)
    {
        // A missing file or an empty list skips showGraph, the only place the chart is made
        // visible.
        if(pitchpointsFile.exists())
        {
            AudioPitchpoints pitchpoints = new AudioPitchpoints(pitchpointsFile, this);
            AudioPitchpoints.AudioPitchpoint[] audioPitchpoints = pitchpoints.getAudioPitchpoints();

            if(audioPitchpoints.length != 0)
            {
                showGraph(audioPitchpoints, pitchpoints.getTargetPitch(), pitchpoints.getTargetPitchCode());
            }
        }
    }

    public void showGraph(AudioPitchpoints.AudioPitchpoint[] pitchpoints, double targetPitch, String targetPitchCode)
    {
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        ArrayList<Entry> entrys = new ArrayList<>();

        // get audio pitchpoints and prepare them for the chart
        for(AudioPitchpoints.AudioPitchpoint pitchpoint : pitchpoints)
        {
            // x is the pitchpoint time and y its pitch value.
            entrys.add(new Entry(pitchpoint.getTime(), (float) pitchpoint.getValue()));
        }

        LineDataSet set1 = new LineDataSet(entrys, getString(R.string.pitch));
        set1.setLineWidth(2.5f);
        set1.setCircleRadius(2f);
        set1.setColor(ColorTemplate.COLORFUL_COLORS[0]);
        set1.setCircleColor(ColorTemplate.COLORFUL_COLORS[0]);
        set1.setDrawValues(false);
        set1.setDrawCircles(false);

        dataSets.add(set1);

        // check if spread of y-axis is large enough, if not widen it around the data
        float yspread = set1.getYMax() - set1.getYMin();

        // Example: data from 200 to 204 spreads only 4, so the margin is 3 and the axis runs from
        // 197 to 207.
        if(yspread < 10f)
        {
            float margin = (10f - yspread)/2f; // y-axis should always span at least 10
            chart.getAxisLeft().setAxisMinimum(set1.getYMin() - margin);
            chart.getAxisLeft().setAxisMaximum(set1.getYMax() + margin);
        }

        // add line with goal pitch
        ArrayList<Entry> goalEntrys = new ArrayList<>();

        goalEntrys.add(new Entry(0f, (float) targetPitch));
        // The goal line runs from time 0 to the last point's time; showPitchpoints ensures the
        // array is not empty.
        goalEntrys.add(new Entry(pitchpoints[pitchpoints.length - 1].getTime(), (float) targetPitch));

        // With a code the label reads as goal plus the code in brackets; without one it is the
        // goal text alone.
        String label = ((targetPitchCode != null) ? getString(R.string.goal) + " (" + targetPitchCode + ")" : getString(R.string.goal));

        LineDataSet goalline = new LineDataSet(goalEntrys, label);
        goalline.setLineWidth(1f);
        goalline.setDrawCircles(false);
        goalline.setColor(ColorTemplate.COLORFUL_COLORS[1]);
        goalline.setDrawValues(false);
        dataSets.add(goalline);

        // create dataset and prepare chart
        LineData data = new LineData(dataSets);

        chart.setDrawGridBackground(false);
        chart.setDrawMarkers(false);
        chart.setTouchEnabled(false);

        chart.getAxisRight().setEnabled(false);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);

        // Holds the visible y range at 10 or more, matching the widening above. The left axis
        // labels show no decimals.
        chart.setVisibleYRangeMinimum(10f, chart.getAxisLeft().getAxisDependency());
        chart.getAxisLeft().setValueFormatter(new DefaultValueFormatter(0));

        // make chart visible and readable
        chart.setDescription(null);
        // The data is set before invalidate so the redraw includes both lines.
        chart.setData(data);
        chart.invalidate();
        chart.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Playback pauses while the screen is hidden, and the player is released when the activity
        // is destroyed.
        audioPlayer.pause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        audioPlayer.release();
    }

    @Override
    public void onBackPressed()
    {
        // Back is blocked, so leaving this screen goes through next.
        Toast.makeText(this, R.string.cant_go_back, Toast.LENGTH_SHORT).show();
    }
}
