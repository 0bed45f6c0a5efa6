/*
 * Tests the exercise reminders. After boot, an alarm is scheduled. Firing it registers the
 * AlertService job with a 15-minute period. Each run of the job decides from the clock and the
 * logged-in patient's recordings whether to post a reminder. runJob starts the job, expects it to
 * finish only after idle lets the server answer, and returns how many notifications are showing.
 * Notifications are not cleared between runs within a test, so each count includes earlier
 * reminders.
 */
package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import galritor.zeno.vfe_stem_app.helpers.alerts.AlertAlarm;
import galritor.zeno.vfe_stem_app.helpers.alerts.AlertService;
import galritor.zeno.vfe_stem_app.helpers.LocalData;
import galritor.zeno.vfe_stem_app.helpers.alerts.BootReceiver;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

public class RemindersTest extends AppTest {

    @Test
    public void afterBootTheJobRemindsAPatientWhoDidNotExerciseToday() throws Exception {
        // clockAtHour sets the hour, and the patient's last recording is one day earlier at about
        // that time.
        clockAtHour(10);
        patientWhoLastExercised(-1, 1, 0);

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the next scheduled alarm runs what the alarm would run when it goes off, which
        // should schedule the job.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(AlertAlarm.ALERT_JOB);
        assertNotNull(job);
        assertEquals(AlertService.class.getName(), job.getService().getClassName());
        // 15 * 60 * 1000 = 900000 ms, a 15-minute period.
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());

        // The first run posts one reminder with the general title and one of the ten texts.
        assertEquals(1, runJob());
        Notification reminder = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.alert_general_3), shadowOf(reminder).getContentTitle());
        assertTrue(Arrays.asList(app.getString(R.string.alert_1), app.getString(R.string.alert_2), app.getString(R.string.alert_3),
                app.getString(R.string.alert_4), app.getString(R.string.alert_5), app.getString(R.string.alert_6),
                app.getString(R.string.alert_7), app.getString(R.string.alert_8), app.getString(R.string.alert_9),
                app.getString(R.string.alert_10)).contains(shadowOf(reminder).getContentText().toString()));
        // One reminder per last session: the next run of the job on the same day stays silent.
        assertEquals(1, runJob());
    }

    @Test
    public void remindersKeepToTheirHours() throws Exception {
        clockAtHour(23);
        patientWhoLastExercised(-1, 1, 0);
        // The last recording was yesterday, but at 23:00 no reminder is posted.
        assertEquals("not after 22:00", 0, runJob());

        clockAtHour(12);
        // The last recording was an hour ago.
        patientWhoLastExercised(0, 1, -1);
        assertEquals("not within 4 hours of the last session", 0, runJob());

        // At 12:00, five hours back is 7:00. That is past the 4-hour gap, but with only one
        // recording today the reminder waits until 14:00.
        patientWhoLastExercised(0, 1, -5);
        assertEquals("one recording today: not before 14:00", 0, runJob());

        clockAtHour(15);
        patientWhoLastExercised(0, 1, -5);
        // This count of 1 is the first reminder in this test.
        assertEquals("one recording today, 5 hours ago, after 14:00", 1, runJob());

        patientWhoLastExercised(0, 3, -5);
        // The count stays at 1 because the reminder from the case above is still showing, so this
        // patient, with three recordings today, posts nothing new.
        assertEquals("three recordings today: done", 1, runJob());
    }

    @Test
    public void aRepeatHeldBackBeforeEightComesLaterThatDay() throws Exception {
        clockAtHour(10);
        patientWhoLastExercised(-1, 1, 0);
        assertEquals(1, runJob());
        // The second run on the same day posts nothing new.
        runJob();
        // The first repeat was noted on an earlier day; today's has not been shown yet.
        LocalData.storeString("lastNotificationDate", "01-01-2000", app);
        // Cancelling all notifications lets the counts below show only the new reminders.
        notifications().cancelAll();

        clockAtHour(7);
        assertEquals("not before 8:00", 0, runJob());
        clockAtHour(8);
        assertEquals("from 8:00", 1, runJob());
    }

    /** A logged-in patient with step 1 recordings made days and hours from now, the last one last. */
    private void patientWhoLastExercised(int days, int recordings, int hours) throws Exception {
        // Each call creates a new patient and logs in as them, so the job then looks at this
        // patient's recordings.
        String email = uniqueEmail("herinnering");
        int id = createUser(email, "geheim1", 0, 0, -1);
        logIn(email, "geheim1");
        // i counts down, so the minute offsets run from -recordings up to -1, and the last upload
        // is the latest. With three recordings the offsets are -3, -2 and -1 minutes.
        for (int i = recordings; i > 0; i--) {
            Calendar when = Calendar.getInstance();
            when.add(Calendar.DAY_OF_MONTH, days);
            when.add(Calendar.HOUR_OF_DAY, hours);
            when.add(Calendar.MINUTE, -i);
            uploadRecording(id, 1, 1, -1, when);
        }
    }

    /** Runs the reminder job once and tells how many reminders are showing. */
    private int runJob() {
        AlertService service = Robolectric.buildService(AlertService.class).create().get();
        // The job is started with null parameters and must stay unfinished until the server
        // answers.
        service.onStartJob(null);
        assertFalse("finished before the server answered", shadowOf(service).getIsJobFinished());
        idle();
        assertTrue(shadowOf(service).getIsJobFinished());
        return shadowOf(notifications()).getAllNotifications().size();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
