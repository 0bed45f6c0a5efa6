/*
 * Records microphone audio for an Activity, writing the samples to a file and passing each pitch
 * estimate to an AudioPitchpoints store. A constructor checks permissions and runs init() only if
 * both are already granted. init() builds a TarsosDSP dispatcher with a pitch processor and a file
 * writer, then wraps it in a thread that is not yet started. beginRecording() stamps the start
 * time and starts that thread; stopRecording() stops the dispatcher and saves the pitch points.
 * When permissions are missing, the Activity calls requestPermissions() and forwards the result to
 * onRequestPermissionsResult(), which reports back through AudioRecorderCallback.
 */
package galritor.zeno.vfe_stem_app.helpers.audio;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.AudioEvent;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.android.AudioDispatcherFactory;
import be.tarsos.dsp.pitch.PitchDetectionHandler;
import be.tarsos.dsp.pitch.PitchDetectionResult;
import be.tarsos.dsp.pitch.PitchProcessor;
import be.tarsos.dsp.writer.WriterProcessor;

import galritor.zeno.vfe_stem_app.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class AudioRecorder {

    /**
     * The parent Activity must implement this, or both constructors throw an Error;
     * onRequestPermissionsResult calls it once the user grants both permissions.
     */
    public interface AudioRecorderCallback {
        void onAllPermissionsAccepted();
    }

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult ignores results that
     * carry any other code.
     */
    private static final int REQUEST_AUDIO_PERMISSIONS = 1;
    private Activity parent;
    private Thread thread;
    private AudioDispatcher dispatcher;
    private String outputFile;
    private boolean initialized;
    private AudioPitchpoints pitchpoints;

    /**
     * Wall-clock milliseconds stamped by beginRecording; the pitch handler reads it on the audio
     * thread for every pitch point.
     */
    private double starttime;

    public AudioRecorder(String name, Activity parent) {
        if(!(parent instanceof AudioRecorderCallback))
            throw new Error("Activity does not implement required interface AudioRecorderCallback");
        this.parent = parent;
        this.initialized = false;

        // The name is appended as is to the app's external Documents folder, so any subfolders in
        // it must already exist when init opens the file.
        this.outputFile =
                parent.getApplicationContext()
                        .getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                        .getAbsolutePath()+"/"+name;

        this.pitchpoints = new AudioPitchpoints(name, parent.getApplicationContext());

        // Without both permissions init is skipped, dispatcher and thread stay null, and
        // beginRecording throws.
        if(this.checkPermissions()) this.init();
    }

    /**
     * Same as the first constructor, except that the tone index is passed on to AudioPitchpoints.
     */
    public AudioRecorder(String name, int toneIndex, Activity parent) {
        if(!(parent instanceof AudioRecorderCallback))
            throw new Error("Activity does not implement required interface AudioRecorderCallback");
        this.parent = parent;
        this.initialized = false;

        this.outputFile =
                parent.getApplicationContext()
                        .getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                        .getAbsolutePath()+"/"+name;

        this.pitchpoints = new AudioPitchpoints(name,
                toneIndex,
                parent.getApplicationContext());

        if(this.checkPermissions()) this.init();
    }

    private void init() {
        this.initialized = true;

        //Setup dispatcher
        int sampleRate = 22050;
        // At 22050 Hz, 1024 samples with no overlap is about 46 ms per buffer, so the pitch
        // handler fires roughly 21 times a second.
        int bufferSize = 1024;
        int overlap = 0;
        final float sample_rate = sampleRate;

        this.dispatcher = AudioDispatcherFactory.fromDefaultMicrophone(
                sampleRate,
                bufferSize,
                overlap);

        //setup pitch recognition handler
        PitchDetectionHandler pdh = new PitchDetectionHandler() {
            @Override
            public void handlePitch(PitchDetectionResult pitchDetectionResult, AudioEvent audioEvent) {
                // Runs on the audio thread once per buffer and stores the detected pitch with the
                // recording's start time, not the buffer's own time.
                pitchpoints.addPitchPoint(pitchDetectionResult.getPitch(), starttime);
            }
        };
        PitchProcessor pitchProcessor = new PitchProcessor(PitchProcessor.PitchEstimationAlgorithm.FFT_YIN, sample_rate, bufferSize, pdh);
        this.dispatcher.addAudioProcessor(pitchProcessor);

        //setup audio file writer
        try {
            RandomAccessFile raf =  new RandomAccessFile(this.outputFile, "rw");
            // 16-bit signed mono little-endian at the dispatcher's sample rate, so the writer's
            // format matches the samples it receives.
            TarsosDSPAudioFormat af = new TarsosDSPAudioFormat(sample_rate, 16, 1, true, false);
            WriterProcessor wp = new WriterProcessor(af, raf);
            this.dispatcher.addAudioProcessor(wp);
        }
        catch(FileNotFoundException e) {
            // If the file cannot be opened, this only logs: recording still runs and collects
            // pitch points, but no audio file is written.
            e.printStackTrace();
        }


        //setup thread
        this.thread = new Thread(dispatcher, "Audio Thread");
    }

    public void beginRecording() {
        // starttime is set before the check, so even a failed call overwrites it. A Java thread
        // can start only once, so each instance records a single take.
        this.starttime = System.currentTimeMillis();
        if(!this.initialized) {
            throw new Error("AudioRecorder not initialized with init() - probably missing permissions");
        }
        this.thread.start();
    }

    public void stopRecording() {
        try {
            // stop ends the dispatcher loop on the audio thread; pitch points are written only if
            // stop does not throw IllegalStateException.
            this.dispatcher.stop();
            this.pitchpoints.writeFile();
        }
        catch(IllegalStateException e) {
            Log.v("alex_robin","Dispatcher not stopped nicely");
        }
    }

    public boolean checkPermissions() {
        int permissionWriteExternalStorage = ContextCompat.checkSelfPermission(this.parent.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionRecordAudio = ContextCompat.checkSelfPermission(this.parent.getApplicationContext(), Manifest.permission.RECORD_AUDIO);
        // Returns false if either permission is missing.
        if(permissionWriteExternalStorage != PackageManager.PERMISSION_GRANTED ||
            permissionRecordAudio != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        else return true;
    }

    public void requestPermissions() {
        ActivityCompat.requestPermissions(
                this.parent,
                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                REQUEST_AUDIO_PERMISSIONS
        );
    }

    /**
     * The parent Activity must call this from its own onRequestPermissionsResult. Success is
     * reported through the callback; this method does not run init itself.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if(requestCode == REQUEST_AUDIO_PERMISSIONS)
        {
            if(grantResults.length > 0)
            {
                boolean PermissionToRecordAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                boolean PermissionToStoreAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                if(PermissionToRecordAccepted && PermissionToStoreAccepted)
                    ((AudioRecorderCallback) this.parent).onAllPermissionsAccepted();
                else
                    Toast.makeText(this.parent.getApplicationContext(), R.string.audiorecorder_permissions_denied, Toast.LENGTH_LONG).show();
            }
        }
    }

    public File getAudioPitchpointsFile() {
        return this.pitchpoints.getFile();
    }

    public String getAudioFile() {
        return this.outputFile;
    }
}
