/*
 * Shows one person's recorded exercise results for a single step as line charts. init reads the
 * name, step and id extras, fills the header and calls fetchData, which asks
 * AudioPitchpointsController for the records; its callback either shows the no-data text or hands
 * the array to drawGraph. drawGraph chooses by step: step 1 plots durations on the main chart,
 * steps 2 and 3 fill two split charts with pitch range and duration, and step 4 builds per-note
 * score and duration sets. For step 4, the checkboxes and toggleGraph swap visibility and data on
 * the main chart through the shared scoreLines, timeLines and step4ShowTime fields, so they depend
 * on drawGraphStep4 having filled those lists first.
 */
package galritor.zeno.vfe_stem_app.activities.shared;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.DefaultValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONArrayResponse;
import galritor.zeno.vfe_stem_app.api.controllers.AudioPitchpointsController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    TextView nameTV,
            stepTV,
            descriptionTV,
            noDataFoundTV;
    LineChart lineChart;
    ProgressBar loading;
    ConstraintLayout content,
            checkboxes;
    /**
     * lines is replaced with a fresh list by each single-chart draw method; scoreLines and
     * timeLines each hold step 4's five sets at indexes 0 to 4 in the order do, re, mi, fa, sol,
     * which onCheckedChanged and toggleGraph index into directly.
     */
    ArrayList<ILineDataSet> lines,
            scoreLines,
            timeLines;
    CheckBox doCB,
            reCB,
            miCB,
            faCB,
            solCB;
    /**
     * The split layout starts hidden in init and is made visible only by drawGraph for steps 2 and
     * 3.
     */
    ConstraintLayout splitCharts;
    LineChart splitChart1,
            splitChart2;
    Button toggleGraphButton;
    /**
     * When true the main chart shows timeLines, otherwise scoreLines; it starts false because
     * drawGraphStep4 first plots the score sets.
     */
    boolean step4ShowTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_progress);

        init();
    }

    private void init() {
        nameTV = findViewById(R.id.progress_textview_name);
        stepTV = findViewById(R.id.progress_textview_step);
        descriptionTV = findViewById(R.id.progress_textview_description);
        noDataFoundTV = findViewById(R.id.progress_textview_nodata);
        lineChart = findViewById(R.id.progress_linechart);
        loading = findViewById(R.id.progress_progressbar);
        content = findViewById(R.id.progress_constraintlayout_content);
        checkboxes = findViewById(R.id.progress_constraintlayout_checkboxes);
        doCB = findViewById(R.id.progress_checkbox_do);
        reCB = findViewById(R.id.progress_checkbox_re);
        miCB = findViewById(R.id.progress_checkbox_mi);
        faCB = findViewById(R.id.progress_checkbox_fa);
        solCB = findViewById(R.id.progress_checkbox_sol);
        splitCharts = findViewById(R.id.progress_constraintlayout_splitgraph);
        splitChart1 = findViewById(R.id.progress_linechart_split_1);
        splitChart2 = findViewById(R.id.progress_linechart_split_2);
        toggleGraphButton = findViewById(R.id.progress_button_togglegraph);
        // All five checkboxes share this activity as listener, so onCheckedChanged tells them
        // apart by view id.
        doCB.setOnCheckedChangeListener(this);
        reCB.setOnCheckedChangeListener(this);
        miCB.setOnCheckedChangeListener(this);
        faCB.setOnCheckedChangeListener(this);
        solCB.setOnCheckedChangeListener(this);
        splitCharts.setVisibility(View.GONE);

        step4ShowTime = false;

        String name = getIntent().getStringExtra("firstname") + " " + getIntent().getStringExtra("lastname");
        nameTV.setText(name);
        // getIntExtra falls back to -1 when no step was passed; the header then ends in -1 and the
        // switch below takes the default branch, hiding the description.
        String step = getString(R.string.step) + " " + getIntent().getIntExtra("step", -1);
        stepTV.setText(step);
        switch(getIntent().getIntExtra("step", -1)) {
            case 1:
                descriptionTV.setText(R.string.step_1_description);
                break;
            case 2:
                descriptionTV.setText(R.string.step_2_description);
                break;
            case 3:
                descriptionTV.setText(R.string.step_3_description);
                break;
            case 4:
                descriptionTV.setText(R.string.step_4_description);
                break;
            default:
                descriptionTV.setVisibility(View.GONE);
                break;
        }

        fetchData();
    }

    private void fetchData() {
        // Step and id also default to -1 if absent; the controller receives them as given and
        // replies through onResult.
        AudioPitchpointsController.getMetadata(getIntent().getIntExtra("step", -1), getIntent().getIntExtra("id", -1), new JSONArrayResponse() {
            @Override
            public void onResult(JSONArray object) {
                // A null or empty reply only hides the spinner and shows the no-data text; no
                // chart container is made visible.
                if(object == null || object.length() == 0) {
                    loading.setVisibility(View.GONE);
                    noDataFoundTV.setVisibility(View.VISIBLE);
                }
                else {
                    drawGraph(object);
                }
            }
        });
    }

    private void drawGraph(JSONArray data) {
        // A step outside 1 to 4 matches no case, so nothing is drawn and only the spinner is
        // hidden below.
        switch(getIntent().getIntExtra("step", -1)) {
            case 1:
                drawGraphTime(data);
                checkboxes.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                break;
            case 2:
                // Both split draws reassign lines, but each builds its own new list, so
                // splitChart1 keeps its data when drawGraphTimeSplit replaces the field.
                drawGraphDifferenceSplit(data);
                drawGraphTimeSplit(data);
                checkboxes.setVisibility(View.GONE);
                splitCharts.setVisibility(View.VISIBLE);
                break;
            case 3:
                drawGraphDifferenceSplit(data);
                drawGraphTimeSplit(data);
                checkboxes.setVisibility(View.GONE);
                splitCharts.setVisibility(View.VISIBLE);
                break;
            case 4:
                drawGraphStep4(data);
                checkboxes.setVisibility(View.VISIBLE);
                content.setVisibility(View.VISIBLE);
                break;
        }
        // Runs after every case, so the spinner disappears once drawing is done or skipped.
        loading.setVisibility(View.GONE);
    }

    private void drawGraphTime(JSONArray array) {
        // A new list per call keeps earlier LineData objects untouched.
        lines = new ArrayList<>();
        ArrayList<Entry> values = new ArrayList<>();
        try {
            for(int i = 0; i < array.length(); i++) {
                JSONObject data = array.getJSONObject(i);
                float startTime = (float)data.getDouble("startTimestamp");
                float endTime = (float)data.getDouble("endTimestamp");
                // The timestamp difference is divided by 1000, so a record with start 1000 and end
                // 3500 plots as 2.5.
                float deltaTime = (endTime - startTime) / 1000f;
                // The x value is the record's position plus one, so the first record sits at x = 1
                // and records plot in array order.
                values.add(new Entry(i + 1, deltaTime));
            }
            LineDataSet lineDataSet = createLineDataSet(values, getString(R.string.stamina), 0);
            lines.add(lineDataSet);
        }
        catch (JSONException e) {
            // If any record is not an object or lacks a timestamp, the loop stops before the data
            // set is added, so the chart below is built from the empty list.
            e.printStackTrace();
        }
        // The main chart gets this single duration line with two decimals on both y axes.
        initializeLinechart(lines, getString(R.string.stamina_2), 2);
    }

    /**
     * Plots minpitch and maxpitch per record on the first split chart, with one decimal on the
     * axes.
     */
    private void drawGraphDifferenceSplit(JSONArray array) {
        lines = new ArrayList<>();
        ArrayList<Entry> min = new ArrayList<>(),
                max = new ArrayList<>();
        try {
            for(int i = 0; i < array.length(); i++) {
                JSONObject data = array.getJSONObject(i);
                min.add(new Entry(i + 1, (float)data.getDouble("minpitch")));
                max.add(new Entry(i + 1, (float)data.getDouble("maxpitch")));
            }
            LineDataSet minDataSet = createLineDataSet(min, getString(R.string.pitch_lowest), 0);
            lines.add(minDataSet);
            LineDataSet maxDataSet = createLineDataSet(max, getString(R.string.pitch_highest), 1);
            lines.add(maxDataSet);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Chart number 0 selects splitChart1.
        initializeSplitLinechart(lines, getString(R.string.voice_range), 0, 1);
    }

    private void drawGraphTimeSplit(JSONArray array) {
        lines = new ArrayList<>();
        ArrayList<Entry> values = new ArrayList<>();
        try {
            for(int i = 0; i < array.length(); i++) {
                JSONObject data = array.getJSONObject(i);
                float startTime = (float)data.getDouble("startTimestamp");
                float endTime = (float)data.getDouble("endTimestamp");
                float deltaTime = (endTime - startTime) / 1000f;
                values.add(new Entry(i + 1, deltaTime));
            }
            LineDataSet lineDataSet = createLineDataSet(values, getString(R.string.stamina), 0);
            lines.add(lineDataSet);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        // Chart number 1 selects splitChart2, labelled with two decimals.
        initializeSplitLinechart(lines, getString(R.string.stamina_2), 1, 2);
    }

    private void drawGraphStep4(JSONArray array) {
        scoreLines = new ArrayList<>();
        timeLines = new ArrayList<>();
        ArrayList<Entry> do_score = new ArrayList<>(),
                re_score = new ArrayList<>(),
                mi_score = new ArrayList<>(),
                fa_score = new ArrayList<>(),
                sol_score = new ArrayList<>(),
                do_time = new ArrayList<>(),
                re_time = new ArrayList<>(),
                mi_time = new ArrayList<>(),
                fa_time = new ArrayList<>(),
                sol_time = new ArrayList<>();

        // Each substep has its own x counter starting at 1, so records with substeps 1, 2, 1 give
        // do points at x = 1 and 2 and a re point at x = 1.
        int counter[] = {1, 1, 1, 1, 1};

        try {
            for(int i = 0; i < array.length(); i++) {
                JSONObject data = array.getJSONObject(i);
                // A substep outside 1 to 5 matches no case and the record is skipped; a missing
                // substep key throws and ends the whole loop.
                switch(data.getInt("substep")) {
                    case 1:
                        do_score.add(new Entry(counter[0], (float)data.getDouble("score")));
                        // start, end and delta are declared in this case but their scope is the
                        // whole switch block, so the later cases assign them without redeclaring.
                        float start = (float)data.getDouble("startTimestamp");
                        float end = (float)data.getDouble("endTimestamp");
                        float delta = (end - start) / 1000f;
                        do_time.add(new Entry(counter[0], delta));
                        counter[0]++;
                        break;
                    case 2:
                        re_score.add(new Entry(counter[1], (float)data.getDouble("score")));
                            start = (float)data.getDouble("startTimestamp");
                            end = (float)data.getDouble("endTimestamp");
                            delta = (end - start) / 1000f;
                        re_time.add(new Entry(counter[1], delta));
                            counter[1]++;
                        break;
                    case 3:
                        mi_score.add(new Entry(counter[2], (float)data.getDouble("score")));
                        start = (float)data.getDouble("startTimestamp");
                        end = (float)data.getDouble("endTimestamp");
                        delta = (end - start) / 1000f;
                        mi_time.add(new Entry(counter[2], delta));
                        counter[2]++;
                        break;
                    case 4:
                        fa_score.add(new Entry(counter[3], (float)data.getDouble("score")));
                        start = (float)data.getDouble("startTimestamp");
                        end = (float)data.getDouble("endTimestamp");
                        delta = (end - start) / 1000f;
                        fa_time.add(new Entry(counter[3], delta));
                        counter[3]++;
                        break;
                    case 5:
                        sol_score.add(new Entry(counter[4], (float)data.getDouble("score")));
                        start = (float)data.getDouble("startTimestamp");
                        end = (float)data.getDouble("endTimestamp");
                        delta = (end - start) / 1000f;
                        sol_time.add(new Entry(counter[4], delta));
                        counter[4]++;
                        break;
                }
            }

            // The color index matches the note's position, so each note has the same color in the
            // score and time graphs.
            LineDataSet do_score_DataSet = createLineDataSet(do_score, getString(R.string.do_hz), 0);
            LineDataSet re_score_DataSet = createLineDataSet(re_score, getString(R.string.re_hz), 1);
            LineDataSet mi_score_DataSet = createLineDataSet(mi_score, getString(R.string.mi_hz), 2);
            LineDataSet fa_score_DataSet = createLineDataSet(fa_score, getString(R.string.fa_hz), 3);
            LineDataSet sol_score_DataSet = createLineDataSet(sol_score, getString(R.string.sol_hz), 4);
            LineDataSet do_time_DataSet = createLineDataSet(do_time, getString(R.string.do_s), 0);
            LineDataSet re_time_DataSet = createLineDataSet(re_time, getString(R.string.re_s), 1);
            LineDataSet mi_time_DataSet = createLineDataSet(mi_time, getString(R.string.mi_s), 2);
            LineDataSet fa_time_DataSet = createLineDataSet(fa_time, getString(R.string.fa_s), 3);
            LineDataSet sol_time_DataSet = createLineDataSet(sol_time, getString(R.string.sol_s), 4);
            // Adding order fixes the indexes 0 to 4 that the checkbox handler and toggleGraph use.
            scoreLines.add(do_score_DataSet);
            scoreLines.add(re_score_DataSet);
            scoreLines.add(mi_score_DataSet);
            scoreLines.add(fa_score_DataSet);
            scoreLines.add(sol_score_DataSet);
            timeLines.add(do_time_DataSet);
            timeLines.add(re_time_DataSet);
            timeLines.add(mi_time_DataSet);
            timeLines.add(fa_time_DataSet);
            timeLines.add(sol_time_DataSet);
        }
        catch (JSONException e) {
            // On a JSON error the sets are never added, leaving scoreLines and timeLines empty.
            e.printStackTrace();
        }

        // Only the score sets are plotted at first, matching step4ShowTime starting false.
        initializeLinechart(scoreLines, getString(R.string.score_notes), 2);
    }

    /**
     * color indexes ColorTemplate.COLORFUL_COLORS, so it must be a valid index into that array;
     * callers pass 0 to 4.
     */
    private LineDataSet createLineDataSet(ArrayList<Entry> dataset, String title, int color) {
        LineDataSet lineDataSet = new LineDataSet(dataset, title);
        lineDataSet.setLineWidth(2.5f);
        lineDataSet.setCircleRadius(5f);
        lineDataSet.setColor(ColorTemplate.COLORFUL_COLORS[color]);
        lineDataSet.setCircleColor(ColorTemplate.COLORFUL_COLORS[color]);
        lineDataSet.setDrawCircles(true);
        return lineDataSet;
    }

    /**
     * X labels are hidden because x values are only attempt order numbers; both y axes get a
     * DefaultValueFormatter with the given decimal count.
     */
    private void initializeLinechart(ArrayList<ILineDataSet> dataSets, String helptext, int decimalPlaces) {
        LineData line = new LineData(dataSets);
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setDrawGridLines(false);
        lineChart.getXAxis().setDrawLabels(false);
        Description description = new Description();
        description.setText(helptext);
        lineChart.setDescription(description);
        lineChart.getAxisLeft().setValueFormatter(new DefaultValueFormatter(decimalPlaces));
        lineChart.getAxisRight().setValueFormatter(new DefaultValueFormatter(decimalPlaces));
        lineChart.setData(line);
        // invalidate makes the chart redraw with the new data.
        lineChart.invalidate();
    }

    private void initializeSplitLinechart(ArrayList<ILineDataSet> dataSets, String helptext, int chartNumber, int decimalPlaces) {
        LineChart chart;
        // Zero selects splitChart1; any other value selects splitChart2.
        if(chartNumber == 0) {
            chart = splitChart1;
        }
        else {
            chart = splitChart2;
        }

        LineData line = new LineData(dataSets);
        chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        chart.getXAxis().setDrawGridLines(false);
        chart.getXAxis().setDrawLabels(false);
        Description description = new Description();
        description.setText(helptext);
        chart.setDescription(description);
        chart.getAxisLeft().setValueFormatter(new DefaultValueFormatter(decimalPlaces));
        chart.getAxisRight().setValueFormatter(new DefaultValueFormatter(decimalPlaces));
        chart.setData(line);
        chart.invalidate();
    }

    @Override
    public void onCheckedChanged(CompoundButton checkbox, boolean ischecked) {
        // Each checkbox maps to one fixed index, do 0 through sol 4, in whichever list
        // step4ShowTime says is on screen.
        switch(checkbox.getId()) {
            case R.id.progress_checkbox_do:
                if(step4ShowTime) {
                    timeLines.get(0).setVisible(ischecked);
                }
                else {
                    scoreLines.get(0).setVisible(ischecked);
                }
                break;

            case R.id.progress_checkbox_re:
                if(step4ShowTime) {
                    timeLines.get(1).setVisible(ischecked);
                }
                else {
                    scoreLines.get(1).setVisible(ischecked);
                }
                break;

            case R.id.progress_checkbox_mi:
                if(step4ShowTime) {
                    timeLines.get(2).setVisible(ischecked);
                }
                else {
                    scoreLines.get(2).setVisible(ischecked);
                }
                break;

            case R.id.progress_checkbox_fa:
                if(step4ShowTime) {
                    timeLines.get(3).setVisible(ischecked);
                }
                else {
                    scoreLines.get(3).setVisible(ischecked);
                }
                break;

            case R.id.progress_checkbox_sol:
                if(step4ShowTime) {
                    timeLines.get(4).setVisible(ischecked);
                }
                else {
                    scoreLines.get(4).setVisible(ischecked);
                }
                break;
        }

        // Redraws so the changed visibility shows at once.
        lineChart.invalidate();
    }

    public void toggleGraph(View view) {
        // Flipped before the checkboxes are reset below, so the listener calls those resets
        // trigger act on the newly shown set.
        step4ShowTime = !step4ShowTime;

        String description;
        if(step4ShowTime) {
            toggleGraphButton.setText(R.string.show_scoregraph);
            description = getString(R.string.stamina_3);
            // The new LineData wraps the same data set objects, so the visibility set on them next
            // shows in this chart.
            lineChart.setData(new LineData(timeLines));
            // All five lines are made visible again because checkbox changes while the other graph
            // was shown may have hidden some.
            timeLines.get(0).setVisible(true);
            timeLines.get(1).setVisible(true);
            timeLines.get(2).setVisible(true);
            timeLines.get(3).setVisible(true);
            timeLines.get(4).setVisible(true);
        }
        else {
            toggleGraphButton.setText(R.string.show_timegraph);
            description = getString(R.string.stamina_4);
            lineChart.setData(new LineData(scoreLines));
            scoreLines.get(0).setVisible(true);
            scoreLines.get(1).setVisible(true);
            scoreLines.get(2).setVisible(true);
            scoreLines.get(3).setVisible(true);
            scoreLines.get(4).setVisible(true);
        }

        // setChecked fires onCheckedChanged only for boxes whose state actually changes; those
        // calls set visible lines in the newly shown set, consistent with the reset above.
        doCB.setChecked(true);
        reCB.setChecked(true);
        miCB.setChecked(true);
        faCB.setChecked(true);
        solCB.setChecked(true);

        Description diagramDescription = new Description();
        diagramDescription.setText(description);
        lineChart.setDescription(diagramDescription);
        // fitScreen resets any zoom or pan from the previous graph before the redraw.
        lineChart.fitScreen();
        lineChart.invalidate();
    }
}
