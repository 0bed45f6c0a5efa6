/*
 * Base class for the Robolectric tests: the first test to run starts an ApiServer on a port the
 * system picks, with its data in a fresh temporary directory, and the static field keeps it for
 * every later test in the JVM. Before each test, AsyncTask work is made to run inline and PATCH is
 * allowed; after it, the API base URL and default time zone are put back, so serverAt and
 * clockAtHour last only one test. The helpers drive the UI as a user would, call the app's
 * controllers and return their answers, or set up device inputs. Answers reach callbacks only when
 * the main looper runs, which is why most helpers end in idle().
 */
package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import apiserver.ApiServer;

import galritor.zeno.vfe_stem_app.activities.patient.StepActivity;
import galritor.zeno.vfe_stem_app.activities.patient.StepResultActivity;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONArrayResponse;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.APIController;
import galritor.zeno.vfe_stem_app.api.controllers.AudioPitchpointsController;
import galritor.zeno.vfe_stem_app.api.controllers.AudiofileController;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.Constants;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioConverter;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioPitchpoints;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioRecording;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app in Robolectric against the API stand-in, started once on a free port of this
 * machine. Requests run at once (AsyncTask executor), and their answers arrive on idle().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowToneTrack.class)
public abstract class AppTest {
    protected static ApiServer server;
    /**
     * Shared counter that keeps uniqueEmail addresses and uploadPitchpoints file names distinct
     * within the run.
     */
    private static final AtomicInteger users = new AtomicInteger();
    protected Application app;
    private TimeZone timeZone;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = ApiServer.start(0, Files.createTempDirectory("apiserver").toFile());
            System.setProperty("vfe.api.baseUrl", "http://127.0.0.1:" + server.port() + "/api/v1");
        }
        // Runs each AsyncTask's background part on the calling thread, so a request is done when
        // the call returns, while its result callback still waits in the main looper for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Android's HttpURLConnection sends PATCH; the JDK's, under Robolectric, needs to be told.
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        methods.setAccessible(true);
        // The JDK class keeps its allowed methods in a static array; the TRACE entry is
        // overwritten in place with PATCH.
        String[] known = (String[]) methods.get(null);
        // The check matters from the second test on: TRACE is gone by then, indexOf would return
        // -1 and the write would throw.
        if (!Arrays.asList(known).contains("PATCH")) {
            known[Arrays.asList(known).indexOf("TRACE")] = "PATCH";
        }
        app = RuntimeEnvironment.getApplication();
        timeZone = TimeZone.getDefault();
    }

    @After
    public void restoreHost() throws Exception {
        serverAt("http://127.0.0.1:" + server.port() + "/api/v1");
        TimeZone.setDefault(timeZone);
    }

    /** Points the app at another server address, such as one where nothing answers. */
    protected static void serverAt(String url) throws Exception {
        // The address lives in a static field of APIController, so a change holds for every later
        // request until restoreHost writes it back.
        Field baseUrl = APIController.class.getDeclaredField("baseUrl");
        baseUrl.setAccessible(true);
        baseUrl.set(null, url);
    }

    /** Moves the local time zone so that the clock reads the given hour now. */
    protected static void clockAtHour(int hour) {
        // Example: wanting hour 9 when UTC reads 22 gives -13, below -12, so 24 is added and the
        // zone becomes GMT+11:00, whose clock reads 9 the next day. Offsets stay within -12 to
        // +14, and %+03d writes a sign and two digits, as in +11 or -05.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        int offset = hour - utcHour;
        offset = offset > 14 ? offset - 24 : offset < -12 ? offset + 24 : offset;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /**
     * A recording the app made at the given time and uploaded, as AudiofileController sends it;
     * returns its file name.
     */
    protected String uploadRecording(int user, int run, int step, int substep, Calendar when) throws Exception {
        // Builds audiorecording_user_run_step_[substep_]year-month-day_hour-minute-second.3gp with
        // a one-based month and no zero padding, leaving the substep part out when substep is -1.
        String name = "audiorecording_" + user + "_" + run + "_" + step + "_" + (substep == -1 ? "" : substep + "_")
                + when.get(Calendar.YEAR) + "-" + (when.get(Calendar.MONTH) + 1) + "-" + when.get(Calendar.DAY_OF_MONTH) + "_"
                + when.get(Calendar.HOUR_OF_DAY) + "-" + when.get(Calendar.MINUTE) + "-" + when.get(Calendar.SECOND) + ".3gp";
        File raw = File.createTempFile("recording", ".pcm");
        // 8820 zero bytes of raw PCM: at the 88200 bytes per second AudioConverterTest checks for
        // rawToWave, a tenth of a second of silence.
        Files.write(raw.toPath(), new byte[8820]);
        File recordings = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), Constants.DIRECTORY_AUDIORECORDINGS);
        recordings.mkdirs();
        AudioConverter.rawToWave(raw, new File(recordings, name));
        AudiofileController.uploadAudiofile(app, new AudioRecording(name, app), ignored());
        idle();
        return name;
    }

    /** Pitch points of one recording, uploaded as AudioPitchpointsController sends them. */
    protected void uploadPitchpoints(int user, int run, int step, int substep, int startMillis, int endMillis,
                                     double minPitch, double maxPitch, double score) throws Exception {
        // The date part is fixed and the counter fills the seconds, so every call names a
        // different file.
        String audiofile = "audiorecording_" + user + "_" + run + "_" + step + "_" + substep + "_2026-1-1_10-0-" + users.incrementAndGet();
        JSONObject metadata = new JSONObject().put("targetpitch", 261.6).put("audiofile", audiofile).put("step", step)
                .put("substep", substep).put("ownerId", user).put("run", run).put("startTimestamp", startMillis)
                .put("endTimestamp", endMillis).put("minpitch", minPitch).put("maxpitch", maxPitch).put("score", score);
        JSONArray data = new JSONArray().put(new JSONObject().put("timestamp", startMillis).put("value", minPitch))
                .put(new JSONObject().put("timestamp", endMillis).put("value", maxPitch));
        File folder = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), Constants.DIRECTORY_AUDIOPITCHPOINTS);
        folder.mkdirs();
        // The JSON is named after the audio name minus everything up to its first underscore:
        // audiorecording_7_1_2_3_... becomes 7_1_2_3_....json, as AudioPitchpoints.getFilename
        // names it.
        File file = new File(folder, audiofile.substring(audiofile.indexOf('_') + 1) + ".json");
        Files.write(file.toPath(), new JSONObject().put("metadata", metadata).put("data", data).toString().getBytes("UTF-8"));
        AudioPitchpointsController.uploadAudioPitchpoints(app, new AudioPitchpoints(file, app), ignored());
        idle();
    }

    protected static JSONObjectResponse ignored() {
        return new JSONObjectResponse() {
            @Override
            public void onResult(JSONObject response) {
            }
        };
    }

    protected static void idle() {
        // Runs everything queued on the main looper that is due now, including request answers
        // posted back by the inline AsyncTasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String uniqueEmail(String name) {
        return name + users.incrementAndGet() + "." + System.nanoTime() + "@example.com";
    }

    /** Creates a user through the app's UserController; logopedistId -1 for one without. */
    protected static int createUser(String email, String password, int isMale, int isKid, int logopedistId) throws Exception {
        // getInt throws, failing the test, when the answer has no id.
        return ask(answer -> UserController.createUser(email, password, "1980-05-04", "Jan", "Peeters", isMale, isKid,
                logopedistId, 0, answer)).getInt("id");
    }

    /** The server's answer to a call of the app's controllers. */
    protected static JSONObject ask(Consumer<JSONObjectResponse> call) {
        // The call sends, idle delivers onResult into the reference, and null comes back if no
        // answer was posted by then.
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        call.accept(new JSONObjectResponse() {
            @Override
            public void onResult(JSONObject response) {
                answer.set(response);
            }
        });
        idle();
        return answer.get();
    }

    /** The server's list answer to a call of the app's controllers: null when there is none. */
    protected static JSONArray askList(Consumer<JSONArrayResponse> call) {
        AtomicReference<JSONArray> answer = new AtomicReference<>();
        call.accept(new JSONArrayResponse() {
            @Override
            public void onResult(JSONArray response) {
                answer.set(response);
            }
        });
        idle();
        return answer.get();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Clicks the button that shows the given text, as the user would. */
    protected static void press(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case; only the
        // first Button among them is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                view.performClick();
                idle();
                return;
            }
        }
        fail("no button " + activity.getString(textId));
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        idle();
    }

    /** Asserts which activity the given one started, and starts it. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity can be followed once; building from that intent carries its extras over, and
        // setup runs create, start and resume.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    protected static void idleFor(long millis) {
        // Moves the main looper clock forward by millis, running every task that falls due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Gives the app what a phone user grants it, and media the host can play. */
    protected void allowRecording() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        // Every media source reports a 1234 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1234, 0));
    }

    /** The microphone hears a sine of the given pitch, in real time. */
    protected static void singTone(double hertz) {
        // The phase lives in an array the callback can update, so each read continues the wave
        // where the last one stopped.
        double[] phase = {0};
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int length, boolean blocking) {
                for (int i = 0; i < length; i++) {
                    // Amplitude 8000 of the 32767 a short holds; each sample moves the phase by
                    // 2π·hertz/rate, so 441 Hz at 44100 Hz is one cycle per 100 samples.
                    buffer[offset + i] = (short) (8000 * Math.sin(phase[0]));
                    phase[0] += 2 * Math.PI * hertz / record.getSampleRate();
                }
                try {
                    // Sleeps as long as the samples last, e.g. 4410 samples at 44100 Hz take 100
                    // ms, so reads come no faster than a real microphone.
                    Thread.sleep(length * 1000L / record.getSampleRate());
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return length;
            }
        });
    }

    /** Starts a step, sings for a moment and stops: the app shows the step's result. */
    protected static StepResultActivity recordStep(StepActivity step) throws InterruptedException {
        // After the start click the looper clock moves 3.9 s in all; then six rounds of 50 ms real
        // sleep and 100 ms looper time let audio read in real time arrive alongside looper-driven
        // work before stop.
        click(step, R.id.step_circularbutton_start);
        idleFor(800);
        idleFor(3100);
        for (int i = 0; i < 6; i++) {
            Thread.sleep(50);
            idleFor(100);
        }
        click(step, R.id.timerview_button_stop);
        return next(step, StepResultActivity.class);
    }

    /** Logs in through the login screen, as the user would. */
    protected static Activity logIn(String email, String password) {
        // Returns the login screen so the caller can follow next to a home screen or read its
        // error text.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.login_edittext_email, email);
        type(main, R.id.login_edittext_password, password);
        click(main, R.id.login_button_login);
        return main;
    }
}
