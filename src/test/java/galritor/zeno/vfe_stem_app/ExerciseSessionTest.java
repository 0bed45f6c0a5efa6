/*
 * Drives one patient through a whole exercise session under Robolectric and then checks what
 * reached the server. The patient logs in, starts from home, passes the intro and records each
 * step until the feedback screen appears. The loop carries the current StepActivity forward. Each
 * recording yields a StepResultActivity whose intent gives the step, run and substep, and the
 * order of those is compared with the sixteen expected results. The date taken from an audio file
 * name is reused to ask AudiofileController for that day's files.
 */
package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import galritor.zeno.vfe_stem_app.activities.patient.FeedbackActivity;
import galritor.zeno.vfe_stem_app.activities.patient.IntroActivity;
import galritor.zeno.vfe_stem_app.activities.patient.PatientMainActivity;
import galritor.zeno.vfe_stem_app.activities.patient.StepActivity;
import galritor.zeno.vfe_stem_app.activities.patient.StepResultActivity;
import galritor.zeno.vfe_stem_app.api.controllers.AudioPitchpointsController;
import galritor.zeno.vfe_stem_app.api.controllers.AudiofileController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ExerciseSessionTest extends AppTest {

    @Test
    public void patientDoesAWholeSessionAndIsRewarded() throws Exception {
        String email = uniqueEmail("zanger");
        int id = createUser(email, "geheim1", 0, 0, -1);
        allowRecording();
        // The pitch given here is what the end of the test expects back as the target, minimum and
        // maximum pitch of the stored step 1 and step 4 points.
        singTone(261.6);

        PatientMainActivity home = next(logIn(email, "geheim1"), PatientMainActivity.class);
        click(home, R.id.patient_main_circularbutton_start);
        // Lets 1100 ms of scheduler time pass between the start tap and the check for
        // IntroActivity.
        idleFor(1100);
        IntroActivity intro = next(home, IntroActivity.class);
        click(intro, R.id.intro_button_start);
        StepActivity step = next(intro, StepActivity.class);

        // The help button must open a dialog whose first tip is visible, and once that dialog is
        // dismissed the hint button on the step screen must stay visible.
        step.findViewById(R.id.step_imagebutton_help).performClick();
        View firstTip = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_constraintlayout_1);
        assertEquals(View.VISIBLE, firstTip.getVisibility());
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(View.VISIBLE, step.findViewById(R.id.hintview_imagebutton).getVisibility());

        String today = null;
        FeedbackActivity feedback = null;
        List<String> order = new ArrayList<>();
        // The counter only decides which screen follows a result; the loop ends because feedback
        // is set after the sixteenth recording.
        for (int recording = 1; feedback == null; recording++) {
            StepResultActivity result = recordStep(step);
            int stepNumber = result.getIntent().getIntExtra("step", -1);
            // Builds a key step.run.substep; a missing substep reads as 0, so the first step 1
            // result gives "1.1.0".
            order.add(stepNumber + "." + result.getIntent().getIntExtra("run", -1) + "."
                    + result.getIntent().getIntExtra("substep", 0));
            // Only step 4 results show the pitch line chart; every other step hides it.
            assertEquals(stepNumber == 4 ? View.VISIBLE : View.GONE,
                    result.findViewById(R.id.step_result_linechart).getVisibility());
            String audiofile = result.getIntent().getStringExtra("audiofile");
            // The greedy prefix makes the regex take the last underscore-bounded triple of
            // dash-separated numbers, e.g. "..._2025-3-5_..." becomes "2025-3-5"; the last
            // iteration's value is the one used after the loop.
            today = audiofile.replaceAll(".*_(\\d+)-(\\d+)-(\\d+)_.*", "$1-$2-$3");
            // The local recording must be a WAV file (RIFF at byte 0, WAVE at byte 8), and a
            // sibling file with ".mp3" appended must start with an ID3 tag.
            byte[] wave = Files.readAllBytes(new File(audiofile).toPath());
            assertEquals("RIFF", new String(wave, 0, 4, "US-ASCII"));
            assertEquals("WAVE", new String(wave, 8, 4, "US-ASCII"));
            byte[] mp3 = Files.readAllBytes(new File(audiofile + ".mp3").toPath());
            assertEquals("ID3", new String(mp3, 0, 3, "US-ASCII"));
            click(result, R.id.step_result_button_next);
            if (recording == 16) {
                feedback = next(result, FeedbackActivity.class);
            } else {
                step = next(result, StepActivity.class);
            }
        }
        // Steps 1 to 3 have two runs each, and step 4 alternates runs 1 and 2 for each of substeps
        // 1 to 5.
        assertEquals(Arrays.asList("1.1.0", "1.2.0", "2.1.0", "2.2.0", "3.1.0", "3.2.0", "4.1.1", "4.2.1", "4.1.2", "4.2.2",
                "4.1.3", "4.2.3", "4.1.4", "4.2.4", "4.1.5", "4.2.5"), order);
        String[] ymd = today.split("-");
        // Zero-pads month and day, so "2025-3-5" becomes "2025-03-05" before it is used as the
        // date of the server query.
        String date = ymd[0] + "-" + String.format("%02d-%02d", Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));

        ImageView reward = feedback.findViewById(R.id.feedback_imageview);
        assertEquals(View.VISIBLE, reward.getVisibility());
        assertEquals(R.drawable.ladies_1, shadowOf(reward.getDrawable()).getCreatedFromResId());
        click(feedback, R.id.feedback_button_next);
        next(feedback, PatientMainActivity.class);

        JSONArray files = askList(answer -> AudiofileController.getAllAudiofilesForDate(date, id, answer));
        JSONArray step4Points = askList(answer -> AudioPitchpointsController.getMetadata(4, id, answer));
        // One stored file per recording: sixteen in all, and the first is stored under an .mp3
        // path.
        assertEquals(16, files.length());
        assertTrue(files.getJSONObject(0).getString("path").endsWith(".mp3"));
        // Step 1 first plays do, and the patient sings it: the target is that tone, not the next.
        JSONArray step1Points = askList(answer -> AudioPitchpointsController.getMetadata(1, id, answer));
        assertEquals(261.6, step1Points.getJSONObject(0).getDouble("targetpitch"), 0.01);
        // Ten step 4 point sets: five substeps, each with two runs.
        assertEquals(10, step4Points.length());
        assertEquals(261.6, step4Points.getJSONObject(0).getDouble("targetpitch"), 0.01);
        // The minimum and maximum pitch only need to lie within 2 Hz of the sung tone, while the
        // target must match it within 0.01.
        assertEquals(261.6, step4Points.getJSONObject(0).getDouble("minpitch"), 2);
        assertEquals(261.6, step4Points.getJSONObject(0).getDouble("maxpitch"), 2);
    }
}
