package com.lordevo.huawei.btmusic.alarm;

import android.content.Context;

import androidx.preference.PreferenceManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AlarmScheduler {

    Context context;
    public static UUID pendingWorkId;

    public AlarmScheduler(Context context) {
        this.context = context;
    }

    /**
     * Cancels only the most recently stored request. A null ID or an error is ignored.
     */
    public static void cancelPending(Context context){
        try {
            WorkManager.getInstance(context).cancelWorkById(pendingWorkId);
        } catch (Exception ex) {

        }
    }

    // The first run always starts after 10 seconds; TimerWorker reschedules itself with the period.
    private void scheduleWork(Context context, int period) {
        try {
            WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> timerWorkRequestBuilder =
                    new OneTimeWorkRequest.Builder(TimerWorker.class);
            OneTimeWorkRequest myWorkRequest = timerWorkRequestBuilder.setInitialDelay(10, TimeUnit.SECONDS).build();
            pendingWorkId = myWorkRequest.getId();
            WorkManager.getInstance(context).enqueue(myWorkRequest);
        } catch (Exception ex) {

        }
    }

    private int getTimeUpSetting(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("batt_time_up", 0);
    }

    /**
     * Option 0 cancels the pending job and schedules nothing. Options 1 to 5 cancel it and start
     * the chain anew. The period computed here is not used by scheduleWork; TimerWorker reads the
     * setting again itself.
     */
    public void reschedule() {
        int timeUpOption = getTimeUpSetting(context);
        boolean skipWork = false;
        int period = 65000;
        switch (timeUpOption) {
            case 0: period = 65000; skipWork = true; cancelPending(context);  break;
            case 1: period = 180; break;
            case 2: period = 300; break;
            case 3: period = 600; break;
            case 4: period = 1200; break;
            case 5: period = 1800; break;
        }
        if (!skipWork){
            cancelPending(context);
            scheduleWork(context,period);
        }
    }
}
