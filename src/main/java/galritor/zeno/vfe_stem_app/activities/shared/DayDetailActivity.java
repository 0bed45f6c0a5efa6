/*
 * Shows one day's recordings for steps 1 to 3 in three AudioPlayerViews and hands the step-4
 * recordings to DayDetailStep4Activity. It has two entry paths. With an "exercises" extra (a JSON
 * array string, as DayDetailSessionActivity sends), it fills the screen directly. Without it, it
 * fetches every audiofile for "normalizedDate" and "id" and, if at least one session start is
 * found, passes everything to DayDetailSessionActivity and finishes itself. The players are paused
 * in onPause and before opening step 4, and released in onDestroy.
 */
package galritor.zeno.vfe_stem_app.activities.shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONArrayResponse;
import galritor.zeno.vfe_stem_app.api.controllers.AudiofileController;
import galritor.zeno.vfe_stem_app.helpers.Constants;
import galritor.zeno.vfe_stem_app.views.AudioPlayerView;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayDetailActivity extends AppCompatActivity {

    // Step 1,2,3
    JSONObject exercise1, exercise2, exercise3;
    /**
     * exercise1 to exercise3 hold the first recording found for each step. Null means that step
     * has no recording and its "not made" text is shown instead.
     */
    AudioPlayerView audioplayer1, audioplayer2, audioplayer3;

    // Step 4
    JSONArray exercise4;
    /**
     * exercise4 is only created in initializeScreen, so on the fetch path it stays null until the
     * screen hands off to the session chooser.
     */
    Button step4;

    // Others
    ConstraintLayout content;
    TextView error;
    TextView errorStep1, errorStep2, errorStep3;
    ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_day_detail);

        // Set field elements
        this.audioplayer1 = findViewById(R.id.dayoverview_audioplayerview_step1);
        this.audioplayer2 = findViewById(R.id.dayoverview_audioplayerview_step2);
        this.audioplayer3 = findViewById(R.id.dayoverview_audioplayerview_step3);
        this.error = findViewById(R.id.dayoverview_textview_error);
        this.step4 = findViewById(R.id.dayoverview_button_step4);
        this.content = findViewById(R.id.dayoverview_constraintlayout_content);
        this.loading = findViewById(R.id.dayoverview_progressbar);
        this.errorStep1 = findViewById(R.id.dayoverview_textview_notmade_step1);
        this.errorStep2 = findViewById(R.id.dayoverview_textview_notmade_step2);
        this.errorStep3 = findViewById(R.id.dayoverview_textview_notmade_step3);

        // The presence of the extra decides whether this is the first visit for a date or a return
        // from the session chooser with a filtered list.
        if (!getIntent().hasExtra("exercises")) {
            this.fetchExercises();
        } else {
            try {
                // If the extra cannot be parsed, the error is only logged and initializeScreen is
                // never reached.
                initializeScreen(new JSONArray(getIntent().getStringExtra("exercises")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initializeScreen(JSONArray exercises) {
        try {
            // Show layout
            loading.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);

            // A new array on every call means step-4 entries are never carried over from an
            // earlier call.
            this.exercise4 = new JSONArray();

            for (int i = 0; i < exercises.length(); i++) {
                JSONObject obj = exercises.getJSONObject(i);
                // The first match wins for steps 1 to 3, so later duplicates are dropped. For
                // example, entries with steps [1, 1, 4, 4] give exercise1 = the first step-1
                // entry, and exercise4 holds both step-4 entries. Step values other than 1 to 4
                // are ignored.
                if (obj.getInt("step") == 1 && this.exercise1 == null) {
                    this.exercise1 = obj;
                } else if (obj.getInt("step") == 2 && this.exercise2 == null) {
                    this.exercise2 = obj;
                } else if (obj.getInt("step") == 3 && this.exercise3 == null) {
                    this.exercise3 = obj;
                } else if (obj.getInt("step") == 4) {
                    this.exercise4.put(obj);
                }
            }
        } catch (JSONException e) {
            // A JSON error stops the scan partway through. Entries assigned before the error are
            // kept, and the visibility logic below still runs.
            e.printStackTrace();
        }

        if (this.exercise1 == null) {
            this.errorStep1.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the player's slot in the layout, so the "not made" text and the
            // other steps stay in place.
            this.audioplayer1.setVisibility(View.INVISIBLE);
        } else {
            this.audioplayer1.setAudioRecording(exercise1);
        }

        if (this.exercise2 == null) {
            this.errorStep2.setVisibility(View.VISIBLE);
            this.audioplayer2.setVisibility(View.INVISIBLE);
        } else {
            this.audioplayer2.setAudioRecording(exercise2);
        }

        if (this.exercise3 == null) {
            this.errorStep3.setVisibility(View.VISIBLE);
            this.audioplayer3.setVisibility(View.INVISIBLE);
        } else {
            this.audioplayer3.setAudioRecording(exercise3);
        }

        if (this.exercise4.length() == 0) {
            // With no step-4 recordings the button is disabled, so showStep4 is never reached with
            // an empty list.
            step4.setEnabled(false);
        }
    }

    private void fetchExercises() {
        Log.v("zeno_karen", getIntent().getStringExtra("normalizedDate"));

        final ArrayList<String> sessions = new ArrayList<>();

        // A missing "id" extra is sent as -1.
        AudiofileController.getAllAudiofilesForDate(getIntent().getStringExtra("normalizedDate"), getIntent().getIntExtra("id", -1), new JSONArrayResponse() {
            @Override
            public void onResult(final JSONArray results) {
                // Handle server error
                if (results == null) {
                    // A null result stands for a failed request. The content and spinner are
                    // hidden and only the error text is shown.
                    content.setVisibility(View.GONE);
                    error.setVisibility(View.VISIBLE);
                    loading.setVisibility(View.GONE);
                } else {
                    Log.v("zeno_karen", "" + results.length());

                    try {
                        for (int i = 0 ; i < results.length(); i++) {
                            JSONObject recording = results.getJSONObject(i);
                            Log.v("zeno_karen", recording.toString());

                            // A session start is marked by a recording with step 1 and run 1, and
                            // its "time" becomes that session's start time.
                            if (recording.getInt("step") == 1 && recording.getInt("run") == 1) {
                                sessions.add(recording.getString("time"));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A day with recordings but no step-1 run-1 entry shows the same error view as
                    // a failed request.
                    if (sessions.size() == 0) {
                        content.setVisibility(View.GONE);
                        error.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                    } else {
                        // Sort lists
                        Collections.sort(sessions, Constants.getTimeComparator());

                        // Show new screen to ask session
                        Intent chooseSessionScreen = new Intent(getApplicationContext(), DayDetailSessionActivity.class);
                        // The full unfiltered result is passed on, because
                        // DayDetailSessionActivity splits it by session and run itself.
                        chooseSessionScreen.putExtra("exercises", results.toString());
                        chooseSessionScreen.putExtra("sessions", sessions);
                        chooseSessionScreen.putExtra("date", getIntent().getStringExtra("date"));
                        startActivity(chooseSessionScreen);
                        // Finishing here keeps this loading screen out of the back stack, so Back
                        // from the chooser does not return to it.
                        finish();
                    }
                }
            }
        });
    }

    public void showStep4(View v) {
        // Pause audioplayers
        this.audioplayer1.pause();
        // Playback is stopped before the step-4 screen takes over, so two screens never play at
        // once.
        this.audioplayer2.pause();
        this.audioplayer3.pause();

        // Open step 4 activity
        Intent i = new Intent(this, DayDetailStep4Activity.class);

        // Only the step-4 entries are sent. DayDetailStep4Activity picks one per substep from
        // them.
        i.putExtra("exercises", this.exercise4.toString());
        startActivity(i);
    }

    @Override
    public void onBackPressed() {
        // Closes only this screen.
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback whenever the screen leaves the foreground.
        this.audioplayer1.pause();
        this.audioplayer2.pause();
        this.audioplayer3.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Players are released only here, so a paused screen can still resume playback.
        this.audioplayer1.release();
        this.audioplayer2.release();
        this.audioplayer3.release();
    }
}
