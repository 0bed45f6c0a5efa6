package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import apiserver.ApiServer;

import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app in Robolectric against the API stand-in, started once on a free port of this
 * machine. Requests run at once (AsyncTask executor), and their answers arrive on idle().
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static ApiServer server;
    private static final AtomicInteger users = new AtomicInteger();
    protected Application app;

    @Before
    public void startHost() throws Exception {
        if (server == null) {
            server = ApiServer.start(0, Files.createTempDirectory("apiserver").toFile());
            System.setProperty("vfe.api.baseUrl", "http://127.0.0.1:" + server.port() + "/api/v1");
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Android's HttpURLConnection sends PATCH; the JDK's, under Robolectric, needs to be told.
        Field methods = HttpURLConnection.class.getDeclaredField("methods");
        methods.setAccessible(true);
        String[] known = (String[]) methods.get(null);
        if (!Arrays.asList(known).contains("PATCH")) {
            known[Arrays.asList(known).indexOf("TRACE")] = "PATCH";
        }
        app = RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String uniqueEmail(String name) {
        return name + users.incrementAndGet() + "." + System.nanoTime() + "@example.com";
    }

    /** Creates a user through the app's UserController; logopedistId -1 for one without. */
    protected static int createUser(String email, String password, int isMale, int isKid, int logopedistId) throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        UserController.createUser(email, password, "1980-05-04", "Jan", "Peeters", isMale, isKid, logopedistId, 0,
                new JSONObjectResponse() {
                    @Override
                    public void onResult(JSONObject response) {
                        answer.set(response);
                    }
                });
        idle();
        return answer.get().getInt("id");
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
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started by " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** Logs in through the login screen, as the user would. */
    protected static Activity logIn(String email, String password) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.login_edittext_email, email);
        type(main, R.id.login_edittext_password, password);
        click(main, R.id.login_button_login);
        return main;
    }
}
