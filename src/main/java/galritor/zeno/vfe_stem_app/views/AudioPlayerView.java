/*
 * A compound view that plays one recording, with a play/pause button, a seek bar and mm:ss
 * progress text. It is filled either from a local AudioRecording, which builds an AudioPlayer at
 * once, or from a server JSON object, which only shows metadata and stores the id and file name.
 * In the JSON case the player is built on the first click, after downloading the file if it is not
 * in the local recordings folder. The initialized flag records whether a player exists for the
 * current recording. togglePlay posts the updater, which refreshes the display every 50 ms while
 * playing and resets it when playback reaches the end.
 */
package galritor.zeno.vfe_stem_app.views;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.AudiofileController;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioPlayer;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioRecording;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlayerView extends ConstraintLayout implements View.OnClickListener {

    ImageButton playImageButton;
    TextView dateTV;
    TextView timeTV;
    TextView progressTV;
    TextView stepTV;
    SeekBar seekBar;
    AudioPlayer player;
    AudioRecording recording;
    /**
     * True while not playing; togglePlay flips it and sets the button icon to match.
     */
    boolean paused = true;
    ProgressBar loading;
    ConstraintLayout content;

    /**
     * True once player belongs to the current recording; onClick builds a player only while this
     * is false.
     */
    boolean initialized;
    String audioFilename;
    /**
     * Server id of the recording, used to download the file when it is missing locally.
     */
    int id;


    public AudioPlayerView(Context cxt, AttributeSet atr) {
        super(cxt, atr);
        this.init(cxt);
    }

    public void init(Context context) {
        // Inflates into this view itself (attach true), so the lookups below search the inflated
        // layout.
        LayoutInflater.from(context).inflate(R.layout.view_audioplayerview, this, true);
        dateTV =
                (TextView) this.findViewById(R.id.audioplayerview_textview_date);

        timeTV = (TextView) this.findViewById(R.id.audioplayerview_textview_time);
        progressTV = (TextView) this.findViewById(R.id.audioplayerview_textview_progress);
        stepTV = (TextView) this.findViewById(R.id.audioplayerview_textview_step);

        playImageButton =
                (ImageButton) this.findViewById(R.id.audioplayerview_imagebutton_play);

        seekBar = (SeekBar) this.findViewById(R.id.audioplayerview_seekbar);
        loading = (ProgressBar) this.findViewById(R.id.audioplayerview_progressbar);
        content = (ConstraintLayout) this.findViewById(R.id.audioplayerview_constraintlayout_content);

        playImageButton.setOnClickListener(this);
    }

    public void setAudioRecording(AudioRecording recording) {
        this.recording = recording;
        dateTV.setText(recording.dateString);
        timeTV.setText(recording.timeString);
        // Shows 00:00 / 00:00 first, then the player's real values.
        this.setProgress(0,0);
        String str = "Stap: "+this.recording.step;
        stepTV.setText(str);
        player = new AudioPlayer(recording,getContext());
        setProgress(player.getCurPos(), player.getSongLength());
        // One seek bar step is 10 units of the player's duration, the same scaling the updater
        // applies to getCurrentPosition().
        seekBar.setMax(player.getDuration() / 10);
        this.initialized = true;
    }

    public void setAudioRecording(JSONObject audiorecording) {
        // Releases the previous recording's player and resets the icon before the view is reused.
        if(this.initialized) {
            paused = true;
            player.stop();
            player.releaseAudioPlayer();
            player = null;
            playImageButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_media_play));
        }

        try {
            //set date and time
            String date_str = audiorecording.getString("date");
            // A YYYY-MM-DD string is reordered into DD/MM/YYYY from its split parts.
            String[] date_parts = date_str.split("-");
            String formatted_date =
                    date_parts[2]+
                    "/"+
                    date_parts[1]+
                    "/"+
                    date_parts[0];
            dateTV.setText(formatted_date);

            timeTV.setText(audiorecording.getString("time"));
            // Integer division truncates, so 65500 ms shows as 01:05.
            setProgress(0,  audiorecording.getInt("length_millis")/1000);
            seekBar.setProgress(0);

            String str = "Stap: "+audiorecording.getInt("step");
            stepTV.setText(str);

            // Each backslash is doubled and each slash becomes four, so the splits below break
            // only at the original separators; for example, dir\name.3gp splits into dir and
            // name.3gp.
            String audio_path = audiorecording.getString("path").replace("\\","\\\\").replace("/","////");
            this.id = audiorecording.getInt("id");

            // Fewer than two pieces means there was no backslash, so the path is split at its
            // slashes instead. Either way only the second piece is kept, which is the file name
            // when exactly one folder comes before it.
            if(audio_path.split("\\\\\\\\").length < 2) {
                this.audioFilename = audio_path.split("////")[1];
            }
            else {
                this.audioFilename = audio_path.split("\\\\\\\\")[1];
            }



            // Cleared so the next click builds a player for this file.
            this.initialized = false;

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setProgress(int curSeconds, int totalSeconds) {
        int curMin = curSeconds / 60;
        // The seconds are the remainder after whole minutes: 125 s gives 2 min 5 s, shown as
        // 02:05.
        int curSec = curSeconds - curMin * 60;

        int totalMin = totalSeconds / 60;
        int totalSec = totalSeconds - totalMin * 60;

        String cur = (curMin < 10 ? "0" : "") + curMin + ":"
                + (curSec < 10 ? "0" : "") + curSec;
        String total = (totalMin < 10 ? "0" : "") + totalMin + ":"
                + (totalSec < 10 ? "0" : "") + totalSec;

        String progressStr = cur + " / " + total;
        progressTV.setText(progressStr);
    }

    public void onClick(View view){
        if(!this.initialized) {
            // Looks in the same folder that AudioRecording.getFile uses, with the bare name taken
            // from the JSON path.
            File file = new File(view.getContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "vfe/audiorecordings/"+this.audioFilename);
            if(file.exists()) {
                // Works because audioFilename is the bare name that the AudioRecording constructor
                // requires.
                player = new AudioPlayer(new AudioRecording(this.audioFilename,this.getContext()), this.getContext());
                this.setProgress(player.getCurPos(), player.getSongLength());
                seekBar.setMax(player.getDuration() / 10);
                this.togglePlay(view);
                this.initialized = true;
            }
            else {
                // The content stays hidden behind the spinner until the download callback has
                // built the player and started playback.
                this.content.setVisibility(View.INVISIBLE);
                loading.setVisibility(View.VISIBLE);
                AudiofileController.downloadAudiofile(this.id, file, new JSONObjectResponse() {
                    @Override
                    public void onResult(JSONObject result) {
                        player = new AudioPlayer(new AudioRecording(audioFilename,getContext()), getContext());
                        setProgress(player.getCurPos(), player.getSongLength());
                        seekBar.setMax(player.getDuration() / 10);
                        content.setVisibility(View.VISIBLE);
                        loading.setVisibility(View.GONE);
                        togglePlay(view);
                        initialized = true;
                    }
                });
            }

        }
        else  {
            // Once initialized, clicks only toggle between playing and paused.
            if(this.player != null) {
                this.togglePlay(view);
            }
            else {
                throw new Error("Audioplayer was not initialized!");
            }
        }
    }

    private void togglePlay(View view) {
        if (paused) {
            playImageButton.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_media_pause));
            player.start();
        } else {
            playImageButton.setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.ic_media_play));
            player.pause();
        }
        paused = !paused;
        // Posting refreshes the display at once; while playing, the updater keeps re-posting
        // itself.
        updateHandler.post(updater);
    }

    public void release() {
        // Clearing initialized makes the next click rebuild the player from audioFilename.
        if(this.player != null) {
            this.player.releaseAudioPlayer();
            this.player = null;
            this.initialized = false;
        }
    }

    public void pause() {
        if(this.player != null) {
            playImageButton.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_media_play));
            player.pause();
            paused = true;
            // After a pause, the updater changes nothing unless playback is at the end, and it
            // does not re-post.
            updateHandler.post(updater);
        }
    }

    /**
     * The no-argument Handler binds to the thread that creates the view, normally the UI thread,
     * so the updater may touch widgets.
     */
    private Handler updateHandler = new Handler();

    private Runnable updater = new Runnable(){
        public void run(){
            if(player != null) {
                // Re-posts itself every 50 ms only while playing, so the loop ends as soon as
                // playback stops.
                if(player.isPlaying()) {
                    seekBar.setProgress(player.getCurrentPosition()/10);
                    setProgress(player.getCurPos(), player.getSongLength());
                    updateHandler.postDelayed( updater, 50 );
                }
                else if(!player.isPlaying() && player.getCurPos() == player.getSongLength()) {
                    playImageButton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_media_play));
                    paused = true;
                    seekBar.setProgress(0);
                    setProgress(0, player.getSongLength());
                }
            }
        }
    };


}
