/*
 * Shows one patient, identified by the intent extras id, firstname, lastname and isLogopedist,
 * together with the days on which the patient exercised. It fetches those days through
 * UserController.getExercisedDays, parses each "yyyy-MM-dd" date into a Calendar, and bounds a
 * CalendarView with them; picking an exercised day opens DayDetailActivity. When isLogopedist is
 * true, a toggle button can switch the screen to a QR code that is fetched from the server and
 * drawn with ZXing. The text of that button is the only record of which mode the screen is in. The
 * other buttons forward the extras to ChangeUserActivity and ProgressMenuActivity.
 */
package galritor.zeno.vfe_stem_app.activities.shared;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONArrayResponse;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientDetailActivity extends AppCompatActivity {

    /**
     * Bound in init and used by the asynchronous callbacks and by the click handlers.
     */
    CalendarView calendar;
    TextView nameTV;
    Button changeUserButton;
    Button toggleQrButton;
    Button progressButton;
    ProgressBar loading;
    TextView exercicesEmptyTV;
    ImageView qrcodeImageview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().hide();
        setContentView(R.layout.activity_patient_detail);

        init();
    }

    private void init() {
        this.calendar = (CalendarView) findViewById(R.id.patient_details_calendarview);
        this.nameTV = (TextView) findViewById(R.id.patient_details_textview_name);
        this.changeUserButton = (Button) findViewById(R.id.patient_details_button_changeuser);
        this.toggleQrButton = (Button) findViewById(R.id.patient_details_button_toggleqr);
        this.progressButton = (Button) findViewById(R.id.patient_details_button_progress);
        this.loading = (ProgressBar) findViewById(R.id.patient_details_progressbar);
        this.exercicesEmptyTV = (TextView) findViewById(R.id.patient_details_textview_exercices_empty);
        this.qrcodeImageview = (ImageView) findViewById(R.id.patient_details_imageview_qrcode);

        // The calendar stays hidden until the exercised days have arrived and been parsed.
        this.calendar.setVisibility(View.GONE);
        String patientName = getIntent().getStringExtra("firstname") + " " + getIntent().getStringExtra("lastname");
        this.nameTV.setText(patientName);

        // The QR toggle exists only for logopedists; a missing extra defaults to false and hides
        // it.
        if(!getIntent().getBooleanExtra("isLogopedist", false)) {
            this.toggleQrButton.setVisibility(View.GONE);
        }

        // An id of -1 is sent when the intent carries no id extra; the same default is used in
        // every later lookup.
        UserController.getExercisedDays(getIntent().getIntExtra("id", -1), new JSONArrayResponse() {
            @Override
            public void onResult(JSONArray result) {
                loading.setVisibility(View.GONE);

                // A null result counts as "no data": the progress button is disabled and the
                // calendar stays hidden.
                if((result != null)) {

                    calendar.setVisibility(View.VISIBLE);

                    // Entries keep the server's order, and showCalendar takes index 0 as the
                    // minimum date and the last index as the maximum, so the list is expected to
                    // be in ascending order.
                    final Calendar[] days = new Calendar[result.length()];

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                    progressButton.setEnabled(true);

                    try {
                        for(int i = 0; i < result.length(); i++) {
                            Calendar calendar = Calendar.getInstance();
                            // Each "date" string is parsed as year-month-day; the time fields of
                            // the resulting Calendar come from that parse.
                            calendar.setTime(formatter.parse(result.getJSONObject(i).getString("date")));

                            days[i] = calendar;
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    showCalendar(days);
                } else {
                    progressButton.setEnabled(false);

                    String btnText = toggleQrButton.getText().toString();

                    // The empty message appears only while the button still offers the QR code,
                    // that is, while calendar mode is showing; if the user switched to the QR view
                    // before this reply came back, it stays hidden.
                    if(btnText.equals(getResources().getString(R.string.show_qr_code))) {
                        exercicesEmptyTV.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void showCalendar(final Calendar[] days) {

        // The selectable range runs from the first exercised day to the last, so dates outside it
        // cannot be picked.
        this.calendar.setMaxDate(days[days.length - 1].getTimeInMillis());
        this.calendar.setMinDate(days[0].getTimeInMillis());

        this.calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                boolean clicked = false;
                for(Calendar date: days) {
                    // CalendarView reports months zero-based, just like Calendar.MONTH, so the two
                    // values are compared without adjustment.
                    if (date.get(Calendar.YEAR) == year && date.get(Calendar.MONTH) == month && date.get(Calendar.DAY_OF_MONTH) == dayOfMonth) {
                        // This is a possible date, show details.
                        Intent intent = new Intent(getApplicationContext(), DayDetailActivity.class);
                        intent.putExtra("id", getIntent().getIntExtra("id", -1));
                        // The day and month are zero-padded, and month + 1 turns the zero-based
                        // month into the calendar month; for example, dayOfMonth 5 and month 2
                        // give "05/03/" plus the year here and the year plus "-03-05" for
                        // normalizedDate.
                        intent.putExtra("date", (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth + "") + "/" + ((month + 1) < 10 ? "0" + (month + 1) : (month + 1) + "") + "/" + year);
                        intent.putExtra("normalizedDate", year + "-" + ((month + 1) < 10 ? "0" + (month + 1) : (month + 1) + "") + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth + ""));
                        startActivity(intent);
                        clicked = true;
                    }
                }

                // A day inside the range with no exercise gives a toast instead of opening the
                // detail screen.
                if(!clicked) {
                    Toast.makeText(getApplicationContext(), R.string.no_exercises_made, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Forwards the role flag and the patient id, with the same defaults used in this screen.
     */
    public void changeUser(View v) {
        Intent intent = new Intent(this, ChangeUserActivity.class);

        intent.putExtra("isLogopedist", getIntent().getBooleanExtra("isLogopedist", false));
        intent.putExtra("id", getIntent().getIntExtra("id", -1));

        startActivity(intent);
    }

    public void progressPressed(View view) {
       Intent intent = new Intent(getApplicationContext(), ProgressMenuActivity.class);
        intent.putExtra("id", getIntent().getIntExtra("id", -1));
        intent.putExtra("firstname", getIntent().getStringExtra("firstname"));
        intent.putExtra("lastname", getIntent().getStringExtra("lastname"));

        startActivity(intent);
    }

    /**
     * Decides the mode from the button's current label: if it reads show_qr_code, the screen
     * switches to the QR view, and otherwise it goes back to the calendar. The label flips right
     * away, before any reply arrives, so repeated taps alternate between the two modes.
     */
    public void toggleQRCalendar(View view) {
        Button button = (Button) view;
        String buttonText = button.getText().toString();

        if(buttonText.equals(getResources().getString(R.string.show_qr_code))) {
            button.setText(R.string.show_calendar);
            this.calendar.setVisibility(View.GONE);
            this.loading.setVisibility(View.VISIBLE);
            // Hides the empty-days message so it does not sit on top of the QR view.
            this.exercicesEmptyTV.setVisibility(View.GONE);

            UserController.getQRCodeForUser(getIntent().getIntExtra("id", -1), new JSONObjectResponse() {
                @Override
                public void onResult(JSONObject result) {
                    loading.setVisibility(View.GONE);
                    if (result == null) {
                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_LONG).show();
                        return;
                    }
                    try {
                        // The server's "qrcode" string is encoded into a 512 by 512 QR matrix.
                        String qrCodeString = result.getString("qrcode");
                        QRCodeWriter writer = new QRCodeWriter();

                        BitMatrix bitMatrix = writer.encode(qrCodeString, BarcodeFormat.QR_CODE, 512, 512);
                        int width = bitMatrix.getWidth();
                        int height = bitMatrix.getHeight();
                        // Each set matrix bit becomes a black pixel and each clear bit a white
                        // one, copied pixel by pixel into an RGB_565 bitmap.
                        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

                        for (int x = 0; x < width; x++) {
                            for (int y = 0; y < height; y++) {
                                bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                            }
                        }

                        qrcodeImageview.setImageBitmap(bmp);
                        qrcodeImageview.setVisibility(View.VISIBLE);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_LONG).show();
                    } catch (WriterException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), R.string.server_error, Toast.LENGTH_LONG).show();
                    }


                }
            });
        } else {
            // Returning to the calendar fetches the exercised days again rather than reusing the
            // earlier result, so the calendar reflects the server's current data.
            button.setText(R.string.show_qr_code);
            this.qrcodeImageview.setVisibility(View.GONE);
            this.loading.setVisibility(View.VISIBLE);

            UserController.getExercisedDays(getIntent().getIntExtra("id", -1), new JSONArrayResponse() {
                @Override
                public void onResult(JSONArray result) {
                    loading.setVisibility(View.GONE);

                    if((result != null)) {

                        calendar.setVisibility(View.VISIBLE);

                        final Calendar[] days = new Calendar[result.length()];

                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                        progressButton.setEnabled(true);

                        try {
                            for(int i = 0; i < result.length(); i++) {
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(formatter.parse(result.getJSONObject(i).getString("date")));

                                days[i] = calendar;
                            }

                        } catch (ParseException e) {
                            e.printStackTrace();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        showCalendar(days);
                    } else {
                        progressButton.setEnabled(false);
                        // Unlike the branch in init, this one shows the empty message without
                        // checking the button label.
                        exercicesEmptyTV.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
    
}
