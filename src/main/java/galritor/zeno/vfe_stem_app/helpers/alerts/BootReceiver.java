package galritor.zeno.vfe_stem_app.helpers.alerts;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import galritor.zeno.vfe_stem_app.MainActivity;

/**
 * This class will set the alarm receiver on system start
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intentAlarm = new Intent(context, AlertAlarm.class);
        // Request code 0 and flags 0 give the same PendingIntent on every boot.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);

        //Set the alarm here.
        Log.v("zeno_karen", "boot received - starting AlertAlarm");
        if (alarmManager != null) {
            // RTC_WAKEUP takes wall-clock time: the alarm fires one minute after boot.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + MainActivity.CHECKNOTIFICATIONS_INTERVAL, pendingIntent);
        }
    }
}
