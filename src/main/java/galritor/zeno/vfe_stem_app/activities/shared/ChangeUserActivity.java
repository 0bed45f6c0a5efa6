/*
 * Edits a user's profile in one of two modes chosen by the "isLogopedist" extra. In that mode the
 * user named by the "id" extra is fetched from the server, and the privacy and password buttons
 * are hidden. Otherwise the stored local user info is shown. fillFields copies the user JSON into
 * the views and sets birthdateNormalized, which the date picker then updates. confirmClicked
 * validates the fields, sends the update for the "id" extra, and restarts the matching main screen
 * in a fresh task; in patient mode the returned user is also saved locally.
 */
package galritor.zeno.vfe_stem_app.activities.shared;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.gson.JsonObject;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.activities.logopedist.LogopedistMainActivity;
import galritor.zeno.vfe_stem_app.activities.patient.ChangePasswordActivity;
import galritor.zeno.vfe_stem_app.activities.patient.PatientMainActivity;
import galritor.zeno.vfe_stem_app.activities.patient.PrivacyActivity;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens both for date picks and for clicks on the birthdate field, which is its only registered
 * click target.
 */
public class ChangeUserActivity extends AppCompatActivity implements DatePickerDialog.OnDateSetListener,
        View.OnClickListener{
    // views
    TextView titleTV;
    EditText firstnameEditText;
    EditText lastnameEditText;
    EditText emailEditText;
    EditText birthdayEditText;
    Switch   genderSwitch;
    CheckBox childCheckbox;
    Button   backButton;
    Button   privacyButton;
    Button   changePasswordButton;
    Button   confirmButton;
    TextView firstnameErrorTV;
    TextView lastnameErrorTV;
    TextView birthdateErrorTV;
    ConstraintLayout content;
    ProgressBar     loading;

    Dialog dialog;
    /**
     * The user JSON last loaded; fillFields reads "email", "firstname", "lastname", "birthdate",
     * "isMale" and "isKid" from it.
     */
    JSONObject user;

    /**
     * Year-month-day birthdate sent on confirm. onClick uses it, while it is not empty, to start
     * the picker on that date.
     */
    String birthdateNormalized = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_change_user);

        // instantiate views
        titleTV             = (TextView) findViewById(R.id.user_change_title);
        firstnameEditText   = (EditText) findViewById(R.id.createuser_edittext_firstname);
        lastnameEditText    = (EditText) findViewById(R.id.createuser_edittext_lastname);
        emailEditText       = (EditText) findViewById(R.id.createuser_edittext_email);
        birthdayEditText    = (EditText) findViewById(R.id.createuser_edittext_birthdate);
        genderSwitch        = (Switch)   findViewById(R.id.becomecoach_switch);
        childCheckbox       = (CheckBox) findViewById(R.id.createuser_checkbox_child);
        changePasswordButton = (Button)   findViewById(R.id.user_change_button_changepassword);
        privacyButton       = (Button)   findViewById(R.id.user_change_button_privacy);
        confirmButton       = (Button)   findViewById(R.id.createuser_button_confirm);
        backButton          = (Button)   findViewById(R.id.createuser_button_cancel);
        loading             = (ProgressBar)      findViewById(R.id.user_change_loading);
        content             = (ConstraintLayout) findViewById(R.id.user_change_content);
        firstnameErrorTV    = (TextView) findViewById(R.id.createuser_textview_error_firstname);
        lastnameErrorTV     = (TextView) findViewById(R.id.createuser_textview_error_lastname);
        birthdateErrorTV    = (TextView) findViewById(R.id.createuser_textview_error_birthday);


        // A non-focusable field cannot be typed into, so the birthdate only changes through the
        // picker and stays in the form onDateSet writes.
        birthdayEditText.setOnClickListener(this);
        birthdayEditText.setFocusable(false);


        // Logopedist mode hides the privacy and password buttons; the same extra later decides how
        // data is loaded and where confirm goes.
        if(getIntent().getBooleanExtra("isLogopedist", false)){
            privacyButton.setVisibility(View.GONE);
            changePasswordButton.setVisibility(View.GONE);
        }

        initializeFields();
    }

    /**
     * Server mode hides the content until the fetch returns; local mode fills the fields straight
     * away.
     */
    private void initializeFields(){
        if(getIntent().getBooleanExtra("isLogopedist", false)){
            // hide content, show loading
            content.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);

            // A missing "id" extra sends -1 as the user id.
            UserController.getUserInfo(getIntent().getIntExtra("id", -1), new JSONObjectResponse() {
                @Override
                public void onResult(JSONObject json) {
                    // Filling happens inside the callback, so the content becomes visible only
                    // after the fields are set.
                    user = json;
                    fillFields(user);
                    loading.setVisibility(View.GONE);
                    content.setVisibility(View.VISIBLE);
                }
            });
        }
        else{
            // In local mode only the spinner is hidden; the content view keeps its visibility from
            // the layout.
            loading.setVisibility(View.GONE);
            try {
                // If the stored info does not parse, the exception is printed and the fields stay
                // empty, so validation will block confirm.
                user = new JSONObject(LocalData.loadUserInfo(this));
                fillFields(user);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any missing key stops the filling at that point, and the exception is printed; fields after
     * it stay as they were.
     */
    private void fillFields(JSONObject user){
        try {
            emailEditText.setText(user.getString("email"));
            firstnameEditText.setText(user.getString("firstname"));
            lastnameEditText.setText(user.getString("lastname"));

            // The server birthdate must be year-month-day, because it is sent back unchanged on
            // confirm and split here by "-". A value ending "-03-05" is shown as "05/03/" plus the
            // year.
            birthdateNormalized = user.getString("birthdate");
            String[] split = birthdateNormalized.split("-");
            String birthdateUi = split[2] + "/" + split[1] + "/" + split[0];
            birthdayEditText.setText(birthdateUi);

            // The controls are only ever switched on here; a value of 0 leaves them as the layout
            // set them.
            if(user.getInt("isMale") == 1){
                genderSwitch.setChecked(true);
            }
            if(user.getInt("isKid") == 1){
                childCheckbox.setChecked(true);
            }
            String title = user.getString("firstname") + " " + user.getString("lastname");
            titleTV.setText(title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the same "id" extra, or -1 when it is absent.
     */
    public void changePasswordClicked(View view){
        Intent intent = new Intent(this, ChangePasswordActivity.class);
        intent.putExtra("id", getIntent().getIntExtra("id", -1));
        startActivity(intent);
    }

    public void privacyClicked(View view){
        Intent intent = new Intent(this, PrivacyActivity.class);
        intent.putExtra("id", getIntent().getIntExtra("id", -1));
        startActivity(intent);
    }

    /**
     * Email is shown but not sent, so it cannot be changed here. Gender and child status are
     * encoded as 1 or 0, the same encoding fillFields reads.
     */
    public void confirmClicked(View view){
        final JsonObject objectToSend = new JsonObject();
        if(validateFields() == true){
            objectToSend.addProperty("firstname", firstnameEditText.getText().toString());
            objectToSend.addProperty("lastname", lastnameEditText.getText().toString());
            objectToSend.addProperty("birthdate", birthdateNormalized);
            if(genderSwitch.isChecked() == true){
                objectToSend.addProperty("isMale", 1);
            }
            else{
                objectToSend.addProperty("isMale", 0);
            }
            if(childCheckbox.isChecked() == true){
                objectToSend.addProperty("isKid", 1);
            }
            else{
                objectToSend.addProperty("isKid", 0);
            }

            // The same "id" extra used for loading picks the user to update.
            UserController.updateUser(getIntent().getIntExtra("id", -1), objectToSend, new JSONObjectResponse() {
                @Override
                public void onResult(JSONObject json) {
                    // Both branches start the main screen with NEW_TASK and CLEAR_TASK, so back
                    // does not return to this form. Only the patient branch saves the returned
                    // JSON as the new local user info.
                    if(getIntent().getBooleanExtra("isLogopedist", false)){
                        Toast.makeText(getApplicationContext(), R.string.user_changed, Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(getApplicationContext(), LogopedistMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // start in new task and clear all other tasks
                        startActivity(intent);
                    }
                    else{
                        Toast.makeText(getApplicationContext(), R.string.data_changed, Toast.LENGTH_SHORT).show();

                        // update userinfo in local storage
                        LocalData.storeUserInfo(json.toString(), getApplicationContext());

                        Intent intent = new Intent(getApplicationContext(), PatientMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // start in new task and clear all other tasks
                        startActivity(intent);
                    }
                }
            });
        }
    }

    public void backClicked(View view){
        finish();
    }

    /**
     * Email is not checked because it is never sent on confirm. The birthdate check looks at the
     * display field, which fillFields or onDateSet always sets together with birthdateNormalized.
     */
    private boolean validateFields() {
        boolean valid = true;

        if(firstnameEditText.getText().toString().length() == 0) {
            firstnameErrorTV.setVisibility(View.VISIBLE);
            valid = false;
        }else{
            firstnameErrorTV.setVisibility(View.GONE);
        }
        if(lastnameEditText.getText().toString().length() == 0) {
            lastnameErrorTV.setVisibility(View.VISIBLE);
            valid = false;
        }else{
            lastnameErrorTV.setVisibility(View.GONE);
        }
        if(birthdayEditText.getText().toString().length() == 0) {
            birthdateErrorTV.setVisibility(View.VISIBLE);
            valid = false;
        }else{
            birthdateErrorTV.setVisibility(View.GONE);
        }

        return valid;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        String returnVal = "";
        returnVal += (dayOfMonth < 10) ? ("0" + dayOfMonth) : (dayOfMonth);
        returnVal += "/" + ((month + 1) < 10 ? ("0" + (month + 1)) : (month + 1)) + "/" + year;
        birthdateNormalized = "" + year + "-" + ((month + 1) < 10 ? ("0" + (month + 1)) : (month + 1)) + "-" + ((dayOfMonth < 10) ? ("0" + dayOfMonth) : (dayOfMonth));
        birthdayEditText.setText(returnVal);
    }

    @Override
    public void onClick(View v) {
        Calendar c = Calendar.getInstance();

        if(birthdateNormalized.length() != 0){
            String[] split = birthdateNormalized.split("-");
            c.set(Integer.parseInt(split[0]), Integer.parseInt(split[1])-1, Integer.parseInt(split[2]));
        }

        dialog = new DatePickerDialog(this, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }
}
