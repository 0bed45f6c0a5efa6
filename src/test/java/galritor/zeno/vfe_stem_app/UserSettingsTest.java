/*
 * Tests ChangeUserActivity, ChangePasswordActivity and PrivacyActivity, each opened with "id" and
 * "isLogopedist" extras. A logopedist edits a patient's data. A patient edits their own data and
 * reaches the password and privacy screens. An empty first name blocks the change. A password
 * change first fails on a wrong current password and then succeeds. A generated password is
 * replaced without the current one once the field checks pass. Recordings are erased only after
 * the user confirms and the server succeeds. Outcomes are checked on screen, in LocalData and by
 * asking the server through UserController.
 */
package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import galritor.zeno.vfe_stem_app.activities.logopedist.LogopedistMainActivity;
import galritor.zeno.vfe_stem_app.activities.patient.ChangePasswordActivity;
import galritor.zeno.vfe_stem_app.activities.patient.PatientMainActivity;
import galritor.zeno.vfe_stem_app.activities.patient.PrivacyActivity;
import galritor.zeno.vfe_stem_app.activities.shared.ChangeUserActivity;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What a user changes about an account: its data, its password, its recordings on the server. */
public class UserSettingsTest extends AppTest {

    @Test
    public void logopedistChangesAPatientOnTheServer() throws Exception {
        String coachEmail = uniqueEmail("coach");
        // The patient below is created with this coach's id as its last argument, and the test
        // then logs in as the coach.
        int coach = ask(answer -> UserController.createCoach(coachEmail, "coach12", "1970-01-01", "An", "Smet", 0, 0, -1, answer))
                .getInt("id");
        int patient = createUser(uniqueEmail("patient"), "geheim1", 1, 0, coach);
        logIn(coachEmail, "coach12");
        // Opened by a logopedist, the screen hides the privacy and password buttons.
        ChangeUserActivity change = open(ChangeUserActivity.class, patient, true);
        assertEquals("Jan Peeters", text(change, R.id.user_change_title));
        // The birthdate is shown as day/month/year.
        assertEquals("04/05/1980", text(change, R.id.createuser_edittext_birthdate));
        // The switch is checked for a user created with 1 as the fourth argument. Clicking it
        // later makes isMale 0, so the switch reflects that field.
        assertTrue(((Switch) change.findViewById(R.id.becomecoach_switch)).isChecked());
        assertEquals(View.GONE, change.findViewById(R.id.user_change_button_privacy).getVisibility());
        assertEquals(View.GONE, change.findViewById(R.id.user_change_button_changepassword).getVisibility());

        type(change, R.id.createuser_edittext_lastname, "Claes");
        // The confirm leads to the user_changed toast, then to the logopedist's main screen, and
        // the server holds the new last name.
        click(change, R.id.createuser_button_confirm);
        assertEquals(app.getString(R.string.user_changed), ShadowToast.getTextOfLatestToast());
        next(change, LogopedistMainActivity.class);
        assertEquals("Claes", userInfo(patient).getString("lastname"));
    }

    @Test
    public void patientChangesOwnDataAndFindsPasswordAndPrivacy() throws Exception {
        String email = uniqueEmail("patient");
        int id = createUser(email, "geheim1", 1, 0, -1);
        logIn(email, "geheim1");
        ChangeUserActivity change = open(ChangeUserActivity.class, id, false);
        assertEquals(email, text(change, R.id.createuser_edittext_email));
        click(change, R.id.user_change_button_changepassword);
        // Both buttons pass the patient's id on to the activity they open.
        assertEquals(id, next(change, ChangePasswordActivity.class).getIntent().getIntExtra("id", -1));
        click(change, R.id.user_change_button_privacy);
        assertEquals(id, next(change, PrivacyActivity.class).getIntent().getIntExtra("id", -1));

        type(change, R.id.createuser_edittext_firstname, "Piet");
        // The month index is zero-based, so month 0 and day 2 are stored as "01" and "02" in the
        // birthdate.
        change.onDateSet(null, 1981, 0, 2);
        change.findViewById(R.id.becomecoach_switch).performClick();
        click(change, R.id.createuser_button_confirm);
        assertEquals(app.getString(R.string.data_changed), ShadowToast.getTextOfLatestToast());
        PatientMainActivity home = next(change, PatientMainActivity.class);
        assertEquals("Piet!", text(home, R.id.patient_main_textview_welcome_name));
        // Besides the server, the locally stored user info is updated too.
        JSONObject stored = new JSONObject(LocalData.loadUserInfo(app));
        assertEquals("1981-01-02", stored.getString("birthdate"));
        assertEquals(0, stored.getInt("isMale"));
        assertEquals("Piet", userInfo(id).getString("firstname"));
    }

    @Test
    public void emptyFirstNameIsNotSent() throws Exception {
        int patient = createUser(uniqueEmail("patient"), "geheim1", 1, 0, -1);
        ChangeUserActivity change = open(ChangeUserActivity.class, patient, true);
        // With an empty first name, the error shows, no toast appears and no activity starts. The
        // server keeps the old last name, so nothing was sent.
        type(change, R.id.createuser_edittext_firstname, "");
        type(change, R.id.createuser_edittext_lastname, "Claes");
        click(change, R.id.createuser_button_confirm);
        assertEquals(View.VISIBLE, change.findViewById(R.id.createuser_textview_error_firstname).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(change).getNextStartedActivity());
        assertEquals("Peeters", userInfo(patient).getString("lastname"));
    }

    @Test
    public void patientChangesPasswordAfterAWrongCurrentOne() throws Exception {
        String email = uniqueEmail("patient");
        int id = createUser(email, "oud123", 1, 0, -1);
        logIn(email, "oud123");
        ChangePasswordActivity change = open(ChangePasswordActivity.class, id, false);
        // A wrong current password shows its error and keeps the screen open, and the server still
        // accepts the old password.
        type(change, R.id.password_change_edittext_current, "fout12");
        type(change, R.id.password_change_edittext_new, "nieuw1");
        type(change, R.id.password_change_edittext_repeat, "nieuw1");
        press(change, R.string.button_change_password);
        assertEquals(View.VISIBLE, change.findViewById(R.id.password_change_textview_error_currentincorrect).getVisibility());
        assertFalse(change.isFinishing());
        assertTrue(verified(email, "oud123"));

        type(change, R.id.password_change_edittext_current, "oud123");
        press(change, R.string.button_change_password);
        assertEquals(app.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());
        assertTrue(verified(email, "nieuw1"));
        assertFalse(verified(email, "oud123"));
        // The locally stored hash follows the new password.
        assertEquals(LocalData.hashPassword("nieuw1"), LocalData.loadLocalHashedPassword(app));
    }

    @Test
    public void generatedPasswordIsReplacedWithoutTheCurrentOneAfterFieldChecks() throws Exception {
        String email = uniqueEmail("patient");
        // This createUser call has one more argument than the others, and the checks below show it
        // marks the password as generated. The screen then hides the current-password field and
        // its label.
        int id = ask(answer -> UserController.createUser(email, "gen4567890", "1980-05-04", "Jan", "Peeters", 1, 0, -1, 1, answer))
                .getInt("id");
        logIn(email, "gen4567890");
        ChangePasswordActivity change = open(ChangePasswordActivity.class, id, false);
        assertEquals(View.GONE, change.findViewById(R.id.password_change_edittext_current).getVisibility());
        assertEquals(View.GONE, change.findViewById(R.id.password_change_textview_current).getVisibility());

        // Case i should show only errors[i]. "abcde" is too short and shows the length error.
        // "nieuw1" against "Nieuw1" differs only in case and shows the repeat error. Each press
        // must also hide the error from the case before.
        int[] errors = {R.id.password_change_textview_error_passwordlength, R.id.password_change_textview_error_repeat};
        String[][] bad = {{"abcde", "abcde"}, {"nieuw1", "Nieuw1"}};
        for (int i = 0; i < bad.length; i++) {
            type(change, R.id.password_change_edittext_new, bad[i][0]);
            type(change, R.id.password_change_edittext_repeat, bad[i][1]);
            press(change, R.string.button_change_password);
            for (int j = 0; j < errors.length; j++) {
                assertEquals("case " + i, i == j ? View.VISIBLE : View.GONE, change.findViewById(errors[j]).getVisibility());
            }
        }
        assertTrue(verified(email, "gen4567890"));

        // Only the repeat field is retyped, because the new-password field still holds "nieuw1"
        // from the last case.
        type(change, R.id.password_change_edittext_repeat, "nieuw1");
        press(change, R.string.button_change_password);
        assertEquals(app.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(verified(email, "nieuw1"));
        // Once the password is replaced, the local user info no longer marks it as generated.
        assertEquals(0, new JSONObject(LocalData.loadUserInfo(app)).getInt("autogeneratedpassword"));
    }

    @Test
    public void patientErasesRecordingsOnlyAfterConfirming() throws Exception {
        int id = createUser(uniqueEmail("patient"), "geheim1", 1, 0, -1);
        uploadRecording(id, 1, 1, -1, Calendar.getInstance());
        PrivacyActivity privacy = open(PrivacyActivity.class, id, false);

        press(privacy, R.string.delete_all_audiofiles);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.delete_all_audiofiles_confirm), shadowOf(dialog).getMessage().toString());
        // Cancelling the dialog keeps the screen open and the recordings on the server.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(privacy.isFinishing());
        assertNotNull(exercisedDays(id));

        // With no server answering, a confirmed erase shows the server error, and the recordings
        // stay once the normal API base is restored.
        serverAt("http://127.0.0.1:1");
        press(privacy, R.string.delete_all_audiofiles);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
        serverAt("http://127.0.0.1:" + server.port() + "/api/v1");
        assertNotNull(exercisedDays(id));

        // A fresh privacy screen is opened for the erase that should succeed.
        privacy = open(PrivacyActivity.class, id, false);
        press(privacy, R.string.delete_all_audiofiles);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.privacy_deleted), ShadowToast.getTextOfLatestToast());
        assertTrue(privacy.isFinishing());
        // Once the erase succeeds, the list of exercised days is expected to come back null.
        assertNull(exercisedDays(id));
    }

    private <T extends Activity> T open(Class<T> type, int id, boolean isLogopedist) {
        Intent intent = new Intent(app, type).putExtra("id", id).putExtra("isLogopedist", isLogopedist);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // idle lets the requests started during creation finish before the caller's asserts.
        idle();
        return activity;
    }

    private static boolean verified(String email, String password) throws Exception {
        // The server is given the hash of the password, and its "verified" flag tells whether the
        // password is the current one.
        return ask(answer -> UserController.login(email, LocalData.hashPassword(password), answer)).getBoolean("verified");
    }

    private static JSONObject userInfo(int id) {
        return ask(answer -> UserController.getUserInfo(id, answer));
    }

    private static JSONArray exercisedDays(int id) {
        return askList(answer -> UserController.getExercisedDays(id, answer));
    }
}
