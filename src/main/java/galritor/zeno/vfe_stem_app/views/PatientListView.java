/*
 * One row of a patient list: a single button labelled with the patient's full name. setData stores
 * the name and id and sets the label. Tapping the button opens PatientDetailActivity with these
 * values and an isLogopedist flag. Until setData runs, the click sends null names and id 0.
 */
package galritor.zeno.vfe_stem_app.views;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.activities.shared.PatientDetailActivity;

public class PatientListView extends ConstraintLayout {
    Button nameButton;

    // set in setData. passed on to the activity via intent when the button is clicked
    String firstname, lastname;
    int id;


    public PatientListView(Context context) {
        super(context);
        init(context);
    }

    public PatientListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The listener reads the fields when the button is tapped, not when it is created, so a later
     * setData call changes what the intent carries.
     */
    public void init(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_patientlist_patient, this, true);

        nameButton = (Button) findViewById(R.id.patientlist_patientview_button);
        nameButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // go to that patient
                Intent intent = new Intent(context, PatientDetailActivity.class);
                intent.putExtra("firstname", firstname);
                intent.putExtra("lastname", lastname);
                intent.putExtra("id", id);
                // This view always sends true for this flag.
                intent.putExtra("isLogopedist", true);
                context.startActivity(intent);
            }
        });
    }


    public void setData(String firstname, String lastname, int id) {
        this.firstname = firstname;
        this.lastname = lastname;
        this.id = id;

        // String concatenation turns a null name into the text "null" on the button.
        String fullname = firstname + " " + lastname;

        nameButton.setText(fullname);
    }
}
