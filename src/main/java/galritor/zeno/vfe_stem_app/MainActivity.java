/*
 * Serves as the login screen: login checks the e-mail and password fields, sends the e-mail and a
 * hashed password to UserController.login, and on a verified reply stores the hashed credentials
 * and user details in LocalData before opening the logopedist or patient home screen. Those stored
 * credentials are what onCreate checks on later launches to skip straight to LoggingInActivity.
 * The methods taking a View open the other screens. scanQR first needs the camera permission, and
 * onRequestPermissionsResult calls it again once that is granted.
 */
package galritor.zeno.vfe_stem_app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import galritor.zeno.vfe_stem_app.activities.logopedist.LogopedistMainActivity;
import galritor.zeno.vfe_stem_app.activities.patient.PatientMainActivity;
import galritor.zeno.vfe_stem_app.activities.shared.BecomeCoachActivity;
import galritor.zeno.vfe_stem_app.activities.shared.LoggingInActivity;
import galritor.zeno.vfe_stem_app.activities.shared.PasswordForgotActivity;
import galritor.zeno.vfe_stem_app.activities.shared.QRCodeScanActivity;
import galritor.zeno.vfe_stem_app.activities.shared.RegisterWarningActivity;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.Constants;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    /**
     * 1000 * 60 = 60000 milliseconds, one minute; public so other classes can read it.
     */
    public static final long CHECKNOTIFICATIONS_INTERVAL = 1000 * 60;
    /**
     * Request code sent with the camera permission request; onRequestPermissionsResult reacts only
     * when it gets back this value.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    EditText email, password;
    TextView errorTV;
    Button register, login, scanQrButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // check if user is already logged in
        if (LocalData.loadLocalHashedPassword(getApplicationContext())
                !=null
            && LocalData.loadLocalEmail(getApplicationContext())
                !=null) {
            // already logged in -> direct to logging in activity
            Intent intent = new Intent(this, LoggingInActivity.class);
            startActivity(intent);
            // finish() only closes the activity after this method returns, so the layout setup
            // below still runs before the screen goes away.
            finish();
        }

        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);

        // layout attributes
        login = (Button)findViewById(R.id.login_button_login);
        scanQrButton = (Button)findViewById(R.id.login_button_scanqr);
        email = (EditText)findViewById(R.id.login_edittext_email);
        password = (EditText)findViewById(R.id.login_edittext_password);
        errorTV = (TextView)findViewById(R.id.login_textview_error);
        register = (Button)findViewById(R.id.login_register);

        // show the message passed in the Intent extra 'message'
        if (getIntent().hasExtra("message")) {
            // The error TextView is reused for this notice, so a later login failure replaces the
            // text.
            errorTV.setVisibility(View.VISIBLE);
            errorTV.setText(getIntent().getStringExtra("message"));
        }
    }

    public void login(View view) {
        // Both fields are checked even after one fails, so both can show their error at once;
        // error only decides whether the server is contacted.
        boolean error = false;

        // email validation
        if (email.getText().length() == 0) {
            email.setError("Gelieve een e-mailadres in te voeren");
            error = true;
        } else {
            if (!isEmailValid(email.getText().toString())) {
                email.setError("Gelieve een geldig e-mailadres in te voeren");
                error = true;
            } else {
                // valid email
                email.setError(null);
            }
        }

        // password validation
        if (password.getText().length() == 0) {
            password.setError("Gelieve het wachtwoord-veld in te vullen");
            error = true;
        } else {
            password.setError(null);
        }

        if (!error) {
            // basic validation success -> try login
            if (Constants.isNetwerkConnected(this)) {
                // Marks the app as online in LocalData, since a network connection was just
                // confirmed.
                LocalData.setOffline(false, this);

                // Final copies let the anonymous callback read the values after login returns; the
                // text is taken now, not when the reply arrives.
                final String passwordText = password.getText().toString();
                final String emailText = email.getText().toString();

                // login with API
                UserController.login(emailText, LocalData.hashPassword(passwordText), new JSONObjectResponse() {
                    @Override
                    public void onResult(JSONObject result) {
                        // A null result and a reply without the 'verified' key both end in the
                        // generic server error.
                        if (result != null) {
                            // response received -> error or no?
                            if (result.has("verified")) {
                                try {
                                    if (!result.getBoolean("verified")) {
                                        // login incorrect -> display error message
                                        errorTV.setText(R.string.login_failure);
                                        errorTV.setVisibility(View.VISIBLE);
                                    } else {
                                        // login ok -> store login info in local storage and start next activity
                                        errorTV.setVisibility(View.GONE);

                                        // store data in local storage
                                        LocalData.storeLocalCredentials(
                                            LocalData.hashPassword(passwordText),
                                            emailText,
                                            getApplicationContext()
                                        );

                                        // userinfo arrives as a string holding JSON, so it is
                                        // parsed a second time. A missing key throws
                                        // JSONException, which is only printed: the credentials
                                        // and any values stored before it stay in LocalData, and
                                        // no next screen is started.
                                        JSONObject userInfo = new JSONObject(result.getString("userinfo"));
                                        LocalData.storeInt("user_id", userInfo.getInt("id"), getApplicationContext());
                                        LocalData.storeString("user_firstname", userInfo.getString("firstname"), getApplicationContext());
                                        LocalData.storeString("user_lastname", userInfo.getString("lastname"), getApplicationContext());

                                        // start next activity depending on user type
                                        Intent i;
                                        // Only the value 1 counts as a logopedist; any other
                                        // number opens the patient screen. Only the logopedist
                                        // screen receives the userinfo JSON as an extra.
                                        if (userInfo.getInt("isLogopedist") == 1) {
                                            i = new Intent(getApplicationContext(), LogopedistMainActivity.class);
                                            i.putExtra("userinfo",userInfo.toString());
                                            startActivity(i);
                                            finish();
                                        } else {
                                            i = new Intent(getApplicationContext(), PatientMainActivity.class);
                                            startActivity(i);
                                            finish();
                                        }

                                        // Still runs after finish(), because finish does not stop
                                        // this method; the full userinfo string is saved as well.
                                        LocalData.storeUserInfo(userInfo.toString(), getApplicationContext());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                errorTV.setText(R.string.server_error);
                                errorTV.setVisibility(View.VISIBLE);
                            }
                        } else {
                            errorTV.setText(R.string.server_error);
                            errorTV.setVisibility(View.VISIBLE);
                        }
                    }
                });
            } else {
                errorTV.setText(R.string.login_no_internet);
                errorTV.setVisibility(View.VISIBLE);
            }
        } // E-mail or password input validation not successful
    }

    /**
     * Matches the whole string, ignoring case. The part before @ is either dot-separated runs
     * without spaces, quotes, brackets, commas, semicolons, colons or @, or any quoted text. The
     * part after is either four 1 to 3 digit numbers in square brackets, or dot-separated labels
     * of letters, digits and hyphens ending in a label of at least two letters. Two dots in a row
     * or a one-letter final label therefore fail.
     */
    public boolean isEmailValid(String email) {
        String ePattern = "^(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";
        // The pattern is compiled again on every call.
        Pattern p = Pattern.compile(ePattern, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    public void scanQR(View view) {
        // Without the camera permission no scanner starts; the answer to the request comes back
        // through onRequestPermissionsResult.
        if (checkQRPermissions()) {
            // start QR code scan activity
            Intent i = new Intent(this, QRCodeScanActivity.class);
            startActivity(i);
        } else {
            // request permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    public void register(View view) {
        startActivity(new Intent(this, RegisterWarningActivity.class));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result array, as when the request is interrupted, leaves the screen
            // unchanged.
            if (grantResults.length > 0) {
                boolean cameraPermissionAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                // When the permission is granted, scanQR is called again with a null view, which
                // it never reads; the permission check now passes and the scanner opens.
                if (!cameraPermissionAccepted)
                    Toast.makeText(this, R.string.camera_permission_denied,Toast.LENGTH_LONG).show();
                else // permission requested by qr scan button
                    scanQR(null);
            }
        }
    }

    public boolean checkQRPermissions() {
        return ContextCompat.checkSelfPermission(getApplicationContext(),  Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void becomeCoachClicked(View v) {
        startActivity(new Intent(this, BecomeCoachActivity.class));
    }

    public void passwordForgot(View v) {
        startActivity(new Intent(this, PasswordForgotActivity.class));
    }
}
