/*
 * Receives the alarm broadcast and registers a periodic JobScheduler job with id ALERT_JOB that
 * runs AlertService every 15 minutes while any network is available; a missing scheduler or a
 * rejected schedule call raises an Error.
 */
package galritor.zeno.vfe_stem_app.helpers.alerts;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlertAlarm extends BroadcastReceiver {

    /**
     * Scheduling again with this same job id replaces the job already registered under it rather
     * than adding a second one.
     */
    public static final int ALERT_JOB = 3297;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("zeno_karen", "AlertAlarm triggered - scheduling job");

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder b = new JobInfo.Builder(ALERT_JOB,
                new ComponentName(context, AlertService.class));

        // 15 minutes
        b.setPeriodic(900000L);
        b.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);

        if (jobScheduler == null || jobScheduler.schedule(b.build()) <= 0) {
            //If something goes wrong
            throw new Error("Error when scheduling alert");
        }
    }
}
