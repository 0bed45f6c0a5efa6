/*
 * Scans a QR code with the camera, expects text of the form "email=<value>&token=<value>", and
 * logs in with those two values through UserController. The scanner view fills the screen.
 * onResume hands it this activity as result handler and starts the camera, and onPause stops it,
 * so scanning runs only while the screen is in front. A well-formed code leads to attemptLogin,
 * whose callback stores the credentials and user info in LocalData and opens the logopedist or
 * patient home; every failure path instead shows one of three dialogs that close the activity.
 */
package galritor.zeno.vfe_stem_app.activities.shared;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.zxing.Result;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.activities.logopedist.LogopedistMainActivity;
import galritor.zeno.vfe_stem_app.activities.patient.PatientMainActivity;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.Constants;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

/*
* QRCodeScanActivity manages the scanning of the QR codes for patients to log in
* */

public class QRCodeScanActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    /**
     * Created in onCreate and set as the content view, so it exists before onResume starts the
     * camera.
     */
    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scannerView = new ZXingScannerView(this);
        getSupportActionBar().hide();
        setContentView(scannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set again on each resume, before startCamera, so that scan results reach
        // handleResult.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    /*
    * Split the QR code in two parts (email and token) and check
    * that we are not dealing with an invalid QR code for the right app
    * */
    @Override
    public void handleResult(final Result result) {
        String text = result.getText();
        String[] parts = text.split("&");
        if (parts.length != 2) {
            invalidQR();
        } else {
            String[] email = parts[0].split("=");
            String[] token = parts[1].split("=");
            if (email.length != 2 || token.length != 2) {
                invalidQR();
            } else {
                if (email[0].equals("email") && token[0].equals("token")) attemptLogin(email[1], token[1]);
                else invalidQR();
            }
        }
    }

    /*
    * The AlertDialog that pops up if the QR code is invalid
    * */
    private void invalidQR() {
        // Both the button and any other dismissal finish the activity, so the user leaves the
        // scanner rather than staying on it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.qrcode_invalid_title)
                .setMessage(R.string.qrcode_invalid_description)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /*
     * The AlertDialog that pops up if the credentials are invalid
     * */
    private void invalidCredentials() {
        // Shown when the server answers with verified false; like the other dialogs, it ends the
        // activity on the button or on dismissal.
        new AlertDialog.Builder(this)
                .setTitle(R.string.qrcode_credentials_title)
                .setMessage(R.string.qrcode_credentials_description)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /*
     * The Alertdialog that pops up if there is an error with verifying the credentials
     * */
    private void invalidRequest() {
        // Shared by every other failure: no network, a null response, a missing "verified" key, or
        // user info that cannot be read.
        new AlertDialog.Builder(this)
                .setTitle(R.string.qrcode_request_title)
                .setMessage(R.string.qrcode_request_description)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /*
    * Method to keep a valid log in session and if that is the case to continue to the home screen of the patient module
    * */
    private void attemptLogin(final String email, final String passwordHashed) {
        // Without a network no request is made, and the request-error dialog is shown.
        if (Constants.isNetwerkConnected(this)) {
            // Marks the app as online in LocalData before the request goes out.
            LocalData.setOffline(false, this);
            // The callback runs once the request finishes. Response is null when the API returned
            // an empty array, which JSONObjectResponse passes on as null.
            UserController.login(email, passwordHashed, new JSONObjectResponse() {
                @Override
                public void onResult(JSONObject response) {
                    if (response != null) {
                        if (response.has("verified")) {
                            try {
                                boolean verified = response.getBoolean("verified");
                                if (!verified) {
                                    invalidCredentials();
                                } else {
                                    //Store current patient email and password in local storage
                                    LocalData.storeLocalCredentials(passwordHashed, email, getApplicationContext());

                                    // "userinfo" is read as a string and parsed a second time, so
                                    // it must hold JSON object text; a missing or malformed value
                                    // throws JSONException and ends in invalidRequest.
                                    JSONObject userinfo = new JSONObject(response.getString("userinfo"));

                                    // The id, first name and last name must all be present, or
                                    // getInt/getString throws; the credentials stored just before
                                    // stay stored even then.
                                    LocalData.storeInt("user_id", userinfo.getInt("id"), getApplicationContext());
                                    LocalData.storeString("user_firstname", userinfo.getString("firstname"),
                                            getApplicationContext());
                                    LocalData.storeString("user_lastname", userinfo.getString("lastname"), getApplicationContext());

                                    //Navigate to logopedist module or patient module depending on which type of user
                                    if (userinfo.getInt("isLogopedist") == 1) {
                                        // Only isLogopedist equal to 1 opens the logopedist home,
                                        // which also receives the user info as an extra; any other
                                        // value opens the patient home.
                                        Intent intent = new Intent(getApplicationContext(), LogopedistMainActivity.class);
                                        intent.putExtra("userinfo", userinfo.toString());
                                        startActivity(intent);
                                        // Finishing after startActivity takes the scanner off the
                                        // back stack, so Back from the home screen does not return
                                        // here.
                                        finish();
                                    } else {
                                        Intent intent = new Intent(getApplicationContext(), PatientMainActivity.class);
                                        startActivity(intent);
                                        finish();
                                    }

                                    // finish() does not leave the method, so the full user info is
                                    // still stored after either home screen has been started.
                                    LocalData.storeUserInfo(userinfo.toString(), getApplicationContext());
                                }
                            } catch (JSONException e) {
                                // Unusable user info gets the request-error dialog.
                                e.printStackTrace();
                                // A bad field in the verified response is reported the same way as
                                // a failed request.
                                invalidRequest();
                            }

                        } else {
                            invalidRequest();
                        }
                    } else {
                        invalidRequest();
                    }
                }
            });
        } else {
            // With no network the login request is never made.
            invalidRequest();
        }
    }
}
