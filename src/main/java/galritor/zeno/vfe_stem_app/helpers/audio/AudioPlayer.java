/*
 * Extends MediaPlayer to play a recording's file from vfe/audiorecordings in the app's external
 * documents folder. It prepares the file synchronously in the constructor, so playback can start
 * right away. The released flag lets getSongLength return 0 after releaseAudioPlayer instead of
 * querying a released player.
 */
package galritor.zeno.vfe_stem_app.helpers.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Log;

import java.io.IOException;

public class AudioPlayer extends MediaPlayer implements MediaPlayer.OnPreparedListener {
    private boolean released;
    private AudioRecording recording;
    public AudioPlayer(AudioRecording recording, Context context) {
        this.recording = recording;
        try {
            setDataSource(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/vfe/audiorecordings/" + recording.filename);
            setOnPreparedListener(this);
            prepare();
            this.released = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The duration in milliseconds is truncated to whole seconds; for example, 2500 ms gives 2.
     */
    public int getSongLength() {
        if (!this.released)
            return this.getDuration() / 1000;
        else
            return 0;
    }

    public int getCurPos() {
        return this.getCurrentPosition() / 1000;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.v("zeno_karen", "ready!");
    }

    /**
     * Callers should release through this method rather than release(), so that the flag consulted
     * by getSongLength gets set.
     */
    public void releaseAudioPlayer() {
        this.released = true;
        this.release();
    }

    public AudioRecording getRecording() {
        return this.recording;
    }
}
