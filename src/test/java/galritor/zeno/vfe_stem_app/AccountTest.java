/*
 * Drives the account screens through Robolectric against the shared ApiServer: registering from
 * the login screen, buying a coach account through the billing callback, and the two-screen
 * forgotten-password flow. Each scenario moves between screens with click or press followed by
 * next, which asserts the intent the last screen fired and builds the next activity from it.
 * Outcomes are read from toasts, error views, started intents, LocalData and the server itself
 * through UserController. fill types a valid form and refusesEachBadField breaks it one field at a
 * time, while uniqueEmail keeps each scenario's accounts apart on the one server.
 */
package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import galritor.zeno.vfe_stem_app.activities.logopedist.LogopedistMainActivity;
import galritor.zeno.vfe_stem_app.activities.logopedist.UserCreateActivity;
import galritor.zeno.vfe_stem_app.activities.patient.PatientMainActivity;
import galritor.zeno.vfe_stem_app.activities.shared.BecomeCoachActivity;
import galritor.zeno.vfe_stem_app.activities.shared.ConfirmPasswordForgotActivity;
import galritor.zeno.vfe_stem_app.activities.shared.MoreExplanationActivity;
import galritor.zeno.vfe_stem_app.activities.shared.PasswordForgotActivity;
import galritor.zeno.vfe_stem_app.activities.shared.RegisterWarningActivity;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Accounts made and recovered from the login screen: registering, becoming a coach, a forgotten password. */
public class AccountTest extends AppTest {
    /**
     * Error views in form order: first name, last name, email, birthday, password;
     * refusesEachBadField maps its case index onto this order through Math.min(i, 4), so
     * reordering either array breaks it.
     */
    private static final int[] ERRORS = {R.id.createuser_textview_error_firstname, R.id.createuser_textview_error_lastname,
            R.id.createuser_textview_error_email, R.id.createuser_textview_error_birthday, R.id.createuser_textview_error_password};

    @Test
    public void newUserRegistersAndLogsIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.login_register);
        RegisterWarningActivity warning = next(main, RegisterWarningActivity.class);
        click(warning, R.id.registerwarning_button_create);
        UserCreateActivity create = next(warning, UserCreateActivity.class);
        assertTrue(warning.isFinishing());

        // Tapping the birth date field only has to open a DatePickerDialog; the date itself is set
        // by fill, which calls the activity's listener directly.
        click(create, R.id.createuser_edittext_birthdate);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        String email = uniqueEmail("nieuw");
        fill(create, email, "geheim1");
        // onDateSet months count from zero, so fill's month 2 shows as 03 here, laid out
        // day/month/year, and the stored birthdate checked below holds the same day as
        // year-month-day.
        assertEquals("05/03/1990", text(create, R.id.createuser_edittext_birthdate));
        // The child checkbox is what makes the stored isKid 1.
        create.findViewById(R.id.createuser_checkbox_child).performClick();
        press(create, R.string.button_create_account);
        assertEquals(app.getString(R.string.account_created), ShadowToast.getTextOfLatestToast());
        next(create, MainActivity.class);

        PatientMainActivity home = next(logIn(email, "geheim1"), PatientMainActivity.class);
        assertEquals("Els!", text(home, R.id.patient_main_textview_welcome_name));
        // LocalData holds the user JSON saved at login, with the fields as the server returned
        // them.
        JSONObject user = new JSONObject(LocalData.loadUserInfo(app));
        assertEquals("1990-03-05", user.getString("birthdate"));
        assertEquals(1, user.getInt("isKid"));
        // -1 is the logopedistid of an account with no logopedist, the same value createUser
        // takes.
        assertEquals(-1, user.getInt("logopedistid"));
    }

    @Test
    public void registrationRefusesEachBadFieldAndATakenEmail() throws Exception {
        String taken = uniqueEmail("bezet");
        // createUser goes straight through UserController, so the address is already taken on the
        // server before the form sees it.
        createUser(taken, "geheim1", 0, 0, -1);
        UserCreateActivity create = Robolectric.buildActivity(UserCreateActivity.class).setup().get();

        // Every bad-field case is refused by the form itself, so no server answer produces a
        // toast.
        refusesEachBadField(create, () -> press(create, R.string.button_create_account));
        assertNull(ShadowToast.getTextOfLatestToast());

        // With every field valid only the server can refuse: it answers that the email exists, and
        // no activity starts.
        fill(create, taken, "geheim1");
        press(create, R.string.button_create_account);
        assertEquals(app.getString(R.string.email_exists), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(create).getNextStartedActivity());
    }

    @Test
    public void coachPaysAndLogsInAsLogopedist() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.login_button_becomecoach);
        BecomeCoachActivity coach = next(main, BecomeCoachActivity.class);
        click(coach, R.id.becomecoach_explanation);
        MoreExplanationActivity explanation = next(coach, MoreExplanationActivity.class);
        click(explanation, R.id.moreexplanation_button_back);
        assertTrue(explanation.isFinishing());

        String email = uniqueEmail("coach");
        fill(coach, email, "coach12");
        // Registering starts the store purchase; the account does not exist until the purchase
        // callback below reports payment.
        click(coach, R.id.becomecoach_button_register);
        // The store answers unpaid: the form waits and no account exists.
        assertEquals(View.GONE, coach.findViewById(R.id.createuser_form).getVisibility());
        assertEquals(View.VISIBLE, coach.findViewById(R.id.createuser_loading_container).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        // exists asks the server directly, so this proves nothing was created, not just that
        // nothing was shown.
        assertFalse(exists(email));

        // Plays the store's answer by calling onPurchasesUpdated: response OK with one
        // unacknowledged purchase whose token contains the unique email, so each run's token
        // differs.
        coach.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(
                new Purchase("{\"purchaseToken\":\"token-" + email + "\",\"purchaseState\":1,\"acknowledged\":false}", "")));
        idle();
        assertEquals(app.getString(R.string.coach_payment_successfull), ShadowToast.getTextOfLatestToast());
        next(coach, MainActivity.class);
        // The paid account lands on the logopedist home, not the patient one.
        next(logIn(email, "coach12"), LogopedistMainActivity.class);
    }

    @Test
    public void becomingCoachRefusesBadFieldsATakenEmailAndAnOwnedItem() throws Exception {
        String taken = uniqueEmail("bezet");
        createUser(taken, "geheim1", 0, 0, -1);
        BecomeCoachActivity coach = Robolectric.buildActivity(BecomeCoachActivity.class).setup().get();

        // BecomeCoachActivity uses the same createuser view ids, so the same per-field cases
        // apply, with its register button as the submit.
        refusesEachBadField(coach, () -> click(coach, R.id.becomecoach_button_register));
        assertNull(ShadowToast.getTextOfLatestToast());
        fill(coach, taken, "coach12");
        click(coach, R.id.becomecoach_button_register);
        // A taken email is refused before any purchase starts: the toast shows and the form stays
        // visible instead of switching to loading.
        assertEquals(app.getString(R.string.email_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, coach.findViewById(R.id.createuser_form).getVisibility());

        String email = uniqueEmail("coach");
        fill(coach, email, "coach12");
        click(coach, R.id.becomecoach_button_register);
        // ITEM_ALREADY_OWNED, with a null purchase list, ends the attempt: an error toast, the
        // activity finishes and no account is made.
        coach.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        idle();
        assertEquals(app.getString(R.string.something_went_wrong_paying), ShadowToast.getTextOfLatestToast());
        assertTrue(coach.isFinishing());
        assertFalse(exists(email));
    }

    @Test
    public void forgottenPasswordIsReplacedWithTheMailedCode() throws Exception {
        String email = uniqueEmail("vergeten");
        createUser(email, "oud123", 1, 0, -1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.login_button_passwordforgot);
        PasswordForgotActivity forgot = next(main, PasswordForgotActivity.class);
        type(forgot, R.id.passwordforgot_edittext_email, email);
        type(forgot, R.id.passwordforgot_edittext_password, "nieuw1");
        type(forgot, R.id.passwordforgot_edittext_passwordrepeat, "nieuw1");
        // Requesting the change moves to the confirm screen and has the server mail a code to the
        // address.
        press(forgot, R.string.button_change_password);
        ConfirmPasswordForgotActivity confirm = next(forgot, ConfirmPasswordForgotActivity.class);

        // lastMailTo gives what the server last mailed to that address, here the confirmation
        // code.
        type(confirm, R.id.passwordforgot_confirm_edittext_code, server.lastMailTo(email));
        press(confirm, R.string.button_confirm);
        assertEquals(app.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
        next(confirm, MainActivity.class);

        // The old password is refused on the login screen itself: the error text shows and no
        // activity starts.
        Activity refused = logIn(email, "oud123");
        assertEquals(app.getString(R.string.login_failure), text(refused, R.id.login_textview_error));
        assertNull(shadowOf(refused).getNextStartedActivity());
        next(logIn(email, "nieuw1"), PatientMainActivity.class);
    }

    @Test
    public void passwordRequestRefusesBadFieldsAndAnUnknownEmail() {
        PasswordForgotActivity forgot = Robolectric.buildActivity(PasswordForgotActivity.class).setup().get();
        int[] errors = {R.id.passwordforgot_textview_error_email, R.id.passwordforgot_textview_error_password,
                R.id.passwordforgot_textview_error_passwordrepeat};
        // An address with no dot after the @ and a five-character password are both refused; the
        // six-character passwords used elsewhere pass, and the matching repeat shows no error.
        type(forgot, R.id.passwordforgot_edittext_email, "els@voorbeeld");
        type(forgot, R.id.passwordforgot_edittext_password, "abcde");
        type(forgot, R.id.passwordforgot_edittext_passwordrepeat, "abcde");
        press(forgot, R.string.button_change_password);
        assertVisible(forgot, errors, true, true, false);

        type(forgot, R.id.passwordforgot_edittext_email, uniqueEmail("onbekend"));
        type(forgot, R.id.passwordforgot_edittext_password, "geheim1");
        // The repeat differs only in case, so the comparison is case-sensitive; the other two
        // fields are now valid and their errors are gone.
        type(forgot, R.id.passwordforgot_edittext_passwordrepeat, "Geheim1");
        press(forgot, R.string.button_change_password);
        assertVisible(forgot, errors, false, false, true);
        assertNull(ShadowToast.getTextOfLatestToast());

        // Once all three fields pass, the request reaches the server, which knows no such email:
        // an error toast and no confirm screen.
        type(forgot, R.id.passwordforgot_edittext_passwordrepeat, "geheim1");
        press(forgot, R.string.button_change_password);
        assertEquals(app.getString(R.string.something_went_wrong_email), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(forgot).getNextStartedActivity());
    }

    @Test
    public void confirmationRefusesAShortCodeAndAWrongOne() throws Exception {
        String email = uniqueEmail("vergeten");
        createUser(email, "oud123", 1, 0, -1);
        // Asks for the change straight through UserController with the new password hashed by
        // LocalData, so the server mails a code without the request screen.
        UserController.requestChangePassword(email, LocalData.hashPassword("nieuw1"), ignored());
        idle();
        ConfirmPasswordForgotActivity confirm = Robolectric.buildActivity(ConfirmPasswordForgotActivity.class,
                new Intent(app, ConfirmPasswordForgotActivity.class).putExtra("email", email)).setup().get();

        // A four-digit code is refused by the screen itself: the error view shows, the field keeps
        // what was typed and nothing reaches the server.
        type(confirm, R.id.passwordforgot_confirm_edittext_code, "1234");
        press(confirm, R.string.button_confirm);
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.passwordforgot_confirm_textview_error_code).getVisibility());
        assertEquals("1234", text(confirm, R.id.passwordforgot_confirm_edittext_code));
        assertNull(ShadowToast.getTextOfLatestToast());

        // A five-digit code sure to differ from the mailed one: 12345, unless that is the mailed
        // code, then 54321.
        type(confirm, R.id.passwordforgot_confirm_edittext_code, server.lastMailTo(email).equals("12345") ? "54321" : "12345");
        press(confirm, R.string.button_confirm);
        // The length check passes, so its error view is not shown, and the server's refusal comes
        // back as a toast.
        assertNotEquals(View.VISIBLE, confirm.findViewById(R.id.passwordforgot_confirm_textview_error_code).getVisibility());
        assertEquals(app.getString(R.string.code_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(confirm).getNextStartedActivity());
        // A refused code leaves the old password in force.
        next(logIn(email, "oud123"), PatientMainActivity.class);
    }

    /** Fills the form right but one field at a time: only that field's error shows and nothing starts. */
    private static void refusesEachBadField(Activity form, Runnable submit) {
        // Six cases, one per round: blank first name, blank last name, an address with no dot
        // after the @, blank birth date, a five-character password and a blank password; the last
        // two both hit the password field.
        int[] fields = {R.id.createuser_edittext_firstname, R.id.createuser_edittext_lastname, R.id.createuser_edittext_email,
                R.id.createuser_edittext_birthdate, R.id.createuser_edittext_password, R.id.createuser_edittext_password};
        String[] values = {"", "", "els@voorbeeld", "", "abcde", ""};
        for (int i = 0; i < fields.length; i++) {
            // Each round refills every field validly with a fresh email, so exactly one field is
            // bad when submitted.
            fill(form, uniqueEmail("nieuw"), "geheim1");
            type(form, fields[i], values[i]);
            submit.run();
            for (int j = 0; j < ERRORS.length; j++) {
                // Case i shows error i, except case 5, the blank password, which shares error 4
                // with the short one: Math.min(5, 4) is 4.
                assertEquals("case " + i + ", error " + j, j == Math.min(i, 4) ? View.VISIBLE : View.GONE,
                        form.findViewById(ERRORS[j]).getVisibility());
            }
        }
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    /**
     * Types valid names and the given email and password, then sets the birth date by calling the
     * form activity's own DatePickerDialog.OnDateSetListener with a null picker, so every form
     * passed here must implement that interface.
     */
    private static void fill(Activity form, String email, String password) {
        type(form, R.id.createuser_edittext_firstname, "Els");
        type(form, R.id.createuser_edittext_lastname, "Janssens");
        type(form, R.id.createuser_edittext_email, email);
        type(form, R.id.createuser_edittext_password, password);
        ((DatePickerDialog.OnDateSetListener) form).onDateSet(null, 1990, 2, 5);
    }

    /**
     * Compares each view in ids with the flag at the same index; visible needs at least as many
     * entries as ids, and the message names the failing index.
     */
    private static void assertVisible(Activity activity, int[] ids, boolean... visible) {
        for (int i = 0; i < ids.length; i++) {
            assertEquals("view " + i, visible[i] ? View.VISIBLE : View.GONE, activity.findViewById(ids[i]).getVisibility());
        }
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * optBoolean gives false when the server's answer has no exists field.
     */
    private static boolean exists(String email) {
        return ask(answer -> UserController.getUserExists(email, answer)).optBoolean("exists");
    }
}
