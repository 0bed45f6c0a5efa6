package galritor.zeno.vfe_stem_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import galritor.zeno.vfe_stem_app.activities.logopedist.LogopedistMainActivity;
import galritor.zeno.vfe_stem_app.activities.patient.PatientMainActivity;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import org.junit.Test;

public class LoginTest extends AppTest {

    @Test
    public void patientLogsInAndReachesPatientHome() throws Exception {
        String email = uniqueEmail("patient");
        int id = createUser(email, "geheim1", 1, 0, -1);

        Activity main = logIn(email, "geheim1");

        PatientMainActivity home = next(main, PatientMainActivity.class);
        assertEquals(id, LocalData.getInt("user_id", app));
        assertEquals("Jan!", ((TextView) home.findViewById(R.id.patient_main_textview_welcome_name)).getText().toString());
        assertTrue(main.isFinishing());
    }
}
