/*
 * Offers four step buttons for one person and opens ProgressActivity for the chosen step, passing
 * on the firstname, lastname and id extras this screen received.
 */
package galritor.zeno.vfe_stem_app.activities.shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import galritor.zeno.vfe_stem_app.R;

public class ProgressMenuActivity extends AppCompatActivity {
    Button step1,
            step2,
            step3,
            step4;
    TextView nameTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_progress_menu);

        step1 = findViewById(R.id.progress_menu_button_step_1);
        step2 = findViewById(R.id.progress_menu_button_step_2);
        step3 = findViewById(R.id.progress_menu_button_step_3);
        step4 = findViewById(R.id.progress_menu_button_step_4);

        nameTV = findViewById(R.id.progress_textview_name);
        // Without a firstname extra the name view is hidden.
        if(getIntent().getStringExtra("firstname") == null) {
            nameTV.setVisibility(View.GONE);
        }
        String name = getIntent().getStringExtra("firstname") + " " + getIntent().getStringExtra("lastname");
        nameTV.setText(name);
    }

    /**
     * The clicked view's id picks step 1 to 4; any other id leaves the step extra unset, so
     * ProgressActivity reads -1. The id is forwarded as -1 if this screen got none.
     */
    public void step(View view) {
        Intent intent = new Intent(ProgressMenuActivity.this, ProgressActivity.class);
        intent.putExtra("firstname", getIntent().getStringExtra("firstname"));
        intent.putExtra("lastname", getIntent().getStringExtra("lastname"));
        intent.putExtra("id", getIntent().getIntExtra("id", -1));
        switch(view.getId()) {
            case R.id.progress_menu_button_step_1:
                intent.putExtra("step", 1);
                break;
            case R.id.progress_menu_button_step_2:
                intent.putExtra("step", 2);
                break;
            case R.id.progress_menu_button_step_3:
                intent.putExtra("step", 3);
                break;
            case R.id.progress_menu_button_step_4:
                intent.putExtra("step", 4);
                break;
        }
        startActivity(intent);
    }
}
