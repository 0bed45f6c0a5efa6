/*
 * Tests how files left on the phone are handled after a login, and how request callbacks report
 * their outcome. The first test fills the recordings and pitch point folders with three kinds of
 * files: some already on the server, an mp3 and a pitch point file the server lacks, and an
 * unrelated file. Opening the logging-in screen is expected to upload the missing ones and then
 * delete everything in both folders. The second test checks that isSuccess is true for a download
 * and false for an upload the server rejects and for requests that get no answer.
 */
package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import galritor.zeno.vfe_stem_app.activities.patient.PatientMainActivity;
import galritor.zeno.vfe_stem_app.activities.shared.LoggingInActivity;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.AudioPitchpointsController;
import galritor.zeno.vfe_stem_app.api.controllers.AudiofileController;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.Constants;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioConverter;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioRecording;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PendingUploadsTest extends AppTest {

    @Test
    public void loggingInUploadsWhatTheServerLacksAndDeletesWhatItHas() throws Exception {
        String email = uniqueEmail("onderweg");
        int id = createUser(email, "geheim1", 1, 0, -1);
        logIn(email, "geheim1");
        // Recordings and pitch point files live in two subfolders of the app's external documents
        // folder, and the test reads and writes them there directly.
        File documents = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File recordings = new File(documents, Constants.DIRECTORY_AUDIORECORDINGS);
        File pitchpoints = new File(documents, Constants.DIRECTORY_AUDIOPITCHPOINTS);

        // Uploaded before: the recording and its mp3 stay on the phone, as do the pitch points.
        Calendar when = Calendar.getInstance();
        uploadRecording(id, 1, 1, -1, when);
        uploadPitchpoints(id, 1, 4, 1, 100, 1500, 250, 260, 2);
        // The listings are taken right after the uploads, so the asserts at the end can check that
        // each of these files was removed, whatever names the upload step gave them.
        String[] uploaded = recordings.list();
        String[] uploadedPoints = pitchpoints.list();
        // Converted but never sent: an mp3 and pitch points the server lacks.
        String name = "audiorecording_" + id + "_2_1_" + when.get(Calendar.YEAR) + "-" + (when.get(Calendar.MONTH) + 1) + "-"
                + when.get(Calendar.DAY_OF_MONTH) + "_1-2-3.3gp";
        // A short buffer of zero bytes is enough raw input for the converter. The output is
        // written under the recording's name plus .mp3, so it looks like a converted recording
        // that was never sent.
        File raw = File.createTempFile("raw", ".pcm");
        Files.write(raw.toPath(), new byte[4410]);
        AudioConverter.rawToWave(raw, new File(recordings, name + ".mp3"));
        // The pending pitch point file is a copy of an uploaded one, so its contents are valid.
        // After login the step 4 metadata count is expected to go from one entry to two.
        File pending = new File(pitchpoints, id + "_2_1_2026-1-1_1-2-3.json");
        Files.copy(new File(pitchpoints, uploadedPoints[0]).toPath(), pending.toPath());
        // This file is neither a recording nor pitch points, yet the asserts expect it to be
        // deleted too.
        File other = new File(recordings, "notities.txt");
        Files.write(other.toPath(), new byte[]{1});

        // setup runs the activity's creation. idle is called before next, so the server calls
        // started at login and their callbacks finish before the test checks which activity was
        // launched.
        LoggingInActivity loggingIn = Robolectric.buildActivity(LoggingInActivity.class).setup().get();
        idle();
        next(loggingIn, PatientMainActivity.class);

        for (String file : uploaded) {
            assertFalse(file, new File(recordings, file).exists());
        }
        assertFalse(new File(recordings, name + ".mp3").exists());
        assertFalse(other.exists());
        assertFalse(new File(pitchpoints, uploadedPoints[0]).exists());
        assertFalse(pending.exists());
        // The server query takes a zero-padded date, while the file name above writes month and
        // day unpadded. Both are read from the same calendar, so they name the same day.
        String date = String.format("%d-%02d-%02d", when.get(Calendar.YEAR), when.get(Calendar.MONTH) + 1,
                when.get(Calendar.DAY_OF_MONTH));
        JSONArray files = askList(answer -> AudiofileController.getAllAudiofilesForDate(date, id, answer));
        // Two entries are expected for the day: the one uploaded before login, and the pending
        // mp3, which comes second with run 2.
        assertEquals(2, files.length());
        assertEquals(2, files.getJSONObject(1).getInt("run"));
        assertEquals(2, askList(answer -> AudioPitchpointsController.getMetadata(4, id, answer)).length());
    }

    @Test
    public void requestsTellAFailureFromASuccess() throws Exception {
        // The recording is made at a fixed time, so the date query below can find it by a literal
        // date.
        int id = createUser(uniqueEmail("status"), "geheim1", 1, 0, -1);
        String name = uploadRecording(id, 1, 1, -1, new GregorianCalendar(2025, Calendar.MARCH, 5, 9, 5, 0));
        int file = askList(answer -> AudiofileController.getAllAudiofilesForDate("2025-03-05", id, answer)).getJSONObject(0).getInt("id");
        // The test reads isSuccess of each ignored() response only after idle has let the request
        // finish.
        JSONObjectResponse download = ignored();
        AudiofileController.downloadAudiofile(file, File.createTempFile("download", ".mp3"), download);
        idle();
        assertTrue("download", download.isSuccess());

        AudioRecording recording = new AudioRecording(name, app);
        // This is the test server's port with a base path other than the API's, so the server does
        // answer, but rejects the upload.
        serverAt("http://127.0.0.1:" + server.port() + "/elders");
        JSONObjectResponse rejected = ignored();
        AudiofileController.uploadAudiofile(app, recording, rejected);
        idle();
        assertFalse("upload the server rejects", rejected.isSuccess());

        // Nothing answers at this address. Both an upload and a plain user-info request must then
        // report failure.
        serverAt("http://127.0.0.1:1");
        JSONObjectResponse unanswered = ignored();
        AudiofileController.uploadAudiofile(app, recording, unanswered);
        JSONObjectResponse unansweredGet = ignored();
        UserController.getUserInfo(id, unansweredGet);
        idle();
        assertFalse("upload without answer", unanswered.isSuccess());
        assertFalse("request without answer", unansweredGet.isSuccess());
    }
}
