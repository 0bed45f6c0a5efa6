package galritor.zeno.vfe_stem_app.api.controllers;

import android.content.Context;

import galritor.zeno.vfe_stem_app.api.callbacks.JSONArrayResponse;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.helpers.audio.AudioPitchpoints;

import org.json.JSONArray;

/*
* AUdioPitchpointsController: the controller class to manage the communication with the API regarding the audiopitchpoints object
* */

public class AudioPitchpointsController {

    //uploadAudioPitchpoints(context, pitchpoints, response): method to upload the audio pitchpoints to the API
    public static void uploadAudioPitchpoints(Context context, AudioPitchpoints audioPitchpoints, JSONObjectResponse response) {

        //checks for connectivity
        if (APIController.checkHasConnectivity(context)) {
            // The file is sent under the form field "audiopitchpoints" with content type "json".
            // The metadata becomes text form fields.
            APIController.POSTFILE("/files/audiopitchpoints", audioPitchpoints.getMetadata(), audioPitchpoints.getFile(),
                    audioPitchpoints.getFilename(), "json", "audiopitchpoints", response);
        } else {
            response.onAPIResult(false, 503, "No internet connectivity", new JSONArray());
        }
    }

    //getMetadata(step, owner, response): method to get the metadata of the audiodata from the API corresponding to 'step' and 'owner'
    public static void getMetadata(int step, int owner, JSONArrayResponse response) {
        // step and owner form a search string in the path, e.g. step 2 and owner 7 give
        // "/files/audiopitchpoints/search/step=2&owner=7".
        APIController.GET("/files/audiopitchpoints/search/step="+step+"&owner="+owner, response);
    }

    //getPitchpointsfileUploaded(filename, response): method to get the pitchpointsfile from the API corresponding to
    // the file with 'filename'
    public static void getPitchpointsfileUploaded(String filename, JSONObjectResponse response) {
        // The filename is appended to the path without URL encoding.
        APIController.GET("/files/audiopitchpoints/uploaded/"+filename, response);
    }
}
