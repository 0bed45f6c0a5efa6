/*
 * Checks the patient home screen. A logged-in patient is greeted and can open statistics and
 * logout. The start button is governed by the times of the day's earlier recordings: a rest
 * countdown applies for two hours after a recording, and three recordings today finish the day.
 * Each case uses homeAfter, which creates a new patient, uploads step 1 run 1 recordings at times
 * made by minutesAgo and logs that patient in. The clock is fixed at 20:00, so recordings up to
 * 300 minutes old still fall on the same day.
 */
package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import galritor.zeno.vfe_stem_app.activities.patient.PatientMainActivity;
import galritor.zeno.vfe_stem_app.activities.shared.LoggingOutActivity;
import galritor.zeno.vfe_stem_app.activities.shared.PatientDetailActivity;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import java.util.Calendar;

import org.junit.Test;

public class PatientHomeTest extends AppTest {

    @Test
    public void patientIsWelcomedAndOpensStatisticsAndLogout() throws Exception {
        String email = uniqueEmail("patient");
        int id = createUser(email, "geheim1", 0, 0, -1);
        PatientMainActivity home = next(logIn(email, "geheim1"), PatientMainActivity.class);
        assertEquals(app.getString(R.string.hello), text(home, R.id.patient_main_textview_welcome_message));
        assertEquals("Jan!", text(home, R.id.patient_main_textview_welcome_name));
        assertEquals(View.VISIBLE, home.findViewById(R.id.patient_main_circularbutton_start).getVisibility());

        click(home, R.id.patient_main_button_statistics);
        PatientDetailActivity statistics = next(home, PatientDetailActivity.class);
        assertEquals(id, statistics.getIntent().getIntExtra("id", -1));
        assertEquals("Jan Peeters", text(statistics, R.id.patient_details_textview_name));
        // The default is true, so reading false proves that the extra was explicitly set to false.
        assertFalse(statistics.getIntent().getBooleanExtra("isLogopedist", true));
        // Patients get no QR toggle on their own statistics screen.
        assertEquals(View.GONE, statistics.findViewById(R.id.patient_details_button_toggleqr).getVisibility());

        click(home, R.id.patient_main_button_logout);
        LoggingOutActivity logout = next(home, LoggingOutActivity.class);
        assertEquals(app.getString(R.string.logout_confirm_patient), text(logout, R.id.loggingout_textview_message));
    }

    @Test
    public void homeRestsTwoHoursAfterARecordingAndIsFinishedAfterThreeSessionsToday() throws Exception {
        clockAtHour(20);

        PatientMainActivity resting = homeAfter(minutesAgo(30));
        String countdown = text(resting, R.id.patient_main_textview_rest_countdown);
        // A recording 30 minutes ago leaves about 1:30 of the two-hour rest, so the countdown must
        // read 01:mm:ss.
        assertTrue(countdown, countdown.matches("01:[0-5]\\d:[0-5]\\d"));
        assertEquals(View.VISIBLE, resting.findViewById(R.id.patient_main_constraintlayout_rest).getVisibility());
        assertEquals(View.GONE, resting.findViewById(R.id.patient_main_circularbutton_start).getVisibility());
        assertEquals(View.GONE, resting.findViewById(R.id.patient_main_textview_finished).getVisibility());

        // Recordings at 15:00, 16:00 and 17:00 make three for today, so the day is finished.
        PatientMainActivity finished = homeAfter(minutesAgo(300), minutesAgo(240), minutesAgo(180));
        assertFinished(finished);

        // Even with the last recording only 30 minutes old, three recordings today show "finished"
        // rather than the rest countdown.
        PatientMainActivity finishedJustNow = homeAfter(minutesAgo(300), minutesAgo(240), minutesAgo(30));
        assertFinished(finishedJustNow);

        // 180 minutes is past the two-hour rest, so start is offered again.
        PatientMainActivity ready = homeAfter(minutesAgo(180));
        assertEquals(View.VISIBLE, ready.findViewById(R.id.patient_main_circularbutton_start).getVisibility());
        assertEquals(View.GONE, ready.findViewById(R.id.patient_main_constraintlayout_rest).getVisibility());
        assertEquals(View.GONE, ready.findViewById(R.id.patient_main_textview_finished).getVisibility());
    }

    private void assertFinished(PatientMainActivity home) {
        assertEquals(View.VISIBLE, home.findViewById(R.id.patient_main_textview_finished).getVisibility());
        assertEquals(app.getString(R.string.finished_for_today), text(home, R.id.patient_main_textview_finished));
        assertEquals(View.GONE, home.findViewById(R.id.patient_main_constraintlayout_rest).getVisibility());
        // Only requires that the start button is not visible; gone and invisible both pass.
        assertFalse(home.findViewById(R.id.patient_main_circularbutton_start).getVisibility() == View.VISIBLE);
    }

    /** A new patient whose step 1 run 1 recordings were made at the given times logs in. */
    private PatientMainActivity homeAfter(Calendar... recordings) throws Exception {
        String email = uniqueEmail("patient");
        int id = createUser(email, "geheim1", 1, 0, -1);
        for (Calendar when : recordings) {
            uploadRecording(id, 1, 1, -1, when);
        }
        // Clears the stored credentials of the previous patient, since one test calls this helper
        // several times.
        LocalData.deleteLocalCredentials(app);
        return next(logIn(email, "geheim1"), PatientMainActivity.class);
    }

    private static Calendar minutesAgo(int minutes) {
        // The times are counted back from the current time of Calendar.getInstance().
        Calendar when = Calendar.getInstance();
        when.add(Calendar.MINUTE, -minutes);
        return when;
    }
}
