/*
 * Tests logging in by QR code. The scanner activity gets a decoded Result directly, without a
 * camera image. A valid code fetched from the server logs the patient in, stores the email and id,
 * and opens patient home. The scanner opens only once camera permission is granted. Malformed
 * codes, a token the server rejects, and checks made when no server answers or no network is
 * active each show their own titled dialog and store no email. The scan helper drives one scanner
 * per code and returns the title of its dialog.
 */
package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import galritor.zeno.vfe_stem_app.activities.patient.PatientMainActivity;
import galritor.zeno.vfe_stem_app.activities.shared.QRCodeScanActivity;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class QRLoginTest extends AppTest {

    @Test
    public void patientScansTheirCodeAndReachesPatientHome() throws Exception {
        String email = uniqueEmail("patient");
        int id = createUser(email, "geheim1", 1, 0, -1);
        // The permission is granted up front, so the scan button opens the scanner without asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.login_button_scanqr);
        QRCodeScanActivity scanner = next(main, QRCodeScanActivity.class);
        // The Result carries only the text and the QR format. handleResult takes it as it would a
        // camera scan.
        scanner.handleResult(new Result(qrCodeOf(id), null, null, BarcodeFormat.QR_CODE));
        idle();

        PatientMainActivity home = next(scanner, PatientMainActivity.class);
        assertTrue(scanner.isFinishing());
        assertEquals(email, LocalData.loadLocalEmail(app));
        assertEquals(id, LocalData.getInt("user_id", app));
        // The welcome view shows the stored first name followed by an exclamation mark.
        assertEquals("Jan!", ((TextView) home.findViewById(R.id.patient_main_textview_welcome_name)).getText().toString());
    }

    @Test
    public void scannerOpensOnlyWithCameraPermission() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.login_button_scanqr);
        // Without the permission, the click asks for the camera. Robolectric records this request
        // as an activity started with the request-permissions action.
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());

        // A denied result shows the denial toast and starts no activity.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The permission is granted in the shadow before the granted result is delivered, and the
        // scanner opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        next(main, QRCodeScanActivity.class);
    }

    @Test
    public void malformedCodesShowTheInvalidDialog() throws Exception {
        String email = uniqueEmail("patient");
        String code = qrCodeOf(createUser(email, "geheim1", 1, 0, -1));
        // A valid code reads "email=...&token=...", so the token is the text after "&token=". Each
        // malformed text changes that shape once: the token is missing, there is an extra
        // parameter, the token is empty, there is a stray "=", the order is swapped, or the key is
        // capitalised.
        String token = code.substring(code.indexOf("&token=") + "&token=".length());
        String[] malformed = {
            "email=" + email,
            code + "&run=1",
            "email=" + email + "&token=",
            code + "=1",
            "token=" + token + "&email=" + email,
            "Email=" + email + "&token=" + token,
        };
        for (String text : malformed) {
            assertEquals(text, app.getString(R.string.qrcode_invalid_title), scan(text));
        }
        // None of the malformed codes leads to a login, so no email is stored.
        assertNull(LocalData.loadLocalEmail(app));
    }

    @Test
    public void codesTheServerRejectsOrCannotCheckShowTheirDialogs() throws Exception {
        String email = uniqueEmail("patient");
        String code = qrCodeOf(createUser(email, "geheim1", 1, 0, -1));

        // The token here is the hash of a different password, so the server rejects it and the
        // credentials dialog is expected.
        String stale = "email=" + email + "&token=" + LocalData.hashPassword("oud-wachtwoord");
        assertEquals(app.getString(R.string.qrcode_credentials_title), scan(stale));

        serverAt("http://127.0.0.1:1");
        // With no server answering, the same valid code gets the request dialog instead.
        assertEquals(app.getString(R.string.qrcode_request_title), scan(code));

        // Without an active network the request dialog is expected too, and after all three cases
        // no email has been stored.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.qrcode_request_title), scan(code));
        assertNull(LocalData.loadLocalEmail(app));
    }

    /** Hands the text to a new scanner as the camera would; returns the dialog's title after dismissing it. */
    private String scan(String text) {
        // Each scan uses a fresh scanner, because every scan ends by finishing the scanner.
        QRCodeScanActivity scanner = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog returns the newest dialog of any activity. The isShowing check
        // makes sure this scan put it up.
        assertTrue(text, dialog.isShowing());
        String title = shadowOf(dialog).getTitle().toString();
        // After the dialog is dismissed, the scanner is expected to finish without starting any
        // other activity.
        dialog.dismiss();
        idle();
        assertTrue(scanner.isFinishing());
        assertNull(shadowOf(scanner).getNextStartedActivity());
        return title;
    }

    private static String qrCodeOf(int id) throws Exception {
        // The server returns the code text under the key "qrcode".
        return ask(answer -> UserController.getQRCodeForUser(id, answer)).getString("qrcode");
    }
}
