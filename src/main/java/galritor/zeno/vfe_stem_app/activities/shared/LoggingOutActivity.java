/*
 * Confirmation screen for logging out, showing an optional "message" extra. logout deletes the
 * stored credentials and the "dateLast" and "timeLast" keys, then restarts MainActivity on a
 * cleared task. cancel just closes the screen.
 */
package galritor.zeno.vfe_stem_app.activities.shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import galritor.zeno.vfe_stem_app.MainActivity;
import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

public class LoggingOutActivity extends AppCompatActivity {

    TextView messageTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_logging_out);

        // Set field elements
        this.messageTV = findViewById(R.id.loggingout_textview_message);

        if (getIntent().hasExtra("message")) {
            this.messageTV.setText(getIntent().getStringExtra("message"));
        }
    }

    public void logout(View v) {
        // Delete local user credentials
        LocalData.deleteLocalCredentials(getApplicationContext());
        // These two keys are removed as well as the credentials, so the next user does not inherit
        // them.
        LocalData.deleteKey("dateLast", this);
        LocalData.deleteKey("timeLast", this);

        // Push to homescreen
        Intent i = new Intent(this, MainActivity.class);
        // Clearing the task removes every earlier screen, so Back cannot return to a logged-in
        // screen.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    public void cancel(View v) {
        // Leaves the credentials untouched.
        finish();
    }
}
