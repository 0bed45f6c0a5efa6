/*
 * Covers the patient detail screen as a logopedist and the screens it leads to. A day picked in
 * the calendar loads into a list of sessions, and a session button opens that day's recordings. A
 * recording's mp3 is only found on disk after its play button has been pressed. The tests also
 * cover how recordings are split into sessions and runs by time, and the toggle between calendar
 * and QR code. Recordings are uploaded with fixed timestamps so that dates and times can be
 * asserted exactly. selectDay reaches the CalendarView listener through reflection, and decode
 * reads the QR image back with ZXing.
 */
package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import galritor.zeno.vfe_stem_app.activities.shared.DayDetailActivity;
import galritor.zeno.vfe_stem_app.activities.shared.DayDetailSessionActivity;
import galritor.zeno.vfe_stem_app.activities.shared.DayDetailStep4Activity;
import galritor.zeno.vfe_stem_app.activities.shared.PatientDetailActivity;
import galritor.zeno.vfe_stem_app.api.controllers.AudiofileController;
import galritor.zeno.vfe_stem_app.helpers.Constants;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PatientDetailTest extends AppTest {

    @Test
    public void logopedistOpensADayFromTheCalendarAndPlaysItsRecordings() throws Exception {
        int patient = createUser(uniqueEmail("patient"), "geheim1", 1, 0, -1);
        // The returned names are used below to find the local copies that playback leaves behind.
        String step1Name = uploadRecording(patient, 1, 1, -1, new GregorianCalendar(2025, Calendar.MARCH, 5, 9, 5, 0));
        String step2Name = uploadRecording(patient, 1, 2, -1, new GregorianCalendar(2025, Calendar.MARCH, 5, 9, 6, 0));
        uploadRecording(patient, 1, 4, 1, new GregorianCalendar(2025, Calendar.MARCH, 5, 9, 8, 0));
        allowRecording();
        PatientDetailActivity detail = openAsLogopedist(patient);
        // The calendar must be laid out with a real height, not only be present.
        assertTrue(detail.findViewById(R.id.patient_details_calendarview).getHeight() > 0);
        selectDay(detail.findViewById(R.id.patient_details_calendarview), 2025, Calendar.MARCH, 5);
        // DayDetailActivity first serves as the loading screen and then hands over to the session
        // list.
        DayDetailActivity loading = next(detail, DayDetailActivity.class);
        DayDetailSessionActivity sessions = next(loading, DayDetailSessionActivity.class);
        // The selected day is shown in dd/MM/yyyy form.
        assertEquals("05/03/2025", text(sessions, R.id.daydetail_sessions_textview_date));

        click(sessions, R.id.daydetail_button_session1_first);
        DayDetailActivity day = next(sessions, DayDetailActivity.class);
        View player = day.findViewById(R.id.dayoverview_audioplayerview_step1);
        // The player shows the time of day at which the step 1 recording was uploaded.
        assertEquals("09:05:00", text(player, R.id.audioplayerview_textview_time));
        // The progress text must sit below the time text, not overlap it.
        assertTrue(player.findViewById(R.id.audioplayerview_textview_progress).getTop()
                >= player.findViewById(R.id.audioplayerview_textview_time).getBottom());
        // No step 3 recording was uploaded, so its "not made" text is shown.
        assertEquals(View.VISIBLE, day.findViewById(R.id.dayoverview_textview_notmade_step3).getVisibility());

        // The local copy is expected under the recordings folder, with the uploaded name's ".3gp"
        // replaced by ".mp3".
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                Constants.DIRECTORY_AUDIORECORDINGS + "/" + step1Name.replace(".3gp", ".mp3"));
        // The mp3 is absent before playback and present afterwards, so pressing play is what puts
        // it on disk.
        assertFalse(file.exists());
        ImageButton play = player.findViewById(R.id.audioplayerview_imagebutton_play);
        play.performClick();
        idle();
        assertTrue(file.exists());
        assertEquals(R.drawable.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        // A server path with a backslash between folder and name names the same file.
        JSONObject step2 = askList(answer -> AudiofileController.getAllAudiofilesForDate("2025-03-05", patient, 2, answer))
                .getJSONObject(0);
        // Rewrites every forward slash in the server path to a backslash before the screen
        // receives it.
        step2.put("path", step2.getString("path").replace("/", "\\"));
        // A second day screen is built from that single step 2 exercise alone.
        DayDetailActivity other = Robolectric.buildActivity(DayDetailActivity.class, new Intent(app, DayDetailActivity.class)
                .putExtra("exercises", new JSONArray().put(step2).toString())).setup().get();
        other.findViewById(R.id.dayoverview_audioplayerview_step2).findViewById(R.id.audioplayerview_imagebutton_play).performClick();
        idle();
        // The backslash path must still lead to a plain file name in the same folder as the step 1
        // copy.
        assertTrue(new File(file.getParentFile(), step2Name.replace(".3gp", ".mp3")).exists());

        click(day, R.id.dayoverview_button_step4);
        DayDetailStep4Activity step4 = next(day, DayDetailStep4Activity.class);
        assertEquals("09:08:00", text(step4.findViewById(R.id.dayoverviewstep4_audioplayerview), R.id.audioplayerview_textview_time));
    }

    @Test
    public void sessionButtonsHandOverEachSessionsRunInTimeOrder() throws Exception {
        // Session starts 09:05:00 and 10:00:00 split these into session 1 (ids 5, 6, 4, 2, 7) and
        // session 2 (ids 1, 3). Run 1 goes to the first button and run 2 to the second, each in
        // time order. So session 1 first is 5, 6, 4; session 1 second is 2, 7; session 2 first is
        // 1, 3; and session 2 second is empty.
        JSONArray exercises = new JSONArray()
                .put(recording(1, "10:00:00", 1, 1))
                .put(recording(2, "09:20:00", 1, 2))
                .put(recording(3, "10:00:30", 2, 1))
                .put(recording(4, "09:06:10", 3, 1))
                .put(recording(5, "09:05:00", 1, 1))
                .put(recording(6, "09:05:40", 2, 1))
                .put(recording(7, "09:21:00", 2, 2));
        Intent intent = new Intent(app, DayDetailSessionActivity.class).putExtra("exercises", exercises.toString())
                .putExtra("sessions", new ArrayList<>(Arrays.asList("09:05:00", "10:00:00"))).putExtra("date", "05/03/2025");
        DayDetailSessionActivity sessions = Robolectric.buildActivity(DayDetailSessionActivity.class, intent).setup().get();
        idle();
        assertEquals(app.getString(R.string.session2_started_at) + " 10:00:00", text(sessions, R.id.daydetail_textview_session2));
        assertTrue(sessions.findViewById(R.id.daydetail_button_session1_first).isEnabled());
        assertTrue(sessions.findViewById(R.id.daydetail_button_session1_second).isEnabled());
        assertTrue(sessions.findViewById(R.id.daydetail_button_session2_first).isEnabled());
        // Session 2 has no run 2 recordings, so its second button is disabled.
        assertFalse(sessions.findViewById(R.id.daydetail_button_session2_second).isEnabled());

        assertEquals(Arrays.asList(5, 6, 4), handedOver(sessions, R.id.daydetail_button_session1_first));
        assertEquals(Arrays.asList(2, 7), handedOver(sessions, R.id.daydetail_button_session1_second));
        assertEquals(Arrays.asList(1, 3), handedOver(sessions, R.id.daydetail_button_session2_first));
        // A direct call on the disabled button still starts DayDetailActivity, with an empty list.
        assertEquals(Arrays.asList(), handedOver(sessions, R.id.daydetail_button_session2_second));
    }

    @Test
    public void logopedistTogglesBetweenAPatientsQRCodeAndCalendar() throws Exception {
        String email = uniqueEmail("patient");
        int patient = createUser(email, "geheim1", 1, 0, -1);
        uploadRecording(patient, 1, 1, -1, Calendar.getInstance());
        PatientDetailActivity detail = openAsLogopedist(patient);
        Button toggle = detail.findViewById(R.id.patient_details_button_toggleqr);
        ImageView qrCode = detail.findViewById(R.id.patient_details_imageview_qrcode);
        View calendar = detail.findViewById(R.id.patient_details_calendarview);
        assertEquals(View.VISIBLE, calendar.getVisibility());

        click(detail, R.id.patient_details_button_toggleqr);
        assertEquals(app.getString(R.string.show_calendar), toggle.getText().toString());
        assertEquals(View.VISIBLE, qrCode.getVisibility());
        assertEquals(View.GONE, calendar.getVisibility());
        // The QR code must decode to the patient's email and the hashPassword value of the
        // password, joined as query-style pairs.
        assertEquals("email=" + email + "&token=" + LocalData.hashPassword("geheim1"), decode(qrCode));

        click(detail, R.id.patient_details_button_toggleqr);
        assertEquals(app.getString(R.string.show_qr_code), toggle.getText().toString());
        assertEquals(View.GONE, qrCode.getVisibility());
        assertEquals(View.VISIBLE, calendar.getVisibility());

        // With the server unreachable, a third toggle towards the QR code ends in a server_error
        // toast and leaves the progress bar hidden.
        serverAt("http://127.0.0.1:1");
        click(detail, R.id.patient_details_button_toggleqr);
        assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, detail.findViewById(R.id.patient_details_progressbar).getVisibility());
    }

    /** The detail screen as a row of the logopedist's patient list opens it. */
    private PatientDetailActivity openAsLogopedist(int patient) {
        Intent intent = new Intent(app, PatientDetailActivity.class).putExtra("id", patient)
                .putExtra("firstname", "Jan").putExtra("lastname", "Peeters").putExtra("isLogopedist", true);
        PatientDetailActivity detail = Robolectric.buildActivity(PatientDetailActivity.class, intent).setup().get();
        // Lets the requests the screen starts on creation finish before it is returned.
        idle();
        return detail;
    }

    /**
     * Only id, time, step and run are set; the session screen's grouping and ordering in this test
     * depend on nothing else.
     */
    private static JSONObject recording(int id, String time, int step, int run) throws Exception {
        return new JSONObject().put("id", id).put("time", time).put("step", step).put("run", run);
    }

    /** The ids of the recordings the given button hands to DayDetailActivity. */
    private static List<Integer> handedOver(DayDetailSessionActivity sessions, int button) throws Exception {
        // Calls the click handler directly with the button's view, so that disabled buttons can be
        // tested too; the started intent is then read from the shadow.
        sessions.sessionClicked(sessions.findViewById(button));
        Intent intent = shadowOf(sessions).getNextStartedActivity();
        assertEquals(DayDetailActivity.class.getName(), intent.getComponent().getClassName());
        JSONArray exercises = new JSONArray(intent.getStringExtra("exercises"));
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < exercises.length(); i++) {
            ids.add(exercises.getJSONObject(i).getInt("id"));
        }
        return ids;
    }

    /** Delivers a tap on a day as the CalendarView does, to the listener the app registered. */
    private static void selectDay(CalendarView calendar, int year, int month, int day) throws Exception {
        assertEquals(View.VISIBLE, calendar.getVisibility());
        // Reads the private mDelegate field of CalendarView, then that delegate's
        // mOnDateChangeListener. This depends on those field names in the framework classes
        // Robolectric loads.
        Field field = CalendarView.class.getDeclaredField("mDelegate");
        field.setAccessible(true);
        Object delegate = field.get(calendar);
        Field listener = delegate.getClass().getDeclaredField("mOnDateChangeListener");
        listener.setAccessible(true);
        ((CalendarView.OnDateChangeListener) listener.get(delegate)).onSelectedDayChange(calendar, year, month, day);
        idle();
    }

    private static String decode(ImageView image) throws Exception {
        // The QR image is expected to be a BitmapDrawable; its pixels are copied row by row into
        // one ARGB array of width × height.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // PURE_BARCODE tells ZXing that the image holds only the code, so it does not search for
        // one inside a larger picture.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
