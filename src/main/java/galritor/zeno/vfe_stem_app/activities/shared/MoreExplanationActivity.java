package galritor.zeno.vfe_stem_app.activities.shared;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import galritor.zeno.vfe_stem_app.R;

/**
 * Tells what a coach account is and that it is bought in the app.
 */
public class MoreExplanationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_more_explanation);
    }

    public void goBack(View v) {
        finish();
    }
}
