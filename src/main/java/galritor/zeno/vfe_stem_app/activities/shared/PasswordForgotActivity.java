/*
 * Lets a user ask for a new password: it checks the email, new password and repeat fields, hashes
 * the password with LocalData.hashPassword, and sends it with the email through
 * UserController.requestChangePassword. When the request succeeds, it opens
 * ConfirmPasswordForgotActivity and passes the email along. The views are bound in onCreate and
 * then read both by fieldsValid and by the asynchronous callback in change, so onCreate must run
 * before either of them.
 */
package galritor.zeno.vfe_stem_app.activities.shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.Constants;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordForgotActivity extends AppCompatActivity {

    /**
     * Bound in onCreate and read again inside the request callback, after the user pressed change.
     */
    EditText email;
    EditText password;
    EditText passwordRepeat;

    TextView emailError;
    TextView passwordError;
    TextView passwordRepeatError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_password_forgot);

        this.email = (EditText) findViewById(R.id.passwordforgot_edittext_email);
        this.password = (EditText) findViewById(R.id.passwordforgot_edittext_password);
        this.passwordRepeat = (EditText) findViewById(R.id.passwordforgot_edittext_passwordrepeat);

        this.emailError = (TextView) findViewById(R.id.passwordforgot_textview_error_email);
        this.passwordError = (TextView) findViewById(R.id.passwordforgot_textview_error_password);
        this.passwordRepeatError = (TextView) findViewById(R.id.passwordforgot_textview_error_passwordrepeat);

        // All error labels start hidden, and fieldsValid shows or hides each one again on every
        // attempt.
        this.emailError.setVisibility(View.GONE);
        this.passwordError.setVisibility(View.GONE);
        this.passwordRepeatError.setVisibility(View.GONE);
    }

    /**
     * The View argument is unused; the signature has the shape Android expects for a layout
     * onClick handler.
     */
    public void cancel(View v) {
        this.finish();
    }

    public void change(View v) {
        if(this.fieldsValid()) {
            // Nothing is sent unless all three fields pass, and the connectivity check runs only
            // after validation, so invalid input never produces the network toast.
            if(!Constants.isNetwerkConnected(this)) {
                Toast.makeText(this, R.string.not_connected, Toast.LENGTH_LONG).show();
            }
            else {

                // Only the hashed value goes to UserController; the plain password stays in the
                // EditText until the callback clears it.
                String passwordHashed = LocalData.hashPassword(password.getText().toString());

                UserController.requestChangePassword(this.email.getText().toString(), passwordHashed, new JSONObjectResponse() {
                    @Override
                    public void onResult(JSONObject result) {
                        // The email is read before the fields are cleared just below, because the
                        // success intent still needs it.
                        final String emailText = email.getText().toString();
                        // The fields are cleared on every response, failures included, so the user
                        // has to type everything again after an error.
                        email.setText("");
                        password.setText("");
                        passwordRepeat.setText("");

                        try {
                            if(result == null) {
                                Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                            } else if(result.has("error") && result.getBoolean("error")){
                                Toast.makeText(getApplicationContext(), R.string.something_went_wrong_email, Toast.LENGTH_LONG).show();
                            } else {
                                Intent intent = new Intent(getApplicationContext(), ConfirmPasswordForgotActivity.class);
                                intent.putExtra("email", emailText);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            // A JSONException, for example an "error" value that is not a boolean,
                            // is only logged, and the user gets no toast.
                            e.printStackTrace();
                        }

                    }
                });
            }
        }
    }

    /**
     * All three checks always run without an early return, so every failing field shows its label
     * at once; for example, a malformed email and a 4-character password are both flagged in one
     * press.
     */
    private boolean fieldsValid() {
        boolean valid = true;

        if((this.email.getText().toString().length() == 0) || !isEmailValid(this.email.getText().toString())) {
            this.emailError.setVisibility(View.VISIBLE);
            valid = false;
        } else {
            this.emailError.setVisibility(View.GONE);
        }

        // At least 6 characters are required, so a 5-character password fails and a 6-character
        // one passes.
        if(this.password.getText().toString().length() < 6) {
            this.passwordError.setVisibility(View.VISIBLE);
            valid = false;
        } else {
            this.passwordError.setVisibility(View.GONE);
        }

        // The repeat must match exactly, including case and any surrounding spaces.
        if(!this.passwordRepeat.getText().toString().equals(this.password.getText().toString())) {
            this.passwordRepeatError.setVisibility(View.VISIBLE);
            valid = false;
        } else {
            this.passwordRepeatError.setVisibility(View.GONE);
        }

        return valid;
    }

    /**
     * The pattern accepts a local part made of dot-separated runs without special characters, or
     * any quoted text, followed by @ and then either a bracketed group of four 1-3 digit numbers
     * or one or more labels ending in a letters-only part of at least two letters; matching
     * ignores case.
     */
    public boolean isEmailValid(String email) {
        String regExpn =
                "^(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@"
                        + "((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";

        Pattern pattern = Pattern.compile(regExpn, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

}
