/*
 * Asks for a five-character reset code and sends it, together with the "email" intent extra, to
 * UserController.confirmChangePassword. The JSON reply decides what happens next: a missing
 * "success" key shows the generic error toast, true shows the success toast and restarts
 * MainActivity on a fresh task, and false shows the wrong-code toast. The confirm and cancel
 * methods take a View, the signature used for click handlers.
 */
package galritor.zeno.vfe_stem_app.activities.shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import galritor.zeno.vfe_stem_app.MainActivity;
import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmPasswordForgotActivity extends AppCompatActivity {

    EditText code;
    TextView errorCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_password_forgot);

        // Set field elements
        this.code = findViewById(R.id.passwordforgot_confirm_edittext_code);
        this.errorCode = findViewById(R.id.passwordforgot_confirm_textview_error_code);
        // The error text starts hidden and only appears after a failed length check in confirm.
        this.errorCode.setVisibility(View.GONE);
    }

    public void confirm(View v) {
        // Validations
        if (this.code.getText().toString().length() != 5) {
            this.errorCode.setVisibility(View.VISIBLE);
            return;
        } else {
            // INVISIBLE rather than GONE keeps the error's space in the layout once it has been
            // shown, so the screen does not jump.
            this.errorCode.setVisibility(View.INVISIBLE);
        }

        // The code is sent as an int, so leading zeros are dropped: "01234" is sent as 1234.
        UserController.confirmChangePassword(getIntent().getStringExtra("email"), Integer.parseInt(this.code.getText().toString()), new JSONObjectResponse() {
            @Override
            public void onResult(JSONObject result) {
                // Reset screen
                code.setText("");

                try {
                    // Check if response is received
                    if (!result.has("success")) {
                        // A reply without a "success" key is treated as a failure, though it gets
                        // a different message from a rejected code.
                        Toast.makeText(getApplicationContext(), R.string.error_code, Toast.LENGTH_LONG).show();
                    } else if (result.getBoolean("success")) {
                        // Show message
                        Toast.makeText(getApplicationContext(), R.string.password_changed, Toast.LENGTH_LONG).show();

                        // Back to the main screen
                        Intent i = new Intent(getApplicationContext(), MainActivity.class);
                        // Clearing the task means Back from MainActivity cannot return to this
                        // screen or to the screens before it.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.code_error, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged, and the user stays on this screen with the
                    // field already emptied.
                    e.printStackTrace();
                }
            }
        });
    }

    public void cancel(View v) {
        // Closes the screen without sending anything.
        finish();
    }
}
