/*
 * Logs the user in automatically from a stored email and hashed password. If credentials are
 * stored and the network is connected, it calls UserController.login and opens the logopedist or
 * patient main screen, depending on "isLogopedist". If credentials are stored but there is no
 * network, it opens NoInternetActivity. If they are missing, or the server rejects them, it
 * deletes them and opens MainActivity; only a rejection adds the "could_not_log_in" message.
 */
package galritor.zeno.vfe_stem_app.activities.shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import galritor.zeno.vfe_stem_app.MainActivity;
import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.activities.logopedist.LogopedistMainActivity;
import galritor.zeno.vfe_stem_app.activities.patient.PatientMainActivity;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.Constants;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggingInActivity extends AppCompatActivity {

    Button logoutButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_logging_in);

        this.logoutButton = findViewById(R.id.loggingin_button_logout);

        // Both values must be stored; if either is missing, the user is treated as logged out.
        if (LocalData.loadLocalHashedPassword(getApplicationContext()) != null && LocalData.loadLocalEmail(getApplicationContext()) != null) {
            if (Constants.isNetwerkConnected(this)) {
                this.login();
            } else {
                Intent nointernetScreen = new Intent(this, NoInternetActivity.class);
                // This activity is not finished, so it stays beneath the no-internet screen.
                startActivity(nointernetScreen);
            }
        } else {
            // Push to homescreen
            logout(true);
        }
    }

    private void login() {
        UserController.login(LocalData.loadLocalEmail(this.getApplicationContext()), LocalData.loadLocalHashedPassword(this.getApplicationContext()), new JSONObjectResponse() {
            @Override
            public void onResult(JSONObject result) {

                try {
                    // A null reply, or one without "verified", does nothing, and the user stays on
                    // this loading screen.
                    if (result == null || !result.has("verified")) {
                        return;
                    } else if (!result.getBoolean("verified")) {
                        // Only an explicit false counts as a rejection, which clears the stored
                        // credentials.
                        logout(false);
                    } else {
                        // logged-in
                        // Turn offline mode off
                        LocalData.setOffline(false, getApplicationContext());

                        // "userinfo" arrives as a JSON string inside the reply, so it is parsed a
                        // second time.
                        JSONObject userInfo = new JSONObject(result.getString("userinfo"));
                        // Parse user information
                        if (userInfo.getInt("isLogopedist") == 1) {
                            // Logopedist

                            // Start logopedist activity
                            Intent intent = new Intent(getApplicationContext(), LogopedistMainActivity.class);
                            // Only the logopedist screen receives the user info as an extra; both
                            // roles get it cached below.
                            intent.putExtra("userinfo", userInfo.toString());
                            startActivity(intent);
                            // The caching after finish still runs, because finish does not end
                            // this callback.
                            finish();
                        } else {
                            // Patient

                            // Start patient activity
                            Intent intent = new Intent(getApplicationContext(), PatientMainActivity.class);
                            startActivity(intent);
                            finish();
                        }

                        // Cache user information
                        LocalData.storeUserInfo(userInfo.toString(), getApplicationContext());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Delete audio recordings
        LocalData.deleteAllAudioRecordings(this);
        // These deletions sit after the login call, outside its callback, so they do not wait for
        // or depend on the reply.
        LocalData.deleteAllAudioPitchpoints(this);
    }

    public void logoutClicked(View v) {
        // A logout started by the user carries no error message.
        this.logout(true);
    }

    private void logout(boolean localAction) {
        // Delete local user credentials
        LocalData.deleteLocalCredentials(getApplicationContext());

        // Push to homescreen
        Intent i = new Intent(this, MainActivity.class);

        // A rejected login is the only case that passes a message on to MainActivity.
        if (!localAction) {
            i.putExtra("message", getString(R.string.could_not_log_in));
        }

        startActivity(i);
        // Finishing removes this screen, so Back from MainActivity does not start the login again.
        finish();
    }
}
