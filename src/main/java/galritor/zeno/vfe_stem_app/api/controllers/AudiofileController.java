package galritor.zeno.vfe_stem_app.api.controllers;

import android.content.Context;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.google.gson.JsonObject;

import galritor.zeno.vfe_stem_app.api.callbacks.JSONArrayResponse;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioRecording;

import java.io.File;

import org.json.JSONArray;

/*
* AudioFile Controller manages the communication between the API and the mobile device regarding the audiofiles
* */

public class AudiofileController {

    //uploadAudiofile(context, recording, response): method to upload a recording to the API and it first checks for connectivity
    public static void uploadAudiofile(Context context, AudioRecording audioRecording, JSONObjectResponse response) {
        if (APIController.checkHasConnectivity(context)) {
            JsonObject meta = new JsonObject();

            meta.addProperty("owner", audioRecording.userId);
            meta.addProperty("date", audioRecording.getNormalizedDate());
            meta.addProperty("step", audioRecording.step);
            meta.addProperty("substep", audioRecording.substep);
            meta.addProperty("time", audioRecording.timeString);
            meta.addProperty("length_millis", audioRecording.getAudiofragmentLength());
            meta.addProperty("run", audioRecording.run);
            // Converts the recording to a new file at the same path plus ".mp3", e.g.
            // ".../rec.wav" becomes ".../rec.wav.mp3". The upload below reads that file, so the
            // conversion must happen first.
            FFmpeg.execute("-i " + audioRecording.getFile().toString() +" " + audioRecording.getFile().toString().concat(".mp3"));
            APIController.POSTFILE("/files/audiofiles", meta,
                    new File(audioRecording.getFile().toString().concat(".mp3")),
                    audioRecording.filename.substring(0, audioRecording.filename.length()-4) + ".mp3",
                    "mp3",
                    "audiofile",
                    response);
        } else {
            response.onAPIResult(false, 503, "No internet connectivity", new JSONArray());
        }
    }

    //getAllAudiofilesForDate(date, owner, response): method to get all the audiofiles of 'owner' for the specific date
    public static void getAllAudiofilesForDate(String date, int owner, JSONArrayResponse response) {
        // The date is inserted into the path as given, e.g.
        // "/files/audiofiles/search/date=<date>&owner=7".
        APIController.GET("/files/audiofiles/search/date="+date+"&owner="+owner, response);
    }

    //getAllAudiofilesForDate(date, owner, step, response): method to get all the audiofiles of 'owner' for the specific date and step
    public static void getAllAudiofilesForDate(String date, int owner, int step, JSONArrayResponse response) {
        // Same search as the overload above, narrowed by step.
        APIController.GET("/files/audiofiles/search/date="+date+"&owner="+owner+"&step="+step, response);
    }

    //downloadAudiofile(audiofileId, target, response): method for downloading a audiofile from the API based on the audiofileID
    public static void downloadAudiofile(int audiofileId, File target, JSONObjectResponse response) {
        // Writes the downloaded bytes into target. The callback receives an empty result array
        // either way.
        APIController.GETFILE("/files/audiofiles/"+audiofileId, target, response);
    }

    //getAudiofileUploaded(filename, response): method to get the  audiofile from the API based on the filename
    public static void getAudiofileUploaded(String filename, JSONObjectResponse response) {
        APIController.GET("/files/audiofiles/uploaded/"+filename, response);
    }
}
