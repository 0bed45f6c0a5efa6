/*
 * Shows a warning screen with two choices: goBack closes it, while register opens
 * UserCreateActivity and closes the warning so that Back does not return to it.
 */
package galritor.zeno.vfe_stem_app.activities.shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.activities.logopedist.UserCreateActivity;

/*
* RegisterWarningActivity: warns user to only create a users if it is his/her first time using the app
* */

public class RegisterWarningActivity extends AppCompatActivity {

    Button register;
    Button goBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_warning);

        // These lookups depend on setContentView having run first, since findViewById searches the
        // inflated layout.
        register = (Button) findViewById(R.id.registerwarning_button_create);
        goBack = (Button) findViewById(R.id.registerwarning_button_goback);
    }

    public void goBack(View v) {
        finish();
    }

    public void register(View v) {
        Intent intent = new Intent(RegisterWarningActivity.this, UserCreateActivity.class);
        startActivity(intent);
        finish();
    }

}
