package galritor.zeno.vfe_stem_app.activities.shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.activities.patient.PatientMainActivity;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown by LoggingInActivity when credentials are stored but there is no network. It offers to try
 * again, and a stored patient can go on offline: the patient can exercise, and nothing is uploaded.
 */
public class NoInternetActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_no_internet);

        // Offline mode exists for patients only.
        try {
            if (new JSONObject(LocalData.loadUserInfo(this)).getInt("isLogopedist") == 1) {
                findViewById(R.id.nointernet_button_offline).setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void tryAgain(View v) {
        // CLEAR_TOP starts the LoggingInActivity below this screen anew, so it checks the network again.
        Intent i = new Intent(this, LoggingInActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    public void continueOffline(View v) {
        LocalData.setOffline(true, this);

        Intent i = new Intent(this, PatientMainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }
}
