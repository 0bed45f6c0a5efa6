/*
 * Turns a file of raw 16-bit mono PCM samples at 44100 Hz into a WAVE file by writing a 44-byte
 * RIFF header followed by the raw bytes unchanged. Header fields go through the private write
 * helpers, which emit integers least significant byte first as the format requires. rawToWave
 * reads the source once to learn the data length for the header, then again through
 * fullyReadFileToBytes for the payload.
 */
package galritor.zeno.vfe_stem_app.helpers.audio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioConverter {
    public static void rawToWave(final File rawFile, final File waveFile) throws IOException {

        // The whole file is held in memory, and its length is cast to int, so it must fit in an
        // int.
        byte[] rawData = new byte[(int) rawFile.length()];
        DataInputStream input = null;
        try {
            input = new DataInputStream(new FileInputStream(rawFile));
            input.read(rawData);
        } finally {
            if (input != null) {
                input.close();
            }
        }

        DataOutputStream output = null;
        try {
            output = new DataOutputStream(new FileOutputStream(waveFile));
            // WAVE header
            writeString(output, "RIFF"); // ChunkID
            // ChunkSize counts everything after its own 8 bytes: 36 more header bytes plus the
            // data. For example, one second of audio (88200 bytes) gives 88236.
            writeInt(output, 36 + rawData.length); // ChunkSize
            writeString(output, "WAVE"); // Format
            writeString(output, "fmt "); // Subchunk1ID
            writeInt(output, 16); // Subchunk1Size
            writeShort(output, (short) 1); // AudioFormat (1 = PCM)
            writeShort(output, (short) 1); // NumChannels (1 = Mono)
            writeInt(output, /* sampleRate */44100); // SampleRate
            // At 2 bytes per mono 16-bit sample, 44100 samples per second give 88200 bytes per
            // second, and each sample frame is 2 bytes, hence BlockAlign 2.
            writeInt(output, /* byteRate */44100 * 2); // ByteRate
            writeShort(output, (short) 2); // BlockAlign
            writeShort(output, (short) /* bitsPerSample */16); // BitsPerSample
            writeString(output, "data"); // Subchunk2ID
            writeInt(output, rawData.length); // Subchunk2Size

            // Audio data (the converted buffer is not used; the raw file bytes are written as they are)
            short[] shorts = new short[rawData.length / 2];
            ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
            ByteBuffer bytes = ByteBuffer.allocate(shorts.length * 2);

            for (short s : shorts) {
                bytes.putShort(s);
            }

            // The payload is re-read from disk rather than taken from rawData, so the data bytes
            // stay exactly as the source file holds them.
            output.write(fullyReadFileToBytes(rawFile));
        } finally {
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Reads a whole file into an array of its length. When the first read returns fewer bytes, the
     * loop reads the rest into tmpBuff and copies each piece to offset size - remain; for example,
     * size 10 with 6 read first copies the next 4 to offset 6.
     */
    static byte[] fullyReadFileToBytes(File f) throws IOException {
        int size = (int) f.length();
        byte bytes[] = new byte[size];
        byte tmpBuff[] = new byte[size];
        FileInputStream fis = new FileInputStream(f);
        try {

            int read = fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        } catch (IOException e) {
            // The rethrow passes the error on unchanged, while finally still closes the stream.
            throw e;
        } finally {
            fis.close();
        }

        return bytes;
    }

    /**
     * DataOutputStream.write(int) keeps only the low 8 bits, so each shift selects the next byte,
     * least significant first. For example, 16 becomes the bytes 16, 0, 0, 0.
     */
    private static void writeInt(final DataOutputStream output, final int value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
        output.write(value >> 16);
        output.write(value >> 24);
    }

    /**
     * The short is widened before shifting, but only the low 8 bits of each shifted value are
     * written, giving two little-endian bytes.
     */
    private static void writeShort(final DataOutputStream output, final short value) throws IOException {
        output.write(value >> 0);
        output.write(value >> 8);
    }

    /**
     * Writes the low byte of each char, which reproduces ASCII tags such as "RIFF" exactly.
     */
    private static void writeString(final DataOutputStream output, final String value) throws IOException {
        for (int i = 0; i < value.length(); i++) {
            output.write(value.charAt(i));
        }
    }
}
