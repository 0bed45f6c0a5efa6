/*
 * Checks the file-name rules of AudioRecording and AudioPitchpoints and the pitch metadata
 * AudioPitchpoints writes: target pitch, note code, min, max and mean-distance score. Recording
 * names are built on the device, parsed back into owner, run, step and substep, and refused when
 * they break the pattern.
 */
package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;

import galritor.zeno.vfe_stem_app.helpers.audio.AudioPitchpoints;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioRecording;

import java.io.File;

import org.junit.Test;

public class AudioRulesTest extends AppTest {

    @Test
    public void recordingNamesCarryOwnerRunStepSubstepAndTime() {
        // Arguments run owner, step, substep, run, while the name orders owner, run, step,
        // substep: 7, 4, 3, 2 gives 7_2_4_3.
        String path = AudioRecording.getAudioRecordingFilename(7, 4, 3, 2, app);
        assertTrue(path, path.matches("vfe/audiorecordings/audiorecording_7_2_4_3_\\d{4}-\\d{1,2}-\\d{1,2}_\\d{1,2}-\\d{1,2}-\\d{1,2}\\.3gp"));
        // Building the name also creates the recordings directory under Documents.
        assertTrue(new File(app.getExternalFilesDir("Documents"), "vfe/audiorecordings").isDirectory());
        assertEquals(4, AudioRecording.getStepFromFilename(path));
        assertEquals(3, AudioRecording.getSubstepFromFilename(path));
        assertEquals(7, AudioRecording.getOwnerIdFromFilename(path));
        assertEquals(2, AudioRecording.getRunFromFilename(path));

        // Substep -1 leaves that field out of the name, and the getters give -1 back.
        String withoutSubstep = AudioRecording.getAudioRecordingFilename(7, 1, -1, 1, app);
        assertEquals(-1, AudioRecording.getSubstepFromFilename(withoutSubstep));
        assertEquals(1, AudioRecording.getStepFromFilename(withoutSubstep));

        // Parsing accepts a .mp3 name too and pads single-digit day, month and time fields to two
        // digits in dateString, timeString and getNormalizedDate.
        AudioRecording uploaded = new AudioRecording("audiorecording_7_2_4_3_2026-3-9_8-5-7.mp3", app);
        assertEquals(7, uploaded.userId);
        assertEquals(2, uploaded.run);
        assertEquals(4, uploaded.step);
        assertEquals(3, uploaded.substep);
        assertEquals("09/03/2026", uploaded.dateString);
        assertEquals("08:05:07", uploaded.timeString);
        assertEquals("2026-03-09", uploaded.getNormalizedDate());
        assertEquals(-1, new AudioRecording("audiorecording_7_1_1_2026-3-9_8-5-7.3gp", app).substep);

        assertEquals("7_2_4_3_2026-3-9_8-5-7.json",
                new AudioPitchpoints("vfe/audiorecordings/audiorecording_7_2_4_3_2026-3-9_8-5-7.3gp", app).getFilename());

        // Wrong prefix, too few number fields, and a date without its day; the constructor throws
        // an Error, not an Exception, hence the catch.
        for (String wrong : new String[]{"opname_7_2_4_3_2026-3-9_8-5-7.3gp", "audiorecording_7_2_2026-3-9_8-5-7.3gp",
                "audiorecording_7_2_4_3_2026-3_8-5-7.3gp"}) {
            try {
                new AudioRecording(wrong, app);
                fail(wrong);
            } catch (Error expected) {
                assertTrue(expected.getMessage().startsWith("Invalid audiorecording filename"));
            }
        }
    }

    @Test
    public void pitchTargetIsTheNearestOctaveOfTheToneAndTheScoreTheMeanDistance() {
        // Tone index 2 is mi: its octaves are 82.4, 164.8, 329.6, 659.2 and 1318.4 Hz.
        AudioPitchpoints sung = new AudioPitchpoints("vfe/audiorecordings/audiorecording_7_1_4_3_2026-3-9_8-5-7.3gp", 2, app);
        sung.addPitchPoint(320.9, System.currentTimeMillis());
        // Pitches of -1 and 0 are dropped, leaving three points.
        sung.addPitchPoint(-1, System.currentTimeMillis());
        sung.addPitchPoint(0, System.currentTimeMillis());
        sung.addPitchPoint(340.2, System.currentTimeMillis());
        sung.addPitchPoint(330.0, System.currentTimeMillis());
        sung.writeFile();

        // Reading the written file back checks what was saved, not what is held in memory.
        AudioPitchpoints saved = new AudioPitchpoints(sung.getFile(), app);
        JsonObject metadata = saved.getMetadata();
        // 329.6 is the octave of mi nearest the pitches sung.
        assertEquals(329.6, saved.getTargetPitch(), 1e-9);
        assertEquals("E4", saved.getTargetPitchCode());
        assertEquals(3, saved.getAudioPitchpoints().length);
        // Distances to 329.6 are 8.7, 10.6 and 0.4, which average to about 6.57.
        assertEquals((8.7 + 10.6 + 0.4) / 3, metadata.get("score").getAsDouble(), 1e-9);
        assertEquals(320.9, metadata.get("minpitch").getAsDouble(), 1e-9);
        assertEquals(340.2, metadata.get("maxpitch").getAsDouble(), 1e-9);
        // The substep comes from the recording's file name.
        assertEquals(3, metadata.get("substep").getAsInt());

        // Without a tone the target is the average of the whole hertz sung, which names no note.
        AudioPitchpoints slide = new AudioPitchpoints("vfe/audiorecordings/audiorecording_7_1_2_2026-3-9_8-5-8.3gp", app);
        slide.addPitchPoint(200.9, System.currentTimeMillis());
        slide.addPitchPoint(300.9, System.currentTimeMillis());
        slide.writeFile();
        // The whole hertz 200 and 300 average to 250, where 200.9 and 300.9 would give 250.9.
        assertEquals(250.0, slide.getTargetPitch(), 1e-9);
        assertNull(slide.getTargetPitchCode());

        // Silence gives no score.
        AudioPitchpoints silent = new AudioPitchpoints("vfe/audiorecordings/audiorecording_7_1_3_2026-3-9_8-5-9.3gp", app);
        silent.writeFile();
        // With no pitch points the metadata has no score key at all.
        assertFalse(new AudioPitchpoints(silent.getFile(), app).getMetadata().has("score"));
    }
}
