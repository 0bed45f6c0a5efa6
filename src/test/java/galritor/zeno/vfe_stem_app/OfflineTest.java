/*
 * Covers what happens when connectivity is lost after an earlier online log-in. A new MainActivity
 * then goes through LoggingInActivity to NoInternetActivity. A patient can continue in offline
 * mode and record a step that is kept locally but never uploaded, while a logopedist can only
 * retry. The network is switched through network(), which sets both the default-network flag and
 * the active NetworkInfo on Robolectric's ConnectivityManager shadow. The connected field caches
 * the original NetworkInfo so that it can be restored when the network comes back.
 */
package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;

import galritor.zeno.vfe_stem_app.activities.logopedist.LogopedistMainActivity;
import galritor.zeno.vfe_stem_app.activities.patient.IntroActivity;
import galritor.zeno.vfe_stem_app.activities.patient.PatientMainActivity;
import galritor.zeno.vfe_stem_app.activities.patient.StepActivity;
import galritor.zeno.vfe_stem_app.activities.patient.StepResultActivity;
import galritor.zeno.vfe_stem_app.activities.shared.LoggingInActivity;
import galritor.zeno.vfe_stem_app.activities.shared.NoInternetActivity;
import galritor.zeno.vfe_stem_app.api.controllers.AudioPitchpointsController;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.LocalData;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioConverter;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioPitchpoints;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioRecording;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class OfflineTest extends AppTest {
    /**
     * The active NetworkInfo as it was before the first call to network(), captured once and
     * handed back whenever the network is switched on.
     */
    private NetworkInfo connected;

    @Test
    public void patientWithoutNetworkExercisesOfflineAndNothingIsUploaded() throws Exception {
        String email = uniqueEmail("patient");
        int id = createUser(email, "geheim1", 1, 0, -1);
        // The online log-in comes first; the later offline start then reaches LoggingInActivity
        // instead of the login form.
        next(logIn(email, "geheim1"), PatientMainActivity.class);
        allowRecording();
        singTone(130.8);
        network(false);

        LoggingInActivity loggingIn = next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoggingInActivity.class);
        NoInternetActivity noInternet = next(loggingIn, NoInternetActivity.class);
        // The offline button is shown to a patient; the logopedist test expects it to be gone.
        assertEquals(View.VISIBLE, noInternet.findViewById(R.id.nointernet_button_offline).getVisibility());
        click(noInternet, R.id.nointernet_button_offline);
        PatientMainActivity home = next(noInternet, PatientMainActivity.class);

        click(home, R.id.patient_main_button_statistics);
        // In offline mode statistics are refused with a toast, and no activity is started.
        assertEquals(app.getString(R.string.action_forbidden_offlinemode), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // The network comes back during the session: offline mode holds until the next log-in.
        network(true);
        click(home, R.id.patient_main_circularbutton_start);
        idleFor(1100);
        IntroActivity intro = next(home, IntroActivity.class);
        click(intro, R.id.intro_button_start);
        StepResultActivity result = recordStep(next(intro, StepActivity.class));

        String audiofile = result.getIntent().getStringExtra("audiofile");
        // The recording is listed among the local audio recordings under its file name.
        assertNotNull(LocalData.getAudioRecordingWithFilename(LocalData.getAudioRecordings(app), audiofile));
        // These queries run with the network back on; both return null, so neither the exercised
        // day nor the step 1 pitch points were sent.
        assertNull(askList(answer -> UserController.getExercisedDays(id, answer)));
        assertNull(askList(answer -> AudioPitchpointsController.getMetadata(1, id, answer)));
    }

    @Test
    public void logopedistWithoutNetworkCanOnlyTryAgain() throws Exception {
        String email = uniqueEmail("coach");
        UserController.createCoach(email, "geheim1", "1975-02-03", "Els", "Maes", 0, 0, -1, ignored());
        idle();
        next(logIn(email, "geheim1"), LogopedistMainActivity.class);
        network(false);

        LoggingInActivity loggingIn = next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoggingInActivity.class);
        NoInternetActivity noInternet = next(loggingIn, NoInternetActivity.class);
        assertEquals(View.GONE, noInternet.findViewById(R.id.nointernet_button_offline).getVisibility());

        click(noInternet, R.id.nointernet_button_retry);
        // Retrying while still offline goes back through LoggingInActivity to a new
        // NoInternetActivity.
        noInternet = next(next(noInternet, LoggingInActivity.class), NoInternetActivity.class);

        network(true);
        click(noInternet, R.id.nointernet_button_retry);
        // Once the network is back, the same retry reaches the logopedist home.
        next(next(noInternet, LoggingInActivity.class), LogopedistMainActivity.class);
    }

    @Test
    public void aStepFinishedWhileTheNetworkIsGoneIsShownAndNotUploaded() throws Exception {
        String email = uniqueEmail("onderweg");
        int id = createUser(email, "geheim1", 1, 0, -1);
        next(logIn(email, "geheim1"), PatientMainActivity.class);
        allowRecording();
        File documents = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // Builds a WAV file and a pitchpoints file in the documents folder, so that
        // StepResultActivity can be opened from an intent alone.
        String name = AudioRecording.getAudioRecordingFilename(id, 2, -1, 1, app);
        File raw = File.createTempFile("raw", ".pcm");
        Files.write(raw.toPath(), new byte[4410]);
        AudioConverter.rawToWave(raw, new File(documents, name));
        AudioPitchpoints points = new AudioPitchpoints(name, app);
        points.writeFile();
        // The network is cut before the result screen is created, so anything that screen sends
        // would be attempted while offline.
        network(false);

        Intent finished = new Intent(app, StepResultActivity.class).putExtra("step", 2).putExtra("run", 1)
                .putExtra("result", "00:04").putExtra("audiofile", new File(documents, name).getPath())
                .putExtra("pitchpointsfile", points.getFile().getPath());
        StepResultActivity result = Robolectric.buildActivity(StepResultActivity.class, finished).setup().get();
        // Lets any work the result screen started run to completion before its text is checked.
        idle();

        assertEquals("00:04", text(result, R.id.step_result_textview_result));
        // The network is restored only so the server can be asked what it received.
        network(true);
        assertNull(askList(answer -> UserController.getExercisedDays(id, answer)));
        assertNull(askList(answer -> AudioPitchpointsController.getMetadata(2, id, answer)));
    }

    /** Network on or off, as both ways the app asks for it see it. */
    private void network(boolean on) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // Only the first call captures the NetworkInfo; later calls reuse it, so switching on
        // restores the original object instead of whatever is active at that moment.
        if (connected == null) {
            connected = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setDefaultNetworkActive(on);
        shadowOf(manager).setActiveNetworkInfo(on ? connected : null);
    }
}
