/*
 * Shows the logopedist's patient list. fetchPatients asks UserController for the patients of the
 * user_id stored in LocalData at login, wraps the reply in a PatientListAdapter and reapplies the
 * current SearchView text. filterPatients then matches that text against first and last names. The
 * list is fetched from init during onCreate and again in every onResume, so changes made while
 * another screen was open show up on return. The write-storage permission is requested at start,
 * and its result only produces a toast when denied.
 */
package galritor.zeno.vfe_stem_app.activities.logopedist;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.activities.shared.LoggingOutActivity;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONArrayResponse;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.LocalData;
import galritor.zeno.vfe_stem_app.views.PatientListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogopedistMainActivity extends AppCompatActivity {
    /**
     * Request code sent with the storage permission request and compared in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE_PERMISSIONS = 1;
    ListView patientList;
    Button addPatientButton, logoutButton;
    ProgressBar loading;
    TextView noPatientsTV;
    SearchView searchView;
    PatientListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_logopedist_main);

        // check permissions to write files to storage
        if (!checkPermissions())
            requestPermissions();

        // init runs without waiting for the permission answer, so the list loads whether or not
        // storage access is granted.
        init();
    }

    public void init() {
        // layout attributes
        patientList = (ListView) findViewById(R.id.logopedist_main_listview_patientlist);
        addPatientButton = (Button) findViewById(R.id.logopedist_main_button_addpatient);
        logoutButton = (Button) findViewById(R.id.logopedist_main_button_logout);
        searchView = (SearchView) findViewById(R.id.logopedist_main_searchview);
        loading = (ProgressBar) findViewById(R.id.logopedist_main_progressbar);
        noPatientsTV = (TextView) findViewById(R.id.logopedist_main_textview_nopatients);

        // set on search query listener
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to the SearchView; filtering already
                // happens on each text change below.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // adapter is null until the first API reply. A query typed before then is not
                // lost, because fetchPatients applies the current query to each new adapter.
                if (adapter != null)
                    adapter.filterPatients(s);
                return true;
            }
        });

        fetchPatients();
    }

    private void fetchPatients() {
        // get patient list from API
        UserController.getPatients(LocalData.getInt("user_id", getApplicationContext()), new JSONArrayResponse() {
            @Override
            public void onResult(JSONArray res) {
                ArrayList<JSONObject> patArray = new ArrayList<>();

                // A null reply is taken to mean no patients and shows the empty-list message
                // instead.
                if (res != null) { // patients exist for this logopedist
                    try {
                        // If an entry fails to parse, the loop stops there and only the patients
                        // before it are listed.
                        for (int i = 0; i < res.length(); i++) { // loop over returned patients
                            patArray.add(res.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // set adapter
                    adapter = new PatientListAdapter(LogopedistMainActivity.this, patArray);
                    // Each fetch replaces the old adapter with a fresh one, so the filter lives on
                    // only as the SearchView text.
                    patientList.setAdapter(adapter);
                    // A search typed before the screen resumed still applies.
                    adapter.filterPatients(searchView.getQuery().toString());

                    // change layout
                    loading.setVisibility(View.GONE);
                    patientList.setVisibility(View.VISIBLE);
                    noPatientsTV.setVisibility(View.GONE);
                } else {
                    loading.setVisibility(View.GONE);
                    noPatientsTV.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    public boolean checkPermissions() {
        return ContextCompat.checkSelfPermission(this,  Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSIONS);
    }

    public void logout(View view) {
        Intent intent = new Intent(this, LoggingOutActivity.class);
        intent.putExtra("message", getString(R.string.logout_confirm));
        startActivity(intent);
    }

    public void addPatientClicked(View view) {
        Intent intent = new Intent(this, UserCreateActivity.class);
        intent.putExtra("isLogopedist", true);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == REQUEST_STORAGE_PERMISSIONS) {
            if (grantResults.length > 0) {
                boolean permissionsGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                // Only the first result is read, matching the single permission requested; a
                // denial just shows a toast and the screen keeps working.
                if (!permissionsGranted)
                    Toast.makeText(this, R.string.audiorecorder_permissions_denied,Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        // onResume also follows onCreate, so at launch the list is requested from both, and each
        // reply builds its own adapter.
        super.onResume();
        // fetch patients to catch changes
        fetchPatients();
    }

    /**
     * Keeps two lists: allPatients holds every parsed patient and visiblePatients those passing
     * the last filter. getCount, getItem and getView all read visiblePatients, so positions refer
     * to the filtered list.
     */
    public class PatientListAdapter extends BaseAdapter {
        private ArrayList<Patient> allPatients;
        private ArrayList<Patient> visiblePatients;
        private Context context;

        public void filterPatients(String filter){
            // The query is lower-cased and split on single spaces. A patient stays visible only if
            // every token is a substring of the lower-cased first or last name, and different
            // tokens may match different names. For 'An ee', a first name containing 'an' with a
            // last name containing 'ee' passes, while a name lacking 'ee' is hidden as soon as
            // that token fails. An empty query gives one empty token, which every name contains,
            // so all patients show; double spaces add empty tokens that also match.
            filter = filter.toLowerCase();
            ArrayList<Patient> newVisiblePatients = new ArrayList<>();
            String[] filterTokens = filter.split(" ");

            // check filter on all patients
            for (Patient p : allPatients) {
                // check if all tokens are found in first name OR last name
                for (String filterToken : filterTokens) {
                    if (!p.firstName.toLowerCase().contains(filterToken) && !p.lastName.toLowerCase().contains(filterToken)) {
                        // The flag is written on the shared Patient objects, so it always holds
                        // the outcome of the latest filter.
                        p.visible = false;
                        break;
                    } else {
                        p.visible = true;
                    }
                }

                if (p.visible)
                    newVisiblePatients.add(p);
            }

            // set visible patients
            visiblePatients = newVisiblePatients;
            // notify changes
            notifyDataSetChanged();
        }

        public PatientListAdapter(Context context, ArrayList<JSONObject> patients) {
            ArrayList<Patient> patArray = new ArrayList<>();

            // A JSONException stops conversion at the failing entry; the patients converted before
            // it are kept.
            try {
                for (JSONObject patient : patients) {
                    patArray.add(new Patient(patient.getString("firstname"), patient.getString("lastname"), patient.getInt("id")));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            allPatients = patArray;
            // by default all must be visible
            visiblePatients = allPatients;
            this.context = context;
        }

        @Override
        public int getCount() {
            return visiblePatients.size();
        }

        @Override
        public Patient getItem(int position) {
            return visiblePatients.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns the row position in the filtered list, not the patient id, which goes to the
            // row view through setData instead.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // An offered row view is reused and only refilled through setData; a new
            // PatientListView is built only when none is offered.
            if (convertView == null)
                convertView = new PatientListView(context);

            Patient c = getItem(position);
            ((PatientListView)convertView).setData(c.firstName, c.lastName, c.id);

            // Visibility is set both ways because a reused row may still carry the state of the
            // patient it showed before.
            if (!visiblePatients.get(position).visible) {
                convertView.setVisibility(View.GONE);
            } else {
                convertView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        private class Patient {
            int id;
            String firstName;
            String  lastName;
            boolean visible;

            Patient(String firstName, String lastName, int id) {
                this.firstName = firstName;
                this.lastName = lastName;
                this.id = id;
                // Patients start visible, matching the full list the adapter shows before any
                // filter.
                visible = true;
            }
        }
    }
}
