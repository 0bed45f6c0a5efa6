package galritor.zeno.vfe_stem_app;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The host's AudioTrack takes 16-bit samples, as a phone's does: Robolectric's shadow takes only
 * bytes, so a static track written with shorts would never be ready to play.
 */
@Implements(AudioTrack.class)
public class ShadowToneTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        return sizeInShorts;
    }
}
