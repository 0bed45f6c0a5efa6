/*
 * Registers a new coach account that has to be paid for through Google Play Billing before it is
 * created on the server. A validated form and a server check that the email is free lead to
 * coachPaymentProcess. That method connects the billing client, consumes any in-app purchases
 * already held, looks up the "coach_account" product and launches the purchase screen. Play
 * reports the result to onPurchasesUpdated, which hands each purchase to handlePurchase.
 * handlePurchase creates the coach, records the purchase token against the new user id,
 * acknowledges and consumes the purchase, and opens MainActivity. The billingClientConnected flag
 * is set by the connection callbacks and checked before each billing step, and birthdateNormalized
 * carries the picked date into the create call.
 */
package galritor.zeno.vfe_stem_app.activities.shared;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import galritor.zeno.vfe_stem_app.MainActivity;
import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.PurchasecodeController;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own date-set listener, as the click listener of the birthdate field, and as the
 * purchase listener of the billing client it builds.
 */
public class BecomeCoachActivity
    extends AppCompatActivity
    implements
    DatePickerDialog.OnDateSetListener,
        View.OnClickListener,
        PurchasesUpdatedListener
{
    // views
    EditText firstname;
    EditText lastname;
    EditText email;
    EditText password;
    EditText birthdate;

    TextView firstnameError;
    TextView lastnameError;
    TextView emailError;
    TextView passwordError;
    TextView birthdateError;

    Button   registerButton;
    Button      explanationButton;

    Switch   isMale;
    CheckBox isKid;

    ConstraintLayout loading;
    ConstraintLayout form;

    // other
    Dialog dialog;
    /**
     * Birthdate as year-month-day with zero padding, the form sent to the server; stays empty
     * until a date is picked in the dialog.
     */
    String birthdateNormalized;
    /**
     * Created in coachPaymentProcess, so it is null until the user has passed validation and the
     * email check.
     */
    BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_become_coach);

        // instantiate views
        email               = (EditText) findViewById(R.id.createuser_edittext_email);
        password            = (EditText) findViewById(R.id.createuser_edittext_password);
        firstname           = (EditText) findViewById(R.id.createuser_edittext_firstname);
        lastname            = (EditText) findViewById(R.id.createuser_edittext_lastname);
        birthdate           = (EditText) findViewById(R.id.createuser_edittext_birthdate);
        emailError          = (TextView) findViewById(R.id.createuser_textview_error_email);
        firstnameError      = (TextView) findViewById(R.id.createuser_textview_error_firstname);
        lastnameError       = (TextView) findViewById(R.id.createuser_textview_error_lastname);
        passwordError       = (TextView) findViewById(R.id.createuser_textview_error_password);
        birthdateError      = (TextView) findViewById(R.id.createuser_textview_error_birthday);
        registerButton      = (Button)   findViewById(R.id.becomecoach_button_register);
        explanationButton   = (Button)   findViewById(R.id.becomecoach_explanation);
        form                = (ConstraintLayout) findViewById(R.id.createuser_form);
        loading             = (ConstraintLayout)   findViewById(R.id.createuser_loading_container);
        isMale              = (Switch)   findViewById(R.id.becomecoach_switch);
        isKid               = (CheckBox)   findViewById(R.id.createuser_checkbox_child);

        // birthdate stuff
        birthdate.setFocusable(false);
        birthdate.setOnClickListener(this);
        birthdateNormalized = "";
    }

    public void moreExplanation(View v){
        Intent intent = new Intent(this, MoreExplanationActivity.class);
        startActivity(intent);
    }

    /**
     * True only between a successful billing setup and a disconnect; getCoachSkuDetails,
     * getCoachBillingFlow and handlePurchase each check it and show an error toast instead of
     * calling the client when it is false.
     */
    boolean billingClientConnected  = false;

    /**
     * Runs the server email check only when every field is valid; payment starts only when the
     * response says the email does not exist yet, and a null response is treated as a failed
     * request.
     */
    public void registerCoach(View view){
        if(validateFields() == true){
            UserController.getUserExists(email.getText().toString(), new JSONObjectResponse() {
                @Override
                public void onResult(JSONObject json) {
                    try {
                        if(json == null){
                            Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                        }
                        else{
                            if(json.getBoolean("exists") == true){
                                Toast.makeText(getApplicationContext(), R.string.email_exists, Toast.LENGTH_LONG).show();
                            }
                            else{
                                coachPaymentProcess();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        }

    }

    /**
     * Checks every field instead of stopping at the first failure, so all error labels show at
     * once; each label is also hidden again when its field is fixed. The password needs at least
     * six characters: "abcde" fails and "abcdef" passes.
     */
    private boolean validateFields() {
        boolean valid = true;
        if(firstname.getText().toString().length() == 0) {
            firstnameError.setVisibility(View.VISIBLE);
            valid = false;
        }else{
            firstnameError.setVisibility(View.GONE);
        }
        if(lastname.getText().toString().length() == 0) {
            lastnameError.setVisibility(View.VISIBLE);
            valid = false;
        }else{
            lastnameError.setVisibility(View.GONE);
        }
        if(email.getText().toString().length() == 0 || isEmailValid(email.getText().toString()) == false) {
            emailError.setVisibility(View.VISIBLE);
            valid = false;
        }else{
            emailError.setVisibility(View.GONE);
        }
        if(birthdate.getText().toString().length() == 0) {
            birthdateError.setVisibility(View.VISIBLE);
            valid = false;
        }else{
            birthdateError.setVisibility(View.GONE);
        }
        if(password.getText().toString().length() < 6) {
            passwordError.setVisibility(View.VISIBLE);
            valid = false;
        }else{
            passwordError.setVisibility(View.GONE);
        }
        return valid;
    }

    private boolean isEmailValid(String email){
        String regex = "^(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$";

        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        String returnVal = "";

        returnVal += (dayOfMonth < 10) ? ("0" + dayOfMonth) : (dayOfMonth);
        returnVal += "/" + ((month + 1) < 10 ? ("0" + (month + 1)) : (month + 1)) + "/" + year;

        birthdateNormalized = "" + year + "-" + ((month + 1) < 10 ? ("0" + (month + 1)) : (month + 1)) + "-" + ((dayOfMonth < 10) ? ("0" + dayOfMonth) : (dayOfMonth));
        birthdate.setText(returnVal);
    }

    @Override
    public void onClick(View v) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        dialog = new DatePickerDialog(this, this, year, month, day);
        dialog.show();
    }

    /**
     * Hides the form and both buttons behind the loading view before billing starts, so the fields
     * cannot be edited while a purchase is in progress; the form is never shown again in this
     * activity.
     */
    private void coachPaymentProcess(){
        form.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
        registerButton.setVisibility(View.GONE);
        explanationButton.setVisibility(View.GONE);

        // Registering this activity as listener routes every purchase result to
        // onPurchasesUpdated; enablePendingPurchases lets the library accept purchases that
        // complete later.
        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK){
                    // The BillingClient is ready. You can query purchases here.
                    billingClientConnected = true;
                    // Consumes every in-app purchase the account still holds, which makes the
                    // coach product purchasable again. Consumption is asynchronous and only
                    // logged, and the product lookup below starts without waiting for it.
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    for(Purchase p : result.getPurchasesList()){
                        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build();
                        billingClient.consumeAsync(params, new ConsumeResponseListener() {
                            @Override
                            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                Log.v("billing_debug", "Consumed 1");
                            }
                        });
                    }
                    getCoachSkuDetails(billingClient);
                }
                else{
                    Log.v("billing_debug", "here");
                    Toast.makeText(getApplicationContext(), R.string.something_went_wrong_paying, Toast.LENGTH_LONG).show();
                    // If billing setup fails, the activity closes, because the form is already
                    // hidden and cannot be used again.
                    goBack();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // After a disconnect, any billing step that runs later shows an error toast
                // instead of calling the client.
                billingClientConnected = false;
            }
        });
    }

    private void goBack(){
        finish();
    }

    /**
     * Asks Play for the details of the single "coach_account" in-app product and starts the
     * purchase flow for the matching entry. The response code is not checked. If the product is
     * missing, the result is only logged and the loading view stays on screen.
     */
    private void getCoachSkuDetails(final BillingClient billingClient){
        Log.v("billing_debug", "test 1");
        if(billingClientConnected == true){
            List<String> skuList = new ArrayList<> ();
            skuList.add("coach_account");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            Log.v("billing_debug", "test 2");
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            Log.v("billing_debug", "hello? - " + billingResult.getResponseCode());
                            boolean found = false;
                            for(SkuDetails details : skuDetailsList){
                                Log.v("billing_debug", "skudetails " + details.getDescription());
                                if(details.getSku().equals("coach_account") == true){
                                    found = true;
                                    // Uses the activity's field rather than the parameter; both
                                    // refer to the client built in coachPaymentProcess.
                                    getCoachBillingFlow(BecomeCoachActivity.this.billingClient, details);
                                }
                            }
                            if(found == false){
                                Log.v("billing_debug", "not found!");
                            }
                        }
                    });
        }
        else{
            Log.v("billing_debug", "there");
            Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * launchBillingFlow opens the Play purchase screen; the outcome is not returned here but
     * delivered later to onPurchasesUpdated.
     */
    private void getCoachBillingFlow(final BillingClient billingClient, SkuDetails details){
        if(billingClientConnected == true){
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(details).build();
            billingClient.launchBillingFlow(this, flowParams);
        }
        else{
            Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null){
            for(Purchase purchase : purchases){
                handlePurchase(purchase);
            }
        }
        else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            Toast.makeText(getApplicationContext(), R.string.something_went_wrong_paying, Toast.LENGTH_LONG).show();
            goBack();
        }
        else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
            // this is fine
        }
        else{
            Toast.makeText(getApplicationContext(), R.string.something_went_wrong_paying, Toast.LENGTH_LONG).show();
            goBack();
        }
    }

    /**
     * Acts only on purchases in the purchased state that are not yet acknowledged; pending or
     * already acknowledged purchases are skipped silently. The order is: create the coach,
     * register the payment with the returned id, acknowledge, consume, then open the main screen.
     */
    private void handlePurchase(final Purchase purchase) {
        if(billingClientConnected == true){
            Log.v("billing_debug", "handle purchase - " + purchase.getPurchaseState());
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                // Gender and child status are sent as 1 or 0; birthdate uses the year-month-day
                // form set in onDateSet.
                UserController.createCoach(email.getText().toString(), password.getText().toString(), birthdateNormalized, firstname.getText().toString(), lastname.getText().toString(), isMale.isChecked() ? 1 : 0, isKid.isChecked() ? 1 : 0, -1, new JSONObjectResponse() {
                    @Override
                    public void onResult(JSONObject json) {
                        try {
                            // The payment-registration response is ignored. If the create response
                            // has no "id", the exception is only printed, and the purchase is
                            // still acknowledged below.
                            PurchasecodeController.registerPayment(purchase.getPurchaseToken(), json.getInt("id"), new JSONObjectResponse() {
                                @Override
                                public void onResult(JSONObject json) {
                                    // dont care
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                // This runs whatever the acknowledgement result code is, so the
                                // success toast and the move to the main screen do not depend on
                                // it.
                                Toast.makeText(getApplicationContext(), R.string.coach_payment_successfull, Toast.LENGTH_LONG).show();

                                // Consumed only after acknowledgement, so the same product can be
                                // bought again for another coach account; the result is only
                                // logged.
                                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                                billingClient.consumeAsync(params, new ConsumeResponseListener() {
                                    @Override
                                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                                        Log.v("billing_debug", "Consumed 2");
                                    }
                                });

                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                // If MainActivity is already on the back stack, this clears the
                                // activities above it, including this one.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        };
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener );
                    }
                });

            }
        }
        else{
            // Reached after a billing disconnect; the purchase is then neither used to create an
            // account nor acknowledged.
            Toast.makeText(getApplicationContext(), R.string.something_went_wrong, Toast.LENGTH_LONG).show();
        }
    }
}
