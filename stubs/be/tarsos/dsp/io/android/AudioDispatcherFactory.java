// Stand-in for TarsosDSP's Android AudioDispatcherFactory (the served TarsosDSP jar holds only the
// JVM one), written for this app: the microphone is read through android.media.AudioRecord.
package be.tarsos.dsp.io.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.TarsosDSPAudioInputStream;

public class AudioDispatcherFactory {

    /**
     * Starts recording 16-bit mono PCM from the default microphone and returns a dispatcher that
     * hands it on in buffers of audioBufferSize samples.
     */
    public static AudioDispatcher fromDefaultMicrophone(int sampleRate, int audioBufferSize, int bufferOverlap) {
        int minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, audioBufferSize * 2));
        TarsosDSPAudioFormat format = new TarsosDSPAudioFormat(sampleRate, 16, 1, true, false);
        audioRecord.startRecording();
        return new AudioDispatcher(new MicrophoneInputStream(audioRecord, format), audioBufferSize, bufferOverlap);
    }

    /**
     * The recorder's samples as little-endian bytes. It ends (-1) once closed.
     */
    private static class MicrophoneInputStream implements TarsosDSPAudioInputStream {
        private final AudioRecord audioRecord;
        private final TarsosDSPAudioFormat format;
        private volatile boolean closed;

        MicrophoneInputStream(AudioRecord audioRecord, TarsosDSPAudioFormat format) {
            this.audioRecord = audioRecord;
            this.format = format;
        }

        @Override
        public long skip(long bytesToSkip) {
            return read(new byte[(int) bytesToSkip], 0, (int) bytesToSkip);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            if (closed) {
                return -1;
            }
            short[] samples = new short[length / 2];
            int read = audioRecord.read(samples, 0, samples.length);
            if (read <= 0) {
                return closed ? -1 : 0;
            }
            for (int i = 0; i < read; i++) {
                buffer[offset + 2 * i] = (byte) samples[i];
                buffer[offset + 2 * i + 1] = (byte) (samples[i] >> 8);
            }
            return read * 2;
        }

        @Override
        public void close() {
            closed = true;
            audioRecord.stop();
            audioRecord.release();
        }

        @Override
        public TarsosDSPAudioFormat getFormat() {
            return format;
        }

        @Override
        public long getFrameLength() {
            return -1;
        }
    }
}
