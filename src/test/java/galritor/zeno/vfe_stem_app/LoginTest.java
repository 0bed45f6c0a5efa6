/*
 * Covers the login screen. Successful log-ins are routed by the user's role. The field checks mark
 * bad input without starting any activity. Failed attempts show an error text that tells a wrong
 * password apart from an unreachable server and from no network. Each test creates its own user
 * under an address from uniqueEmail.
 */
package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import galritor.zeno.vfe_stem_app.activities.logopedist.LogopedistMainActivity;
import galritor.zeno.vfe_stem_app.activities.patient.PatientMainActivity;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    @Test
    public void patientLogsInAndReachesPatientHome() throws Exception {
        String email = uniqueEmail("patient");
        int id = createUser(email, "geheim1", 1, 0, -1);

        Activity main = logIn(email, "geheim1");

        PatientMainActivity home = next(main, PatientMainActivity.class);
        // A successful patient log-in stores the user's id locally under "user_id".
        assertEquals(id, LocalData.getInt("user_id", app));
        assertEquals("Jan!", ((TextView) home.findViewById(R.id.patient_main_textview_welcome_name)).getText().toString());
        // The login activity is expected to be finishing once the patient home has started.
        assertTrue(main.isFinishing());
    }

    @Test
    public void logopedistLogsInAndReachesLogopedistHome() throws Exception {
        String email = uniqueEmail("coach");
        // The coach account is created straight through UserController, and idle() lets that
        // request finish before the log-in is attempted.
        UserController.createCoach(email, "geheim1", "1975-02-03", "Els", "Maes", 0, 0, -1, ignored());
        idle();

        LogopedistMainActivity home = next(logIn(email, "geheim1"), LogopedistMainActivity.class);

        // The role reaches the logopedist home as JSON in the "userinfo" extra, with isLogopedist
        // set to 1.
        assertEquals(1, new JSONObject(home.getIntent().getStringExtra("userinfo")).getInt("isLogopedist"));
        // A freshly created coach has no patients, so the empty-list text must be visible.
        assertEquals(View.VISIBLE, home.findViewById(R.id.logopedist_main_textview_nopatients).getVisibility());
        assertEquals(email, LocalData.loadLocalEmail(app));
    }

    @Test
    public void fieldChecksMarkTheFieldsAndSendNothing() throws Exception {
        String email = uniqueEmail("patient");
        createUser(email, "geheim1", 1, 0, -1);
        // Builds the login screen directly so that each field can be filled and checked
        // separately.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText emailField = main.findViewById(R.id.login_edittext_email);
        EditText passwordField = main.findViewById(R.id.login_edittext_password);

        click(main, R.id.login_button_login);
        assertNotNull(emailField.getError());
        assertNotNull(passwordField.getError());
        // Kept so the message for a malformed address can be shown to differ from the one for an
        // empty field.
        String emptyEmailError = emailField.getError().toString();

        // An address without a top-level domain is still marked, with a different message. The
        // short password "fout" passes the field check.
        type(main, R.id.login_edittext_email, "jan.peeters@example");
        type(main, R.id.login_edittext_password, "fout");
        click(main, R.id.login_button_login);
        assertNotNull(emailField.getError());
        assertNotEquals(emptyEmailError, emailField.getError().toString());
        assertNull(passwordField.getError());

        type(main, R.id.login_edittext_email, email);
        // With a valid address and an empty password, only the password field is marked.
        type(main, R.id.login_edittext_password, "");
        click(main, R.id.login_button_login);
        assertNull(emailField.getError());
        assertNotNull(passwordField.getError());

        // Had any attempt reached the server, it would have answered login_failure.
        assertEquals(View.GONE, main.findViewById(R.id.login_textview_error).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void failedLoginsSayWhyAndStoreNothing() throws Exception {
        String email = uniqueEmail("patient");
        createUser(email, "geheim1", 1, 0, -1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView error = main.findViewById(R.id.login_textview_error);
        type(main, R.id.login_edittext_email, email);

        // A wrong password reaches the server and is answered with the login_failure text.
        type(main, R.id.login_edittext_password, "geheim2");
        click(main, R.id.login_button_login);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.login_failure), error.getText().toString());

        type(main, R.id.login_edittext_password, "geheim1");
        // An unparsable server address and a closed local port both end in the same server_error
        // text.
        serverAt("geen adres");
        click(main, R.id.login_button_login);
        assertEquals(app.getString(R.string.server_error), error.getText().toString());

        serverAt("http://127.0.0.1:1");
        click(main, R.id.login_button_login);
        assertEquals(app.getString(R.string.server_error), error.getText().toString());

        // Switched off last, so that the earlier server cases ran with the network on.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        click(main, R.id.login_button_login);
        assertEquals(app.getString(R.string.login_no_internet), error.getText().toString());

        assertNull(shadowOf(main).getNextStartedActivity());
        // After all these failures, no email has been stored locally.
        assertNull(LocalData.loadLocalEmail(app));
    }
}
