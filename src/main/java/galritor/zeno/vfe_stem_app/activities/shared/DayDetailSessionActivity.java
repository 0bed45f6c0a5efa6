/*
 * Lets the user choose one of up to two sessions on a day, and one of two runs within it, then
 * opens DayDetailActivity with only the matching recordings. It reads two extras from
 * DayDetailActivity: "sessions", the sorted start times, and "exercises", the full recording list
 * as a JSON string. onCreate labels the sessions and enables the four buttons from the step-1
 * recordings. sessionClicked parses the list again, orders it by time, cuts it at the session-2
 * start time and filters it by run. Locally stored audio recordings and pitch points are deleted
 * each time this screen is created.
 */
package galritor.zeno.vfe_stem_app.activities.shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.helpers.Constants;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DayDetailSessionActivity extends AppCompatActivity {

    TextView date, session1TV, session2TV;

    Button session1First;
    Button session1Second;
    Button session2First;
    Button session2Second;
    /**
     * The session start times, already sorted by the caller. Index 0 is session 1 and index 1 is
     * session 2.
     */
    ArrayList<String> sessions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_day_detail_session);

        // Delete all audiodata
        LocalData.deleteAllAudioPitchpoints(this);
        LocalData.deleteAllAudioRecordings(this);

        this.date = findViewById(R.id.daydetail_sessions_textview_date);

        this.session1First = findViewById(R.id.daydetail_button_session1_first);
        this.session1Second = findViewById(R.id.daydetail_button_session1_second);
        this.session2First = findViewById(R.id.daydetail_button_session2_first);
        this.session2Second = findViewById(R.id.daydetail_button_session2_second);
        this.session1TV = findViewById(R.id.daydetail_textview_session1);
        this.session2TV = findViewById(R.id.daydetail_textview_session2);

        // Set text
        this.date.setText(getIntent().getStringExtra("date"));

        this.sessions = getIntent().getStringArrayListExtra("sessions");

        String session1Started;
        // Only the first two start times are shown, and any further entries are ignored.
        if (sessions.size() > 0) {
            session1Started = getString(R.string.session1_started_at) + " " + sessions.get(0);
        } else {
            session1Started = getString(R.string.session1_not_made);
        }

        this.session1TV.setText(session1Started);

        String session2Started;
        if (sessions.size() > 1) {
            session2Started = getString(R.string.session2_started_at) + " " + sessions.get(1);
        } else {
            session2Started = getString(R.string.session2_not_made);
        }

        this.session2TV.setText(session2Started);

        // The flags map to the buttons as follows: first is session 1 run 1, third is session 1
        // run 2, second is session 2 run 1, and fourth is session 2 run 2.
        boolean first = false, second = false, third = false, fourth = false;

        // Enable and disable buttons depending on which sessions are made
        JSONArray results;
        try {
            results = new JSONArray(getIntent().getStringExtra("exercises"));

            // The flags are set from step-1 entries in array order. The first run-1 entry sets
            // first and the next sets second. Each entry with another run sets third, or fourth
            // once second is already set. For example, [r1, r2, r1, r2] enables all four buttons,
            // while [r1, r1, r2] sets first, second and fourth but not third.
            for (int i = 0; i < results.length() ; i++) {
                JSONObject recording = results.getJSONObject(i);

                int run = recording.getInt("run");
                if (recording.getInt("step") == 1) {
                    if (run == 1) {
                        // Current run: 1
                        if (first) {
                            second = true;
                        } else {
                            first = true;
                        }
                    } else {
                        // Any other run
                        if (second) {
                            fourth = true;
                        } else {
                            third = true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A parse error is only logged, and the buttons then follow whatever flags were set
            // before it.
            e.printStackTrace();
        }

        this.session1First.setEnabled(first);
        this.session1Second.setEnabled(third);
        this.session2First.setEnabled(second);
        this.session2Second.setEnabled(fourth);
    }

    public void sessionClicked(View v) {
        try {
            // The list is parsed again on every click, from the same extra used in onCreate.
            JSONArray results = new JSONArray(getIntent().getStringExtra("exercises"));

            // Categorize all exercises based on time
            ArrayList<String> keys = new ArrayList<>();
            HashMap<String, JSONObject> objs = new HashMap<>();

            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.getJSONObject(i);
                keys.add(result.getString("time"));
                // Recordings are keyed by time. If two recordings share a time, the map keeps only
                // the later one, and that one is added once for each duplicate key.
                objs.put(result.getString("time"), result);
            }

            // Sorting by the same comparator used to build "sessions" is what makes the cut at the
            // session-2 start time line up.
            Collections.sort(keys, Constants.getTimeComparator());

            JSONArray tmpExercises = new JSONArray();
            Intent sessionScreen = new Intent(this, DayDetailActivity.class);

            // First handle session 1
            if (v.getId() == this.session1First.getId() || v.getId() == this.session1Second.getId()) {
                // Session 1 is every recording before the session-2 start time, or all recordings
                // when there is only one session. For example, with times t1 < t2 < t3 and
                // sessions [t1, t3], session 1 gets t1 and t2.
                for (String key: keys) {
                    // If second session exists, stop before this session
                    if (sessions.size() > 1 && key.equals((sessions.get(1)))) {
                        break;
                    }

                    // If second session does not exist, handle all exercises
                    tmpExercises.put(objs.get(key));
                }
            } else {
                // And finally session 2
                boolean processKey = false;
                // Session 2 is everything from the first key equal to the session-2 start time to
                // the end of the day.
                for (String key: keys) {
                    // Start collecting from the start of session 2
                    if (key.equals((sessions.get(1)))) {
                        processKey = true;
                    }

                    if (processKey) {
                        tmpExercises.put(objs.get(key));
                    }
                }
            }

            // Filter on run
            JSONArray exercises = new JSONArray();
            // "First" buttons keep run 1 and "Second" buttons keep run 2, and other run values are
            // dropped. In the example above, with t1 as run 1 and t2 as run 2, session1Second
            // yields only t2.
            for (int i = 0; i < tmpExercises.length(); i++) {
                JSONObject result = tmpExercises.getJSONObject(i);
                if (v.getId() == this.session1First.getId() || v.getId() == this.session2First.getId()) {
                    // Display recordings with run 1
                    if (result.getInt("run") == 1) {
                        exercises.put(result);
                    }
                } else {
                    // Display recordings with run 2
                    if (result.getInt("run") == 2) {
                        exercises.put(result);
                    }
                }
            }

            // Goto session screen
            sessionScreen.putExtra("date", getIntent().getStringExtra("date"));
            // DayDetailActivity receives this filtered list and therefore takes its direct path
            // instead of fetching.
            sessionScreen.putExtra("exercises", exercises.toString());
            startActivity(sessionScreen);
        } catch (JSONException e) {
            // On a JSON error nothing is opened and the user stays on this screen.
            e.printStackTrace();
        }
    }
}
