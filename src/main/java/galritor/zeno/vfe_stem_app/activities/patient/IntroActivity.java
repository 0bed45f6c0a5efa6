package galritor.zeno.vfe_stem_app.activities.patient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import galritor.zeno.vfe_stem_app.R;

/**
 * Introduces the exercise session before its first step, then hands the "step" and "run" extras it
 * was given on to StepActivity.
 */
public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_intro);
    }

    public void start(View view) {
        Intent intent = new Intent(this, StepActivity.class);
        intent.putExtra("step", getIntent().getIntExtra("step", 1));
        intent.putExtra("run", getIntent().getIntExtra("run", 1));
        startActivity(intent);
        finish();
    }
}
