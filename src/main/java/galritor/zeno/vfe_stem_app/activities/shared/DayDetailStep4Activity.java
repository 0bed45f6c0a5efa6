/*
 * Shows the step-4 recordings one substep at a time, with a tone spinner choosing which one. The
 * "exercises" extra from DayDetailActivity is split into five slots, one per substep, and the
 * spinner position is used directly as the slot index. The player is paused in onPause and
 * released in onDestroy.
 */
package galritor.zeno.vfe_stem_app.activities.shared;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.views.AudioPlayerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayDetailStep4Activity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    AudioPlayerView audioPlayerView;
    Button backButton;
    Spinner spinner;
    TextView exerciseNotFound;

    /**
     * Slot index is the substep number minus 1, which is also the spinner position. The hold_tones
     * list is therefore expected to line up with substeps 1 to 5.
     */
    JSONObject[] substeps = new JSONObject[5];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_day_detail_step4);

        // Set field elements
        this.audioPlayerView = findViewById(R.id.dayoverviewstep4_audioplayerview);
        this.spinner = findViewById(R.id.dayoverviewstep4_spinner);
        this.backButton = findViewById(R.id.dayoverviewstep4_button_back);
        this.exerciseNotFound = findViewById(R.id.dayoverviewstep4_textview_notmade);

        // Initialize spinner with tones
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.hold_tones, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.spinner.setAdapter(adapter);
        // This activity is the listener, so each tone selection goes to onItemSelected.
        this.spinner.setOnItemSelectedListener(this);

        try {
            // Initialize screen with data
            this.initializeScreen(new JSONArray(getIntent().getStringExtra("exercises")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initializeScreen(JSONArray exercises) {
        try {
            // Only the first recording of each substep is kept
            for (int i = 0; i < exercises.length(); i++) {
                JSONObject obj = exercises.getJSONObject(i);
                // Substep values outside 1 to 5 match no branch and are ignored.
                if (obj.getInt("substep") == 1 && this.substeps[0] == null) {
                    this.substeps[0] = obj;
                } else if (obj.getInt("substep") == 2 && this.substeps[1] == null) {
                    this.substeps[1] = obj;
                } else if (obj.getInt("substep") == 3 && this.substeps[2] == null) {
                    this.substeps[2] = obj;
                } else if (obj.getInt("substep") == 4 && this.substeps[3] == null) {
                    this.substeps[3] = obj;
                } else if (obj.getInt("substep") == 5 && this.substeps[4] == null) {
                    this.substeps[4] = obj;
                }
            }
        } catch (JSONException e) {
            // A JSON error stops filling the slots; slots filled before it are kept.
            e.printStackTrace();
        }

        // Initialize audio player and show first audiofile
        if (substeps[0] == null) {
            // The screen opens on substep 1. If that substep is missing, the "not made" text
            // replaces the player.
            this.exerciseNotFound.setVisibility(View.VISIBLE);
            this.audioPlayerView.setVisibility(View.INVISIBLE);
        } else {
            this.audioPlayerView.setAudioRecording(substeps[0]);
        }
    }

    public void goBack(View v) {
        this.finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Each selection resets both views, because an earlier selection may have hidden one of
        // them. For example, choosing position 2 shows substeps[2], which holds the substep-3
        // recording.
        if (substeps[pos] == null) {
            this.exerciseNotFound.setVisibility(View.VISIBLE);
            this.audioPlayerView.setVisibility(View.INVISIBLE);
        } else {
            this.exerciseNotFound.setVisibility(View.GONE);
            this.audioPlayerView.setVisibility(View.VISIBLE);
            this.audioPlayerView.setAudioRecording(substeps[pos]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback when the screen leaves the foreground.
        this.audioPlayerView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The player is released only when the activity is destroyed.
        this.audioPlayerView.release();
    }
}
