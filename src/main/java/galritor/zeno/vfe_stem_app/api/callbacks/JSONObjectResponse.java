/*
 * Adapts APICallback for single-object results. The status fields are recorded first so that
 * onResult can read them through the getters. Then only the array's first element is passed on,
 * and any further elements are ignored; an empty array, which APIController sends on failures,
 * becomes null.
 */
package galritor.zeno.vfe_stem_app.api.callbacks;

import galritor.zeno.vfe_stem_app.api.controllers.APICallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
* JSONObjectResponse: an abstract class that extends APICallback
 * It converts an JSONArray object to a JSONObject object for easier handling
* */

public abstract class JSONObjectResponse implements APICallback {

    private boolean success = false;
    private int responseCode = 0;
    private String errorMessage = "Request not yet completed";

    @Override
    public void onAPIResult(boolean success, int responseCode, String errorMessage, final JSONArray response) {
        this.success = success;
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;

        try {
            if (response.length() == 0) {
                onResult(null);
            } else {
                // If the first element is not a JSON object, getJSONObject throws, the exception
                // is printed, and onResult is not called at all.
                onResult(response.getJSONObject(0));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public abstract void onResult(JSONObject response);
}
