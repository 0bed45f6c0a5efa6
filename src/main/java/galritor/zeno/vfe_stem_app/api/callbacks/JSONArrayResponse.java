/*
 * Adapts APICallback for list results: onAPIResult records success, status code and error message,
 * then hands the array to the subclass's onResult. Until that call arrives, the getters report
 * false, 0 and "Request not yet completed".
 */
package galritor.zeno.vfe_stem_app.api.callbacks;

import galritor.zeno.vfe_stem_app.api.controllers.APICallback;

import org.json.JSONArray;

public abstract class JSONArrayResponse implements APICallback {

    private boolean success = false;
    private int responseCode = 0;
    private String errorMessage = "Request not yet completed";

    @Override
    public void onAPIResult(boolean success, int responseCode, String errorMessage, final JSONArray response) {
        this.success = success;
        this.responseCode = responseCode;
        this.errorMessage = errorMessage;

        // APIController sends an empty array on failures, so null in onResult means a failure or
        // an empty list; isSuccess tells them apart.
        if (response.length() == 0) {
            onResult(null);
        } else {
            onResult(response);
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

    public abstract void onResult(JSONArray response);
}
