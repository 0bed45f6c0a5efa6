/*
 * Tests the progress screens opened from the progress menu. Pitch points uploaded for a patient
 * are expected to appear as chart lines, with one point per run and labels taken from string
 * resources. Step 1 shows a stamina chart. Step 2 shows a split view with a pitch chart and a
 * stamina chart. Step 3, which has no uploads, shows the no-data text. Step 4 shows one line per
 * note: the lines switch between score and time, and checkboxes hide lines. The private helpers
 * turn each chart into strings that can be compared with assertEquals.
 */
package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import galritor.zeno.vfe_stem_app.activities.shared.ProgressActivity;
import galritor.zeno.vfe_stem_app.activities.shared.ProgressMenuActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProgressTest extends AppTest {

    @Test
    public void progressMenuShowsTheChartsOfEachStep() throws Exception {
        int patient = createUser(uniqueEmail("patient"), "geheim1", 1, 0, -1);
        // The expected charts show how these arguments are read: run, step, note, start and end in
        // milliseconds, lowest and highest pitch, and score. For example, run 1 of step 1 spans
        // 1000 to 3500, which shows up as the point 1:2.5 on the stamina line.
        uploadPitchpoints(patient, 1, 1, 1, 1000, 3500, 200, 260, 0.5);
        uploadPitchpoints(patient, 2, 1, 1, 0, 4000, 210, 250, 0.7);
        uploadPitchpoints(patient, 1, 2, 1, 0, 2000, 180, 320, 0.6);
        uploadPitchpoints(patient, 2, 2, 1, 500, 3500, 150, 350, 0.8);
        ProgressMenuActivity menu = openMenu(patient);

        ProgressActivity step1 = openStep(menu, R.id.progress_menu_button_step_1);
        assertEquals(View.VISIBLE, step1.findViewById(R.id.progress_constraintlayout_content).getVisibility());
        // Stamina is the span in seconds at each run: (3500 - 1000) / 1000 = 2.5 for run 1 and
        // 4000 / 1000 = 4.0 for run 2.
        assertEquals(Arrays.asList(line(R.string.stamina, "1:2.5 2:4.0")), lines(step1, R.id.progress_linechart));

        ProgressActivity step2 = openStep(menu, R.id.progress_menu_button_step_2);
        assertEquals(View.VISIBLE, step2.findViewById(R.id.progress_constraintlayout_splitgraph).getVisibility());
        // The pitch chart has two lines, lowest and highest per run. The stamina chart of run 2 is
        // (3500 - 500) / 1000 = 3.0.
        assertEquals(Arrays.asList(line(R.string.pitch_lowest, "1:180.0 2:150.0"),
                line(R.string.pitch_highest, "1:320.0 2:350.0")), lines(step2, R.id.progress_linechart_split_1));
        assertEquals(Arrays.asList(line(R.string.stamina, "1:2.0 2:3.0")), lines(step2, R.id.progress_linechart_split_2));

        ProgressActivity step3 = openStep(menu, R.id.progress_menu_button_step_3);
        // No step 3 points were uploaded, so the no-data text is expected instead of a chart.
        assertEquals(View.VISIBLE, step3.findViewById(R.id.progress_textview_nodata).getVisibility());
    }

    @Test
    public void step4SwitchesBetweenScoreAndTimeLinesAndHidesUncheckedNotes() throws Exception {
        int patient = createUser(uniqueEmail("patient"), "geheim1", 1, 0, -1);
        // Uploads come in note order 1, 3, 1, 2, 4, 5. The chart still lists one line per note
        // from do to sol, and do gets points for both of its runs.
        uploadPitchpoints(patient, 1, 4, 1, 0, 2000, 250, 270, 0.5);
        uploadPitchpoints(patient, 1, 4, 3, 0, 1500, 320, 340, 0.25);
        uploadPitchpoints(patient, 2, 4, 1, 0, 3000, 255, 265, 0.75);
        uploadPitchpoints(patient, 1, 4, 2, 0, 2000, 280, 300, 0.2);
        uploadPitchpoints(patient, 1, 4, 4, 0, 4000, 340, 360, 0.4);
        uploadPitchpoints(patient, 1, 4, 5, 0, 5000, 380, 400, 0.5);
        ProgressActivity step4 = openStep(openMenu(patient), R.id.progress_menu_button_step_4);
        assertEquals(View.VISIBLE, step4.findViewById(R.id.progress_constraintlayout_checkboxes).getVisibility());
        List<String> scores = Arrays.asList(line(R.string.do_hz, "1:0.5 2:0.75"),
                line(R.string.re_hz, "1:0.2"), line(R.string.mi_hz, "1:0.25"),
                line(R.string.fa_hz, "1:0.4"), line(R.string.sol_hz, "1:0.5"));
        assertEquals(scores, lines(step4, R.id.progress_linechart));

        // Unchecking re hides only the second line and leaves the others visible.
        click(step4, R.id.progress_checkbox_re);
        assertEquals(Arrays.asList(true, false, true, true, true), visible(step4));

        // The toggle switches to time lines, which use the same seconds-per-run values. For
        // example, mi spans 0 to 1500, giving 1.5. The button then offers the score graph.
        click(step4, R.id.progress_button_togglegraph);
        assertEquals(app.getString(R.string.show_scoregraph), text(step4, R.id.progress_button_togglegraph));
        assertEquals(Arrays.asList(line(R.string.do_s, "1:2.0 2:3.0"),
                line(R.string.re_s, "1:2.0"), line(R.string.mi_s, "1:1.5"),
                line(R.string.fa_s, "1:4.0"), line(R.string.sol_s, "1:5.0")),
                lines(step4, R.id.progress_linechart));
        // After the switch every line is visible again, even though the re box stays checked.
        assertEquals(Arrays.asList(true, true, true, true, true), visible(step4));
        assertTrue(((CheckBox) step4.findViewById(R.id.progress_checkbox_re)).isChecked());
        click(step4, R.id.progress_checkbox_sol);
        assertEquals(Arrays.asList(true, true, true, true, false), visible(step4));

        // Toggling back brings back exactly the score lines, all of them visible.
        click(step4, R.id.progress_button_togglegraph);
        assertEquals(app.getString(R.string.show_timegraph), text(step4, R.id.progress_button_togglegraph));
        assertEquals(scores, lines(step4, R.id.progress_linechart));
        assertEquals(Arrays.asList(true, true, true, true, true), visible(step4));
    }

    /**
     * The result matches the format that lines builds, a label followed by x:y points, for example
     * the stamina label followed by " 1:2.5 2:4.0".
     */
    private String line(int label, String points) {
        return app.getString(label) + " " + points;
    }

    /**
     * The menu gets the patient's id and a first and last name as intent extras.
     */
    private ProgressMenuActivity openMenu(int patient) {
        Intent intent = new Intent(app, ProgressMenuActivity.class).putExtra("id", patient)
                .putExtra("firstname", "Jan").putExtra("lastname", "Peeters");
        return Robolectric.buildActivity(ProgressMenuActivity.class, intent).setup().get();
    }

    /**
     * The click starts the step's activity, and next returns that ProgressActivity.
     */
    private static ProgressActivity openStep(ProgressMenuActivity menu, int button) {
        click(menu, button);
        return next(menu, ProgressActivity.class);
    }

    /** Each line of the chart as its label and its x:y points. */
    private static List<String> lines(ProgressActivity progress, int chart) {
        List<String> lines = new ArrayList<>();
        for (ILineDataSet set : ((LineChart) progress.findViewById(chart)).getData().getDataSets()) {
            StringBuilder line = new StringBuilder(((LineDataSet) set).getLabel());
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry entry = set.getEntryForIndex(i);
                // x is cast to int so runs print as 1 and 2, while y keeps its float form, such as
                // 2.5 or 180.0, as in the expected strings.
                line.append(' ').append((int) entry.getX()).append(':').append(entry.getY());
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /**
     * The flags come in data set order, which is the do-to-sol order used by the asserts.
     */
    private static List<Boolean> visible(ProgressActivity progress) {
        List<Boolean> visible = new ArrayList<>();
        for (ILineDataSet set : ((LineChart) progress.findViewById(R.id.progress_linechart)).getData().getDataSets()) {
            visible.add(set.isVisible());
        }
        return visible;
    }
}
