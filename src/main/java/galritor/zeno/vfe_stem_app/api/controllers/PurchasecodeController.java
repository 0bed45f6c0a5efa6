/*
 * Sends a purchase code together with a user id to the server as a JSON POST to /purchasecodes,
 * and passes the caller's callback straight through to APIController.
 */
package galritor.zeno.vfe_stem_app.api.controllers;

import com.google.gson.JsonObject;

import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;

public class PurchasecodeController {

    public static void registerPayment(String purchaseCode, int userID, final JSONObjectResponse callback) {
        String route = "/purchasecodes";

        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("user_id", userID);
        jsonBody.addProperty("purchase_code", purchaseCode);
        APIController.POST(route, jsonBody, callback);
    }

}
