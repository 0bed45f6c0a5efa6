/*
 * Compound view that offers a spoken hint for the current step, with a speaker button and a text
 * label. hintForStep reads the stored user info as JSON and picks a raw audio clip from the step,
 * the count where one is given, and isMale. It then shows and enables the button and builds a new
 * MediaPlayer for that clip. Tapping the button toggles between playing and a rewound pause, and
 * swaps the icon to match. disable stops the player, so it needs a player made by an earlier
 * hintForStep call.
 */
package galritor.zeno.vfe_stem_app.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import org.json.JSONException;
import org.json.JSONObject;

public class HintView extends ConstraintLayout implements View.OnClickListener, MediaPlayer.OnCompletionListener {

    ImageButton button;
    TextView hintTV;
    MediaPlayer mediaPlayer;
    /**
     * -1 means no clip has been chosen yet; after that, the field keeps the last chosen clip.
     */
    int id= -1;

    public HintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_hintview, this, true);

        button = (ImageButton) findViewById(R.id.hintview_imagebutton);
        hintTV = (TextView) findViewById(R.id.hintview_textview);

        button.setOnClickListener(this);
        // The button stays disabled until a hintForStep call picks a clip.
        button.setEnabled(false);
    }

    /**
     * Handles steps where the attempt count picks the clip: step 1 accepts counts 0 to 3 and step
     * 4 accepts 1 to 5. For example, step 4 with count 2 for a user whose isMale is not 1 selects
     * hint_step4_ladies_d.
     */
    public void hintForStep(int step, int count) {
        try {
            // A missing isMale key throws JSONException, which is caught below, and id then keeps
            // its earlier value.
            JSONObject userObject = new JSONObject(LocalData.loadUserInfo(this.getContext()));
            if (step == 1) {
                // Only the value 1 picks the men's clips; every other value picks the ladies'
                // clips.
                if (userObject.getInt("isMale") == 1) {
                    if (count == 0) {
                        id = R.raw.hint_step1_men_c;

                    } else if (count ==1) {
                        id = R.raw.hint_step1_men_d;

                    } else if (count ==2) {
                        id = R.raw.hint_step1_men_e;

                    } else if (count ==3) {
                        id = R.raw.hint_step1_men_f;
                    }
                } else {
                    if (count == 0) {
                        id = R.raw.hint_step1_ladies_c;

                    } else if (count ==1) {
                        id = R.raw.hint_step1_ladies_d;

                    } else if (count ==2) {
                        id = R.raw.hint_step1_ladies_e;

                    } else if (count ==3) {
                        id = R.raw.hint_step1_ladies_f;
                    }
                }
            } else if (step == 4) {
                if (userObject.getInt("isMale") == 1) {
                    if (count == 1) {
                        id = R.raw.hint_step4_men_c;

                    } else if (count ==2) {
                        id = R.raw.hint_step4_men_d;

                    } else if (count ==3) {
                        id = R.raw.hint_step4_men_e;

                    } else if (count ==4) {
                        id = R.raw.hint_step4_men_f;

                    } else if (count ==5) {
                        id = R.raw.hint_step4_men_g;

                    }
                } else {
                    if (count == 1) {
                        id = R.raw.hint_step4_ladies_c;

                    } else if (count ==2) {
                        id = R.raw.hint_step4_ladies_d;

                    } else if (count ==3) {
                        id = R.raw.hint_step4_ladies_e;

                    } else if (count ==4) {
                        id = R.raw.hint_step4_ladies_f;

                    } else if (count ==5) {
                        id = R.raw.hint_step4_ladies_g;

                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        
        // The button is shown and enabled only when a clip id is set. Each call releases the
        // earlier MediaPlayer and creates a new one for that clip.
        if (id != -1) {
            button.setVisibility(View.VISIBLE);
            hintTV.setVisibility(View.VISIBLE);
            button.setEnabled(true);
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(this.getContext(), id);
            mediaPlayer.setOnCompletionListener(this);
        }
    }

    /**
     * Variant for steps 2 and 3, which have one clip each per gender and use no count.
     */
    public void hintForStep(int step) {
        try {
            JSONObject userObject = new JSONObject(LocalData.loadUserInfo(this.getContext()));
            if (step == 2) {
                if (userObject.getInt("isMale") == 1) {
                    id = R.raw.hint_step2_men;
                } else {
                    id = R.raw.hint_step2_ladies;
                }
            } else if (step == 3) {
                if (userObject.getInt("isMale") == 1) {
                    id = R.raw.hint_step3_men;
                } else {
                    id = R.raw.hint_step3_ladies;
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        if (id != -1) {
            button.setVisibility(View.VISIBLE);
            hintTV.setVisibility(View.VISIBLE);
            button.setEnabled(true);
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(this.getContext(), id);
            mediaPlayer.setOnCompletionListener(this);
        }
    }

    /**
     * Blocks further taps and halts playback; the player is not released until the next
     * hintForStep call.
     */
    public void disable() {
        button.setEnabled(false);
        mediaPlayer.stop();
    }

    // button click event
    @Override
    public void onClick(View v) {
        if (id != -1) {
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                // While playing, the button shows the volume-off icon, so the next tap stops the
                // clip.
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_off));
            } else {
                // Pausing and then seeking to 0 keeps the player ready, so the next tap plays the
                // clip from the beginning.
                mediaPlayer.pause();
                mediaPlayer.seekTo(0);
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_up));
            }
        }
    }

    // mediaplayer completion
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Only the icon is reset here; a later start on a completed player plays from the
        // beginning again.
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_volume_up));
    }
}
