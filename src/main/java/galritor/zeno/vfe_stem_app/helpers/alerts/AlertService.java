/*
 * Runs as a periodic background job that reminds the user to practise when their last session is
 * old or the day's recordings are incomplete. onStartJob checks the network and stored user info,
 * asks the server for the last session date and time, and for a same-day session fetches that
 * day's audio files. sendNotification then avoids repeat reminders for the same session by
 * comparing against the stored "dateLast"/"timeLast" keys and a daily "lastNotificationDate"
 * marker. showNotification applies the allowed hours and posts the reminder. The messages array,
 * filled at the start of every job run, is shared with showNotification, so notifications can only
 * be shown after onStartJob has run.
 */
package galritor.zeno.vfe_stem_app.helpers.alerts;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import galritor.zeno.vfe_stem_app.MainActivity;
import galritor.zeno.vfe_stem_app.R;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONArrayResponse;
import galritor.zeno.vfe_stem_app.api.callbacks.JSONObjectResponse;
import galritor.zeno.vfe_stem_app.api.controllers.AudiofileController;
import galritor.zeno.vfe_stem_app.api.controllers.UserController;
import galritor.zeno.vfe_stem_app.helpers.Constants;
import galritor.zeno.vfe_stem_app.helpers.LocalData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertService extends JobService {
    /**
     * The same id is used both to create the channel and to build the notification, so the two
     * must stay equal.
     */
    public final String NOTIFICATIONS_ALERTS_CHANNEL_ID_LOW = "com.logopediekaren.vfeapp.CHANNEL_LOW";
    public String[] messages;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.v("zeno_karen", "job started!");
        // Rebuilt on every run from string resources; showNotification picks one entry at random
        // for the notification text.
        messages = new String[]{
                getApplicationContext().getString(R.string.alert_1),
                getApplicationContext().getString(R.string.alert_2),
                getApplicationContext().getString(R.string.alert_3),
                getApplicationContext().getString(R.string.alert_4),
                getApplicationContext().getString(R.string.alert_5),
                getApplicationContext().getString(R.string.alert_6),
                getApplicationContext().getString(R.string.alert_7),
                getApplicationContext().getString(R.string.alert_8),
                getApplicationContext().getString(R.string.alert_9),
                getApplicationContext().getString(R.string.alert_10),
        };
        // Both a connection and stored user info are required; otherwise the code skips to the
        // jobFinished call at the end.
        if (Constants.isNetwerkConnected(getApplicationContext()) && LocalData.loadUserInfo(getApplicationContext()) != null) {
            // A parse failure leaves this null, so the id check below fails and the job finishes
            // without a request.
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(LocalData.loadUserInfo(getApplicationContext()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonObject != null && jsonObject.has("id")) {
                try {
                    // Every path through this callback ends in exactly one jobFinished call,
                    // either here or inside the nested audio-file callback.
                    UserController.getLastSessionDateTime(jsonObject.getInt("id"), new JSONObjectResponse() {
                        @Override
                        public void onResult(final JSONObject session) {
                            Log.v("zeno_karen", (session == null) + "");
                            // A null session means no data arrived; it falls through to the
                            // jobFinished call after the try block.
                            if (session != null) {
                                final Calendar current = Calendar.getInstance();
                                try {
                                    // A missing "date" or "time" key throws JSONException, which
                                    // is caught below and also ends in jobFinished.
                                    final String dateLast = session.getString("date");
                                    final String timeLast = session.getString("time");
                                    // An empty date means there is no previous session, so no
                                    // reminder is sent.
                                    if (dateLast.length() != 0) {
                                        // The date is split on "-" into year, month and day, and
                                        // the time on ":" into hour, minute and second. The month
                                        // is reduced by one because Calendar months start at 0.
                                        String[] dateLastSplit = dateLast.split("-");
                                        String[] timeLastSplit = timeLast.split(":");
                                        Calendar last = Calendar.getInstance();
                                        last.set(
                                                Integer.parseInt(dateLastSplit[0]),
                                                Integer.parseInt(dateLastSplit[1]) - 1,
                                                Integer.parseInt(dateLastSplit[2]),
                                                Integer.parseInt(timeLastSplit[0]),
                                                Integer.parseInt(timeLastSplit[1]),
                                                Integer.parseInt(timeLastSplit[2])
                                        );
                                        // Both day of year and year are compared, so the same day
                                        // number in different years still counts as another day.
                                        // In that case a reminder is sent with progress 0.
                                        if (last.get(Calendar.DAY_OF_YEAR) != current.get(Calendar.DAY_OF_YEAR)
                                                || last.get(Calendar.YEAR) != current.get(Calendar.YEAR)) {
                                            /* Last active session was on another day
                                                Send notification and return
                                             */
                                            sendNotification(dateLast, timeLast, 0);
                                            jobFinished(jobParameters, false);
                                            return;
                                        }
                                        // Integer division truncates to whole hours. For example,
                                        // last at 09:30 and now 13:45 is 255 minutes, giving 4 and
                                        // passing the check, while 3 hours 59 minutes gives 3.
                                        int hours = (int) ((current.getTimeInMillis() - last.getTimeInMillis()) / 1000 / 3600);
                                        Log.v("zeno_karen", "" + (hours));
                                        // Sessions less than 4 hours old fall through to the
                                        // jobFinished call after the try block without any
                                        // reminder.
                                        if (hours >= 4) {
                                            /* We are 4 hours from the last session */
                                            AudiofileController.getAllAudiofilesForDate(session.getString("date"), LocalData.getInt("user_id", getApplicationContext()), 1, new JSONArrayResponse() {
                                                @Override
                                                public void onResult(JSONArray result) {
                                                    Log.v("zeno_karen", "" + result.length());
                                                    // A count of 0, 1 or 2 becomes the progress passed
                                                    // on, which decides the allowed hours in
                                                    // showNotification.
                                                    if (result.length() < 3) {
                                                        /* User has not completed 3 recordings that day
                                                            Let's send a notification
                                                         */
                                                        sendNotification(dateLast, timeLast, result.length());
                                                    }
                                                    // This finishes the job only after the second
                                                    // request has answered.
                                                    jobFinished(jobParameters, false);
                                                }
                                            });
                                            // Returning here stops the outer callback from calling
                                            // jobFinished a second time while the audio-file
                                            // request is still pending.
                                            return;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            jobFinished(jobParameters, false);
                        }
                    });
                    // The job is finished by the answers above, once they have arrived.
                    return true;
                } catch (Exception e) {
                    // If the request cannot be started, for example when getInt fails on a
                    // non-numeric id, control reaches the final jobFinished.
                    e.printStackTrace();
                }
            }
        }
        // Without a request the job finishes at once, without a retry; the periodic schedule
        // starts the next run.
        jobFinished(jobParameters, false);
        // Returning true is consistent with the asynchronous paths; jobFinished has already been
        // called on this path.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false tells the scheduler not to retry a run that was interrupted; the
        // periodic schedule still triggers the next run.
        return false;
    }

    /**
     * Decides whether a reminder for the given session should be posted, so that the same session
     * reminds at most once per calendar day.
     */
    private void sendNotification(String date, String time, int progress) {
        Log.v("zeno_karen", "sendNotification");
        //Send only one notification for the last user activity (date + time)
        String[] dateSplit = date.split("-");
        String[] timeSplit = time.split(":");
        // The 14 digits of year, month, day, hour, minute and second are joined into one number.
        // Reduced modulo 35565, it gives an id that is the same for the same session, so a repeat
        // notify replaces the earlier notification.
        long timestamp = Long.parseLong(dateSplit[0] + dateSplit[1] + dateSplit[2] + timeSplit[0] + timeSplit[1] + timeSplit[2]);
        int id = (int) (timestamp % 35565);
        // No session has been posted yet, so the reminder goes out with its real progress.
        if (LocalData.hasKey("dateLast", getApplicationContext()) && LocalData.hasKey("timeLast", getApplicationContext())) {
            Log.v("zeno_karen", date);
            Log.v("zeno_karen", LocalData.getString("dateLast", getApplicationContext()));
            Log.v("zeno_karen", time);
            Log.v("zeno_karen", LocalData.getString("timeLast", getApplicationContext()));
            // This is the same session as the last posted reminder. From now on it is only re-sent
            // once per day, always with progress 0, so only the 8:00 window applies.
            if (date.equals(LocalData.getString("dateLast", getApplicationContext()))
                    && time.equals(LocalData.getString("timeLast", getApplicationContext()))) {
                if (LocalData.hasKey("lastNotificationDate", getApplicationContext())) {
                    String lastNotificationDate = LocalData.getString("lastNotificationDate", getApplicationContext());
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                    String formattedDate = df.format(c.getTime());
                    // The daily marker is updated only when the notification was actually posted,
                    // so an attempt outside the allowed hours is retried on a later run the same
                    // day.
                    if (!formattedDate.equals(lastNotificationDate) && showNotification(id, date, time, 0)) {
                        LocalData.storeString("lastNotificationDate", df.format(c.getTime()), getApplicationContext());
                    }
                } else {
                    Calendar c = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                    // When the daily marker is missing, the first repeat only stores today's date
                    // in dd-MM-yyyy form and posts nothing.
                    LocalData.storeString("lastNotificationDate", df.format(c.getTime()), getApplicationContext());
                }

            } else {
                Log.v("zeno_karen", "showing");
                // This is a different session from the last posted one, so it is announced with
                // its real recording count.
                showNotification(id, date, time, progress);
            }
        } else {
            showNotification(id, date, time, progress);
        }
    }

    /**
     * Posts the reminder only inside the allowed hours, and records the session only when it is
     * actually posted. Tells whether it was posted.
     */
    private boolean showNotification(int id, String date, String time, int progress) {
        Log.v("zeno_karen", "showNotification");
        //Only show notifications between 8:00 and 22:00
        Calendar c = Calendar.getInstance();
        // The hour check is inclusive of 22, so the window runs up to 22:59. With progress 0 the
        // window starts at 8:00; with 1 or 2 recordings it starts at 14:00. For example, progress
        // 2 at 10:15 is refused and at 15:00 is allowed.
        boolean show = (progress == 0 && c.get(Calendar.HOUR_OF_DAY) >= 8 && c.get(Calendar.HOUR_OF_DAY) <= 22)  //If nothing has been recorded, alert after 8 is allowed
                // With fewer than 3 recordings, remind from 14:00 on
                || (progress < 3 && c.get(Calendar.HOUR_OF_DAY) >= 14 && c.get(Calendar.HOUR_OF_DAY) <= 22);
        if (show) {
            Log.v("zeno_karen", "really showing notification");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Create notification channel if not exists
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String description = getString(R.string.alert_channeldescription);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(NOTIFICATIONS_ALERTS_CHANNEL_ID_LOW, "Low priority notifications", importance);
                channel.setDescription(description);
                channel.enableLights(true); // Enable the notification LED
                channel.setLightColor(Color.WHITE);
                channel.setVibrationPattern(new long[]{500, 500, 500}); // Wait 500 ms, vibrate for 500 ms, pause for 500 ms
                channel.enableVibration(true);
                // Register the channel with the system.
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);

            // Tapping the notification opens MainActivity on top of its declared parent stack.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addNextIntentWithParentStack(resultIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras on each post.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            Random rand = new Random();
            // messages must already hold the strings loaded in onStartJob, or this access fails.
            String msg = messages[rand.nextInt(messages.length)];

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATIONS_ALERTS_CHANNEL_ID_LOW);
            // Default sound, vibration and lights.
            notificationBuilder.setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.logo)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.alert_general_1)))
                    .setTicker(getString(R.string.alert_general_2))
                    .setContentTitle(getString(R.string.alert_general_3))
                    .setContentIntent(resultPendingIntent)
                    .setContentText(msg);

            notificationManager.notify(id, notificationBuilder.build());

            // Only a posted reminder is recorded as the last session, and sendNotification
            // compares future sessions against it.
            LocalData.storeString("dateLast", date, getApplicationContext());
            LocalData.storeString("timeLast", time, getApplicationContext());
        }
        return show;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
