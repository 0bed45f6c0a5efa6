/*
 * Tests starting the app again when credentials are stored from an earlier login. MainActivity
 * hands over to LoggingInActivity. With valid credentials, it opens patient home and both screens
 * finish. With credentials the server rejects, it returns to the login screen with an error and
 * clears the stored email and user info. When the server gives no answer, it stays put and shows a
 * logout button, which clears the stored password and user info and opens the login screen without
 * an error.
 */
package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import galritor.zeno.vfe_stem_app.activities.patient.PatientMainActivity;
import galritor.zeno.vfe_stem_app.activities.shared.LoggingInActivity;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StayLoggedInTest extends AppTest {

    @Test
    public void laterStartLogsInWithTheStoredCredentials() throws Exception {
        String email = uniqueEmail("patient");
        createUser(email, "geheim1", 1, 0, -1);
        // The first login stores the credentials that the later start uses.
        next(logIn(email, "geheim1"), PatientMainActivity.class);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoggingInActivity loggingIn = next(main, LoggingInActivity.class);
        PatientMainActivity home = next(loggingIn, PatientMainActivity.class);

        assertTrue(main.isFinishing());
        assertTrue(loggingIn.isFinishing());
        assertEquals("Jan!", ((TextView) home.findViewById(R.id.patient_main_textview_welcome_name)).getText().toString());
    }

    @Test
    public void rejectedCredentialsReturnToTheLoginScreenWithAMessage() throws Exception {
        String email = uniqueEmail("patient");
        int id = createUser(email, "geheim1", 1, 0, -1);
        next(logIn(email, "geheim1"), PatientMainActivity.class);
        // Changing the password on the server makes the stored hash stale.
        UserController.changePassword(id, email, LocalData.hashPassword("geheim1"), LocalData.hashPassword("nieuw22"), ignored());
        idle();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The logging-in screen is expected to send the user back to MainActivity.
        MainActivity login = next(next(main, LoggingInActivity.class), MainActivity.class);

        TextView error = login.findViewById(R.id.login_textview_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.could_not_log_in), error.getText().toString());
        assertNull(LocalData.loadLocalEmail(app));
        assertNull(LocalData.loadUserInfo(app));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void logoutWhileTheServerGivesNoAnswer() throws Exception {
        String email = uniqueEmail("patient");
        createUser(email, "geheim1", 1, 0, -1);
        next(logIn(email, "geheim1"), PatientMainActivity.class);
        // From here on no server answers.
        serverAt("http://127.0.0.1:1");

        LoggingInActivity loggingIn = next(Robolectric.buildActivity(MainActivity.class).setup().get(), LoggingInActivity.class);
        // With no answer, the logging-in screen starts nothing, does not finish, and offers
        // logout.
        assertNull(shadowOf(loggingIn).getNextStartedActivity());
        assertFalse(loggingIn.isFinishing());
        assertEquals(View.VISIBLE, loggingIn.findViewById(R.id.loggingin_button_logout).getVisibility());

        click(loggingIn, R.id.loggingin_button_logout);
        MainActivity login = next(loggingIn, MainActivity.class);

        assertTrue(loggingIn.isFinishing());
        // Unlike the rejected-credentials case, a logout shows no error.
        assertEquals(View.GONE, login.findViewById(R.id.login_textview_error).getVisibility());
        assertNull(LocalData.loadLocalHashedPassword(app));
        assertNull(LocalData.loadUserInfo(app));
    }
}
