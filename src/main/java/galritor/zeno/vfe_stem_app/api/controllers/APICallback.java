package galritor.zeno.vfe_stem_app.api.controllers;

import org.json.JSONArray;

/*
* APICallback: an interface for different callbacks
 */

public interface APICallback {

    /**
     * success is true only when responseCode is 200. The APIController tasks pass an empty array
     * when they have no parsed body.
     */
    void onAPIResult(boolean success, int responseCode, String errorMessage, JSONArray result);
}
