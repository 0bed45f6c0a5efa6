/*
 * Patient home screen that decides, each time it resumes, whether a new recording may start.
 * checkTimeout gets the last session's date and time from the server, or from keys stored on the
 * device when offline, and processTimeout picks one of three states. The start button is shown, a
 * rest panel counts down to two hours after the last session, or a finished-for-today message
 * appears once three recordings exist for that day. Starting needs audio and storage permissions;
 * the circular button's animation then fades the other views and, when it ends, opens
 * IntroActivity. The Handler and countDownRunnable fields hold the single running countdown, which
 * onPause stops and onResume rebuilds through checkTimeout.
 */
package galritor.zeno.vfe_stem_app.activities.patient;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.activities.shared.LoggingOutActivity;
import galritor.zeno.vfe_stem_app.activities.shared.PatientDetailActivity;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONArrayResponse;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.AudiofileController;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.LocalData;
import galritor.zeno.vfe_stem_app.views.CircularButton.CircularButton;
import galritor.zeno.vfe_stem_app.views.CircularButton.CircularButtonCallback;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientMainActivity extends AppCompatActivity implements CircularButtonCallback {

    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to
     * requestPermissions.
     */
    private static final int REQUEST_AUDIO_PERMISSIONS = 1;

    CircularButton startCircularButton;
    TextView startTV, welcomeTV, nameTV, finishedTV, restCountdownTV;
    Button statisticsButton, logoutButton;
    ConstraintLayout restContainer;
    ProgressBar loading;
    Handler handler;
    /**
     * Kept in a field so hasTimeout and onPause can remove the self-reposting countdown from the
     * handler.
     */
    Runnable countDownRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("zeno_karen", LocalData.getInt("user_id", getApplicationContext()) + "");
        getSupportActionBar().hide();

        setContentView(R.layout.activity_patient_main);

        handler = new Handler();

        startTV = findViewById(R.id.patient_main_textview_start);
        welcomeTV = findViewById(R.id.patient_main_textview_welcome_message);
        nameTV = findViewById(R.id.patient_main_textview_welcome_name);
        statisticsButton = findViewById(R.id.patient_main_button_statistics);
        logoutButton = findViewById(R.id.patient_main_button_logout);
        startCircularButton = findViewById(R.id.patient_main_circularbutton_start);
        loading = findViewById(R.id.patient_main_progressbar);
        finishedTV = findViewById(R.id.patient_main_textview_finished);
        restCountdownTV = findViewById(R.id.patient_main_textview_rest_countdown);
        restContainer = findViewById(R.id.patient_main_constraintlayout_rest);

        // Every state view starts hidden or invisible; checkTimeout, called from onResume, decides
        // which one to show.
        restContainer.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);

        startTV.setVisibility(View.INVISIBLE);
        startCircularButton.setVisibility(View.INVISIBLE);
        // The button is linked to its label and to this activity, which implements
        // CircularButtonCallback and reacts to the animation in the two callback methods below.
        startCircularButton.setButtonTextView(startTV);
        startCircularButton.setCircleBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.startbuttonColor));
        startCircularButton.setParent(PatientMainActivity.this);

        String welcome = getString(R.string.hello);
        welcomeTV.setText(welcome);

        try {
            // The first name comes from the locally stored user info; if that JSON lacks it or
            // fails to parse, nameTV keeps its layout text.
            String name = new JSONObject(LocalData.loadUserInfo(PatientMainActivity.this)).getString("firstname") + "!";
            nameTV.setText(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void logout(View view) {
        Intent intent = new Intent(PatientMainActivity.this, LoggingOutActivity.class);
        intent.putExtra("message", getString(R.string.logout_confirm_patient));
        startActivity(intent);
    }

    public void statistics(View view) {
        // Statistics need the server, so offline mode only shows a toast; the extras mark the
        // viewer as the patient, not a logopedist.
        if(!LocalData.getOffline(PatientMainActivity.this)) {
            Intent intent = new Intent(PatientMainActivity.this, PatientDetailActivity.class);
            intent.putExtra("id", LocalData.getInt("user_id", PatientMainActivity.this));
            intent.putExtra("firstname", LocalData.getString("user_firstname", PatientMainActivity.this));
            intent.putExtra("lastname", LocalData.getString("user_lastname", PatientMainActivity.this));
            intent.putExtra("isLogopedist", false);
            startActivity(intent);
        } else {
            Toast.makeText(PatientMainActivity.this, R.string.action_forbidden_offlinemode, Toast.LENGTH_LONG).show();
        }
    }

    // start test
    public void startTest(View view) {
        if(checkPermissions()) {
            // Logout and statistics are made unclickable so they cannot be pressed while the start
            // animation runs.
            logoutButton.setClickable(false);
            statisticsButton.setClickable(false);
            startCircularButton.animateButton(1000, ContextCompat.getColor(getApplicationContext(), R.color.startbuttonColor));
        } else {
            // After the permission dialog, onRequestPermissionsResult opens the next screen
            // directly when both are granted, skipping the animation.
            requestPermissions();
        }
    }

    // checks if >2 hours has passed since last recording
    private void checkTimeout() {
        if(!LocalData.getOffline(PatientMainActivity.this)) {
            UserController.getLastSessionDateTime(LocalData.getInt("user_id", PatientMainActivity.this), new JSONObjectResponse() {
                @Override
                public void onResult(JSONObject object) {
                    // A null answer is treated as no previous session, so the start button is
                    // shown.
                    if(object != null) {
                        try {
                            String dateStr = object.getString("date");
                            String timeStr = object.getString("time");
                            processTimeout(dateStr, timeStr);
                        } catch (JSONException e) {
                            // On a missing date or time key, no state view is made visible.
                            e.printStackTrace();
                        }
                    } else {
                        hasTimeout(false, null);
                    }
                }
            });
        } else {
            // offline mode: only possible if the last session was stored on the device
            if(LocalData.hasKey("dateLast", PatientMainActivity.this) && LocalData.hasKey("timeLast", PatientMainActivity.this)) {
                String dateStr = LocalData.getString("dateLast", PatientMainActivity.this);
                String timeStr = LocalData.getString("timeLast", PatientMainActivity.this);
                processTimeout(dateStr, timeStr);
            } else {
                hasTimeout(false, null);
            }
        }
    }

    // helper function
    private void processTimeout(String dateStr, String timeStr) {
        // An empty date string means no session is on record, so recording may start.
        if(dateStr.length() == 0) {
            hasTimeout(false, null);
        } else {
            Calendar calNow = Calendar.getInstance();

            // Expects the date as year-month-day and the time as hour:minute:second; the month is
            // reduced by one because Calendar months are zero-based, so month 3 becomes index 2.
            String[] dateSplit = dateStr.split("-");
            String[] timeSplit = timeStr.split(":");
            Calendar calLast = Calendar.getInstance();
            calLast.set(Integer.parseInt(dateSplit[0]), Integer.parseInt(dateSplit[1])-1, Integer.parseInt(dateSplit[2]), Integer.parseInt(timeSplit[0]), Integer.parseInt(timeSplit[1]), Integer.parseInt(timeSplit[2]));

            long millis = calNow.getTimeInMillis() - calLast.getTimeInMillis();
            // Integer division truncates, so 2 hours 59 minutes gives 2 and still enters the rest
            // branch; hasTimeout's countdown then finds no time left on its first tick and shows
            // the start button.
            long hoursAgo = (millis / 1000) / 3600;

            //check if at least 2 hours has passed since last recording
            if(hoursAgo <= 2){
                if(!LocalData.getOffline(PatientMainActivity.this)) {
                    // check if patient has made 3 recordings today
                    AudiofileController.getAllAudiofilesForDate(dateStr, LocalData.getInt("user_id", getApplicationContext()), 1, new JSONArrayResponse() {
                        @Override
                        public void onResult(JSONArray response) {
                            if (response == null) {
                                hasTimeout(true, calLast);
                            } else if (response.length() >= 3 && calNow.get(Calendar.DAY_OF_YEAR) == calLast.get(Calendar.DAY_OF_YEAR)) {
                                finishedForToday();
                            } else {
                                hasTimeout(true, calLast);
                            }
                        }
                    });
                } else {
                    // Offline, files cannot be counted, so a recent session always leads to the
                    // countdown.
                    hasTimeout(true, calLast);
                }
            } else {
                //2 hours has passed since last recording
                //check if last recording is from today, if so check if it was 3rd recording of today
                if(calNow.get(Calendar.YEAR) == calLast.get(Calendar.YEAR) && calNow.get(Calendar.MONTH) == calLast.get(Calendar.MONTH) && calNow.get(Calendar.DAY_OF_MONTH) == calLast.get(Calendar.DAY_OF_MONTH)) {
                    if(!LocalData.getOffline(PatientMainActivity.this)) {
                        //check if patient has made 3 recordings today
                        AudiofileController.getAllAudiofilesForDate(dateStr, LocalData.getInt("user_id", getApplicationContext()), 1, new JSONArrayResponse() {
                            @Override
                            public void onResult(JSONArray response) {
                                if (response != null && response.length() >= 3) {
                                    finishedForToday();
                                } else {
                                    //continue recording
                                    hasTimeout(false, null);
                                }
                            }
                        });
                    } else {
                        // Offline on the same day, the three-recording limit cannot be checked, so
                        // recording is allowed.
                        hasTimeout(false, null);
                    }
                } else {
                    //last recording was not from today, recording can begin
                    hasTimeout(false, null);
                }
            }

        }
    }

    // shows the start button, or a countdown until the next recording when value is true
    private void hasTimeout(boolean value, Calendar calLast) {
        // False shows the start button; calLast is only read when value is true, so callers pass
        // null otherwise.
        if(!value) {
            restContainer.setVisibility(View.GONE);
            startTV.setVisibility(View.VISIBLE);
            startCircularButton.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
        } else {
            // rest container shows countdown time until next recording can be made
            restContainer.setVisibility(View.VISIBLE);
            startTV.setVisibility(View.GONE);
            startCircularButton.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
            // An earlier countdown is stopped before its field is replaced.
            handler.removeCallbacks(countDownRunnable);
            countDownRunnable = new Runnable() {
                @Override
                public void run() {
                    Calendar cal = Calendar.getInstance();
                    long millis = cal.getTimeInMillis() - calLast.getTimeInMillis();
                    // Seconds left until two hours after the last session; e.g. a session 90
                    // minutes ago gives 5400 elapsed seconds and 1800 left, shown as "00:30:00".
                    long diff = 7200 - (millis/1000);
                    if(diff > 0) {
                        int hours = (int) diff / 3600;
                        int remainder = (int) diff - hours * 3600;
                        int minutes = remainder / 60;
                        // Seconds are whatever remains after whole hours and minutes are taken
                        // from diff.
                        int seconds = (int) diff - (hours * 3600 + minutes * 60);
                        // Each part is zero-padded to two digits.
                        final String countdownString = (hours < 10 ? "0" + hours : "" + hours) + ":" + (minutes < 10 ? "0" + minutes : "" + minutes) + ":" + (seconds < 10 ? "0" + seconds : "" + seconds);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                restCountdownTV.setText(countdownString);
                            }
                        });
                        // Reposts itself, so the text updates once per second until diff reaches
                        // zero or the callbacks are removed.
                        handler.postDelayed(this, 1000);
                    } else {
                        // When the rest period is over, the runnable stops and the start button is
                        // shown in place of the countdown.
                        handler.removeCallbacks(this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hasTimeout(false, null);
                            }
                        });
                    }
                }
            };
            handler.post(countDownRunnable);
        }
    }

    // if patient has made 3 recordings today
    private void finishedForToday() {
        // Only the progress bar and the finished message change here.
        loading.setVisibility(View.GONE);
        finishedTV.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the countdown while the screen is not visible; onResume runs checkTimeout again
        // and builds a fresh countdown if one is still needed.
        if(countDownRunnable != null) {
            handler.removeCallbacks(countDownRunnable);
        }
    }

    // opens next page when the start animation has finished
    @Override
    public void onCircularButtonAnimationFinished() {
        // finish() removes this screen, so going back from the intro does not land on the home
        // screen; the intro starts at step 1, run 1.
        Intent intent = new Intent(PatientMainActivity.this, IntroActivity.class);
        intent.putExtra("step", 1);
        intent.putExtra("run", 1);
        startActivity(intent);
        finish();
    }

    // fades the other views during the start animation
    @Override
    public void onCircularButtonAnimationTick(float interpolatedTime) {
        // Each view's alpha is set to the value the button reports on each tick.
        welcomeTV.setAlpha(interpolatedTime);
        nameTV.setAlpha(interpolatedTime);
        statisticsButton.setAlpha(interpolatedTime);
        logoutButton.setAlpha(interpolatedTime);
    }

    // permissions required by audio recorder
    public boolean checkPermissions() {
        int result0 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        // True only when both storage writing and audio recording are granted.
        return result0 == PackageManager.PERMISSION_GRANTED &&
                result1 == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions() {
        // Audio comes first and storage second; onRequestPermissionsResult reads the results by
        // these positions.
        ActivityCompat.requestPermissions(PatientMainActivity.this,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_AUDIO_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_AUDIO_PERMISSIONS:
                // An empty result array, as when the request is interrupted, leaves the screen
                // unchanged.
                if (grantResults.length > 0) {
                    boolean permissionToRecordAccepted = grantResults[0]  == PackageManager.PERMISSION_GRANTED;
                    boolean permissionToStoreAccepted = grantResults[1]  == PackageManager.PERMISSION_GRANTED;

                    if (permissionToRecordAccepted && permissionToStoreAccepted ) {
                        onCircularButtonAnimationFinished();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.audiorecorder_permissions_denied,Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, e.g. after statistics, so the start, rest or
        // finished state is rebuilt each time.
        checkTimeout();
    }
}
