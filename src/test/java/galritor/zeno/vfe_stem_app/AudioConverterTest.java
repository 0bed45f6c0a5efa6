/*
 * Checks that AudioConverter.rawToWave wraps raw bytes unchanged in a 44-byte WAVE header for mono
 * 16-bit PCM at 44100 Hz.
 */
package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import galritor.zeno.vfe_stem_app.helpers.audio.AudioConverter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class AudioConverterTest {

    @Test
    public void rawPcmBecomesAMono16BitWaveFile() throws Exception {
        // Eight bytes are four little-endian 16-bit samples.
        byte[] samples = {1, 0, -1, -1, 0, 64, 0, -64};
        File raw = File.createTempFile("raw", ".pcm");
        File wave = File.createTempFile("wave", ".wav");
        Files.write(raw.toPath(), samples);

        AudioConverter.rawToWave(raw, wave);

        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wave.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + samples.length, header.limit());
        assertEquals("RIFF", new String(header.array(), 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its first 8 bytes: 44 - 8 + 8 data bytes = 44.
        assertEquals(36 + samples.length, header.getInt(4));
        assertEquals("WAVEfmt ", new String(header.array(), 8, 8, "US-ASCII"));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        // Byte rate is 44100 samples × 1 channel × 2 bytes = 88200, and block align 1 channel × 2
        // bytes = 2.
        assertEquals(88200, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(header.array(), 36, 4, "US-ASCII"));
        assertEquals(samples.length, header.getInt(40));
        assertArrayEquals(samples, Arrays.copyOfRange(header.array(), 44, header.limit()));
    }
}
