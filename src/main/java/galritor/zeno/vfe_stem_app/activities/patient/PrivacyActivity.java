/*
 * Privacy screen that, after a confirmation dialog, asks the server to erase all audio files of
 * the user whose id arrives in the launching intent. The screen closes right after the request is
 * sent, and a toast reports the server's answer later.
 */
package galritor.zeno.vfe_stem_app.activities.patient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;

import org.json.JSONObject;

public class PrivacyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_privacy);
    }

    // asks the server to erase all audiofiles after confirmation
    public void removeAllAudiofiles(View view) {
        // The cancel button has no listener, so it only closes the dialog and nothing is sent.
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_all_audiofiles)
                .setMessage(R.string.delete_all_audiofiles_confirm)
                .setPositiveButton(R.string.yes_im_sure, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // finish() runs without waiting for the server; the toast tells its answer.
                        // The user id comes from the launching intent and is -1 when the extra is
                        // missing.
                        UserController.requestErase(getIntent().getIntExtra("id", -1), new JSONObjectResponse() {
                            @Override
                            public void onResult(JSONObject object) {
                                // A null object counts as a failed request; the application
                                // context lets the toast show even though this activity has
                                // already finished.
                                Toast.makeText(getApplicationContext(), object != null ? R.string.privacy_deleted : R.string.server_error, Toast.LENGTH_LONG).show();
                            }
                        });
                        finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

}
