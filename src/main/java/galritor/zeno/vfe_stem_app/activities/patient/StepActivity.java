/*
 * Runs one recording step of a patient session, chosen by the intent extras "step", "substep" and
 * "run". It shows the step's title, description and hint, and for steps 1 and 4 it prepares a
 * ten-second sine tone. When start is pressed, the recorder's permission check comes first, then
 * the start button fades out. After that a 3 s countdown runs while the tone plays, and the timer
 * and recording start together. Pressing stop ends the recording and passes step, run, substep,
 * the timer result and both file names to StepResultActivity. The audio track is built only in
 * onCreate and released when the countdown stops it.
 */
package galritor.zeno.vfe_stem_app.activities.patient;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.dialogs.StepInstructionDialog;
import galritor.zeno.vfe_stem_app.helpers.Constants;
import galritor.zeno.vfe_stem_app.helpers.LocalData;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioRecorder;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioRecording;
import galritor.zeno.vfe_stem_app.views.CircularButton.CircularButton;
import galritor.zeno.vfe_stem_app.views.CircularButton.CircularButtonCallback;
import galritor.zeno.vfe_stem_app.views.CountDownView.CountDownView;
import galritor.zeno.vfe_stem_app.views.CountDownView.CountDownViewCallback;
import galritor.zeno.vfe_stem_app.views.HintView;
import galritor.zeno.vfe_stem_app.views.TimerView.TimerView;
import galritor.zeno.vfe_stem_app.views.TimerView.TimerViewCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StepActivity extends AppCompatActivity implements CircularButtonCallback, CountDownViewCallback, TimerViewCallback, AudioRecorder.AudioRecorderCallback
{
    TextView titleTV, descriptionTV, startTV, substepTV;
    ImageButton helpButton;
    CircularButton startCircularButton;
    CountDownView countDownView;
    TimerView timerView;
    HintView hintView;
    AudioRecorder recorder;
    /**
     * Created only for steps 1 and 4, and for step 1 only if the user info parses; otherwise it
     * stays null, which playTone and stopTone check.
     */
    AudioTrack audioTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_step);

        titleTV = (TextView) findViewById(R.id.step_textview_title);
        descriptionTV = (TextView) findViewById(R.id.step_textview_description);
        startTV = (TextView) findViewById(R.id.step_textview_start);
        substepTV = (TextView) findViewById(R.id.step_textview_substep);
        startCircularButton = (CircularButton) findViewById(R.id.step_circularbutton_start);
        countDownView = (CountDownView) findViewById(R.id.step_countdownview);
        timerView = (TimerView) findViewById(R.id.step_timerview);
        hintView = (HintView) findViewById(R.id.step_hintview);
        helpButton = (ImageButton) findViewById(R.id.step_imagebutton_help);

        startCircularButton.setButtonTextView(startTV);
        startCircularButton.setCircleBackgroundColor(ContextCompat.getColor(this, R.color.startbuttonColor));

        startCircularButton.setParent(this);

        // A missing "step" extra reads as 1 here and in the switch below, but the tone branches
        // below read a missing value as -1.
        int step = getIntent().getIntExtra("step", 1);
        String title = getString(R.string.step) + " " + step;
        titleTV.setText(title);

        // Any value other than 2, 3 or 4 falls through to the step 1 description.
        switch(getIntent().getIntExtra("step", 1))
        {
            case 2:
                descriptionTV.setText(R.string.step_2_description);
                break;
            case 3:
                descriptionTV.setText(R.string.step_3_description);
                break;
            case 4:
                descriptionTV.setText(R.string.step_4_description);
                break;
            case 1:
            default:
                descriptionTV.setText(R.string.step_1_description);
                break;
        }
        // Stays -1 unless this is step 4; the recorder choice at the end of onCreate depends on
        // it.
        int substep = -1;
        if(getIntent().getIntExtra("step", -1) == 1)
        {
            int tone = 0;

            // On the first visit the key is created with tone 0, so the read at the end of
            // onCreate finds a stored value.
            if(LocalData.hasKey("user_tone_step1", this))
            {
                tone = LocalData.getInt("user_tone_step1", this);
            }
            else
            {
                LocalData.storeInt("user_tone_step1", tone, this);
            }
            hintView.hintForStep(1, tone);


            try
            {
                // A malformed user info string or a missing "isMale" key raises JSONException,
                // which is caught below; the audio track then stays null and no tone plays.
                boolean isMale = new JSONObject(LocalData.loadUserInfo(getApplicationContext())).getInt("isMale") == 1;

                if(isMale)
                {
                    initializeAudioTrack(Constants.TONES[tone]);
                }
                else
                {
                    initializeAudioTrack(Constants.TONES[tone]);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            // step 1 cycles through the first four tones
            tone++;
            // Worked cycle: stored 0 plays TONES[0] and stores 1; stored 3 plays TONES[3], becomes
            // 4 and wraps back to 0.
            if(tone == 4)
            {
                tone = 0;
            }

            LocalData.storeInt("user_tone_step1", tone, this);

        }
        else if(getIntent().getIntExtra("step", -1) == 4)
        {
            // Step 4 must name its substep; without it the Error below ends the activity.
            substep = getIntent().getIntExtra("substep", -1);

            if(substep == -1)
            {
                throw new Error("substep not provided");
            }

            hintView.hintForStep(4, substep);
            // Substep 3 shows "3/5".
            String text = substep + "/5";
            substepTV.setText(text);
            substepTV.setVisibility(View.VISIBLE);

            // Substeps 1 to 5 map to tone indexes 0 to 4.
            initializeAudioTrack(Constants.TONES[substep-1]);
        }
        else
        {
            hintView.hintForStep(getIntent().getIntExtra("step", 2));
        }

        countDownView.setParent(this);
        timerView.setParent(this);

        // Steps 1 to 3 carry no substep, so -1 is passed for it, and -1 is also passed for any
        // other missing extra.
        String file = AudioRecording.getAudioRecordingFilename(LocalData.getInt("user_id", getApplicationContext()), getIntent().getIntExtra("step", -1), getIntent().getIntExtra("substep", -1), getIntent().getIntExtra("run", -1), getApplicationContext());

        // For step 1 this reads the value stored above, which already points at the next visit's
        // tone.
        int tone1 = LocalData.getInt("user_tone_step1", this);

        if(tone1 == -1)
        {
            tone1 = 0;
        }

        // Step 1 records with the index of the tone played above, one before the stored index,
        // which already points at the next visit's tone. Step 4 records with substep-1, and steps
        // 2 and 3 with no tone index.
        if(step == 1)
        {
            // Example: playing TONES[3] stored 0, and (0 + 3) % 4 = 3 recovers the played index;
            // playing TONES[1] stored 2, and (2 + 3) % 4 = 1.
            recorder = new AudioRecorder(file, (tone1 + 3) % 4, this);
        }
        else
        {
            if(substep == -1)
            {
                recorder = new AudioRecorder(file, this);
            }
            else
            {
                recorder = new AudioRecorder(file, substep-1, this);
            }
        }
    }

    /**
     * Builds a static track holding the whole tone: 10 s at 22050 Hz gives 220500 samples, or
     * 441000 bytes of 16-bit PCM.
     */
    private void initializeAudioTrack(double frequency)
    {
        int duration = 10; // seconds
        int sampleRate = 22050; // samples per second

        double dnumSamples = duration * sampleRate;
        int i = 0;

        double[] sample = new double[(int) dnumSamples];
        short[] generatedSnd = new short[sample.length];


        for (i = 0; i < dnumSamples; ++i)
        {
            // Fill the sample array with a sine wave of the given frequency
            sample[i] = Math.sin(2 * Math.PI * i / (sampleRate / frequency));
            // Scales the range -1..1 to -32767..32767, the full 16-bit amplitude.
            generatedSnd[i] = (short) (sample[i] * Short.MAX_VALUE);
        }


        // The buffer size is in bytes: two per 16-bit sample.
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length * 2,
                AudioTrack.MODE_STATIC);

        // In static mode all data is written before play, and play then starts from the beginning
        // of the buffer.
        audioTrack.write(generatedSnd, 0, generatedSnd.length);
    }

    /**
     * Called when the start button animation finishes, so the tone overlaps the countdown.
     */
    private void playTone()
    {
        if(audioTrack != null)
        {
            audioTrack.play();
        }
    }

    /**
     * Called with 750 ms of the 3000 ms countdown left, so the tone lasts about 2.25 s. Because
     * the track is released and not rebuilt, one tone is heard per activity instance.
     */
    private void stopTone()
    {
        if(audioTrack != null)
        {
            audioTrack.stop();
            audioTrack.release();
        }
    }

    /**
     * Builds the instruction list for the current step. A missing step reads as 1, and a value
     * outside 1 to 4 shows an empty dialog.
     */
    public void showHelp(View view)
    {
        StepInstructionDialog d = new StepInstructionDialog(this);

        ArrayList<StepInstructionDialog.StepInstruction> instructions = new ArrayList<>();

        switch(getIntent().getIntExtra("step", 1))
        {
            case 1:
                instructions.add(new StepInstructionDialog.StepInstruction(true, getResources().getString(R.string.step_1_instruction_1)));
                instructions.add(new StepInstructionDialog.StepInstruction(true, getResources().getString(R.string.step_1_instruction_2)));
                instructions.add(new StepInstructionDialog.StepInstruction(false, getResources().getString(R.string.step_1_instruction_3)));
                break;
            case 2:
                instructions.add(new StepInstructionDialog.StepInstruction(true, getResources().getString(R.string.step_2_instruction_1)));
                instructions.add(new StepInstructionDialog.StepInstruction(true, getResources().getString(R.string.step_2_instruction_2)));
                instructions.add(new StepInstructionDialog.StepInstruction(false, getResources().getString(R.string.step_2_instruction_3)));
                break;
            case 3:
                instructions.add(new StepInstructionDialog.StepInstruction(true, getResources().getString(R.string.step_3_instruction_1)));
                instructions.add(new StepInstructionDialog.StepInstruction(true, getResources().getString(R.string.step_3_instruction_2)));
                instructions.add(new StepInstructionDialog.StepInstruction(false, getResources().getString(R.string.step_3_instruction_3)));
                instructions.add(new StepInstructionDialog.StepInstruction(false, getResources().getString(R.string.step_3_instruction_4)));
                break;
            case 4:
                instructions.add(new StepInstructionDialog.StepInstruction(true, getResources().getString(R.string.step_4_instruction_1)));
                instructions.add(new StepInstructionDialog.StepInstruction(true, getResources().getString(R.string.step_4_instruction_2)));
                break;
        }

        d.setInstructions(instructions);
        d.show();
    }

    @Override
    public void onCircularButtonAnimationFinished()
    {
        // Swaps the faded start button for a 3000 ms countdown. Hints are disabled here so they
        // cannot interrupt the countdown and recording.
        startCircularButton.setVisibility(View.GONE);
        startTV.setVisibility(View.GONE);

        countDownView.setVisibility(View.VISIBLE);
        countDownView.startCountDownView(3000L);

        hintView.disable();
        playTone();

    }

    @Override
    public void onCircularButtonAnimationTick(float fraction)
    {
        // The same fraction fades the circle and its label together.
        startCircularButton.setAlpha(fraction);
        startTV.setAlpha(fraction);

    }

    public void startPressed(View view)
    {
        // Without permission the request is made instead. When every permission is granted,
        // onAllPermissionsAccepted starts the same animation, so no second tap is needed.
        if(recorder.checkPermissions())
        {
            startCircularButton.animateButton(750L, ContextCompat.getColor(this, R.color.startbuttonColor));
        }
        else
        {
            recorder.requestPermissions();
        }

    }

    @Override
    public void onCountDownViewAnimationFinished()
    {
        // Help is disabled once recording starts. The timer and recorder start in the same call,
        // so the measured time matches the audio.
        countDownView.setVisibility(View.GONE);
        helpButton.setEnabled(false);

        timerView.setVisibility(View.VISIBLE);
        timerView.start();

        recorder.beginRecording();
    }

    @Override
    public void onCountDownViewAnimation750msleft()
    {
        stopTone();
    }

    @Override
    public void onStopPressed()
    {
        // Recording stops before the file names and the timer result are read into the intent.
        recorder.stopRecording();

        Intent intent = new Intent(getApplicationContext(), StepResultActivity.class);

        // Only step 4 forwards a substep, which StepResultActivity.next uses to choose the next
        // substep.
        if(getIntent().getIntExtra("step", 1) == 4)
        {
            intent.putExtra("substep", getIntent().getIntExtra("substep", 1));
        }

        intent.putExtra("step", getIntent().getIntExtra("step", 1));
        // A missing "run" is forwarded as 0 here.
        intent.putExtra("run", getIntent().getIntExtra("run", 0));

        intent.putExtra("result", timerView.stop());
        intent.putExtra("audiofile", recorder.getAudioFile());
        intent.putExtra("pitchpointsfile", recorder.getAudioPitchpointsFile().toString());

        startActivity(intent);
    }

    @Override
    public void onBackPressed()
    {
        // Back navigation is blocked, so a step can only be left through stop.
        Toast.makeText(this, R.string.cant_go_back, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // The recorder handles the result; onAllPermissionsAccepted below is its callback for the
        // granted case.
        recorder.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onAllPermissionsAccepted()
    {
        startCircularButton.animateButton(750L, ContextCompat.getColor(this, R.color.startbuttonColor));
    }
}
