/*
 * Shows a reward image after a session, chosen from drawables named by user group ("kids_",
 * "gentlemen_" or "ladies_") plus a number from 1 to 56. Online, the number comes from the
 * server's session count halved and clamped into that range; offline, it is random. Both paths
 * read the locally stored user info to pick the group, then show the image and hide the progress
 * bar. The next button returns to the patient main screen, and the back button is blocked with a
 * toast.
 */
package galritor.zeno.vfe_stem_app.activities.patient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {

    Button nextButton;
    ImageView image;
    ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_feedback);

        image = findViewById(R.id.feedback_imageview);
        nextButton = findViewById(R.id.feedback_button_next);
        loading = findViewById(R.id.feedback_progressbar);

        // Offline mode skips the server call and picks the image at once below; online, the image
        // only appears once the session count arrives.
        if(!LocalData.getOffline(FeedbackActivity.this)) {
            UserController.getSessionsCount(LocalData.getInt("user_id", FeedbackActivity.this), new JSONObjectResponse() {
                @Override
                public void onResult(JSONObject object) {
                    try {
                        //get user info to know which images can be selected
                        String userInfoStr = LocalData.loadUserInfo(getApplicationContext());
                        // isKid and isMale are stored as 1/0 integers; a missing key or unparsable
                        // info lands in the catch, where the image stays hidden and the progress
                        // bar keeps showing.
                        JSONObject userInfo = new JSONObject(userInfoStr);
                        boolean isKid = (userInfo.getInt("isKid") == 1);
                        boolean isMale = (userInfo.getInt("isMale") == 1);

                        // Worked values: a count of 7 gives 3, a count of 1 gives 0 and is raised
                        // to 1, and a count of 200 gives 100 and is capped at 56.
                        int img = object.getInt("count") / 2;
                        if(img > 56) {
                            img = 56;
                        }
                        if(img == 0) {
                            img = 1;
                        }
                        int id;
                        // isKid is checked first, so isMale only matters for adults.
                        if(isKid) {
                            // getIdentifier resolves the drawable's name to its resource id at
                            // runtime, so "kids_3" must exist as a drawable for the image to load.
                            id = getResources().getIdentifier("kids_" + img, "drawable", getApplication().getPackageName());
                        } else {
                            if(isMale) {
                                id = getResources().getIdentifier("gentlemen_" + img, "drawable", getApplication().getPackageName());
                            } else {
                                id = getResources().getIdentifier("ladies_" + img, "drawable", getApplication().getPackageName());
                            }
                        }

                        image.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), id));
                        image.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // images are numbered from 1 to 56
            int img = new Random().nextInt(56) + 1;
            // Same group lookup as the online branch, but it runs directly in onCreate with the
            // random number.
            String userInfoStr = LocalData.loadUserInfo(FeedbackActivity.this);
            try {
                JSONObject userInfo = new JSONObject(userInfoStr);
                int id;
                if(userInfo.getInt("isKid") == 1) {
                    id = getResources().getIdentifier("kids_" + img, "drawable", getApplication().getPackageName());
                } else {
                    if(userInfo.getInt("isMale") == 1) {
                        id = getResources().getIdentifier("gentlemen_" + img, "drawable", getApplication().getPackageName());
                    } else {
                        id = getResources().getIdentifier("ladies_" + img, "drawable", getApplication().getPackageName());
                    }
                }

                image.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), id));
                image.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public void next(View view) {
        Intent intent = new Intent(getApplicationContext(), PatientMainActivity.class);
        // CLEAR_TOP removes any activities above an existing PatientMainActivity in the task, and
        // finish() removes this screen too, so back from main does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed(){
        // super is not called, so back never closes this screen; only next leaves it.
        Toast.makeText(this, R.string.cant_go_back, Toast.LENGTH_SHORT).show();
    }

}
