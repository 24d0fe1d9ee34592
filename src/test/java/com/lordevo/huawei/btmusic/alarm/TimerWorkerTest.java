/*
 * Tests how AlarmScheduler chains battery checks through WorkManager. reschedule enqueues a
 * delayed piece of work and stores its id in the static pendingWorkId. runCheck moves
 * Robolectric's clock past the delay and polls until that work has succeeded. scheduledDelayMillis
 * finds the JobScheduler job made for a work id and reads its minimum latency. The tests establish
 * these rules: the first check waits 10 s; each later delay follows batt_time_up at the time of
 * the run (1 gives 180 s, 3 gives 600 s, 5 gives 1800 s); a new check is queued only while a
 * headset is connected; a new reschedule cancels the pending check; option 0 cancels it and queues
 * nothing.
 */
package com.lordevo.huawei.btmusic.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.lordevo.huawei.btmusic.TestWorkManager;
import com.lordevo.huawei.btmusic.batt.service.BatteryBTService;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** WorkManager is instrumented, so it reads Robolectric's clock and the scheduled delays can pass. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.work")
public class TimerWorkerTest {
    private Application app;
    private SharedPreferences prefs;
    private WorkManager workManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The address that the started service's device extra must carry.
        prefs.edit().putString("btHeadAddress", "00:11:67:12:08:3B").commit();
        // Must come before getInstance, so that getInstance returns this test's instance and not
        // one made by an earlier test.
        TestWorkManager.install(app);
        workManager = WorkManager.getInstance(app);
    }

    private WorkInfo.State stateOf(UUID id) throws Exception {
        // get() blocks until the stored WorkInfo for the id is read.
        return workManager.getWorkInfoById(id).get().getState();
    }

    /** Lets the scheduled delay pass and waits until the check has run. */
    private void runCheck(UUID id, long delaySeconds) throws Exception {
        // The work must still be waiting when the test lets its delay pass.
        assertEquals(WorkInfo.State.ENQUEUED, stateOf(id));
        // Moves the clock by the whole delay; WorkManager is instrumented, so it sees this time
        // pass.
        ShadowLooper.idleMainLooper(delaySeconds, TimeUnit.SECONDS);
        // Polls up to 250 × 20 ms = 5 s, idling the looper each time so that posted completion
        // steps can run.
        for (int i = 0; i < 250 && !stateOf(id).isFinished(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertEquals(WorkInfo.State.SUCCEEDED, stateOf(id));
    }

    /** The delay of the job WorkManager handed to the system's JobScheduler for this work. */
    private long scheduledDelayMillis(UUID id) throws InterruptedException {
        // Scheduling reaches JobScheduler asynchronously, so the lookup below is retried for up to
        // 5 s.
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (int i = 0; i < 250; i++) {
            for (JobInfo job : jobs.getAllPendingJobs()) {
                // The job's extras carry the work id under this key, which ties the job to the
                // work.
                if (id.toString().equals(job.getExtras().getString("EXTRA_WORK_SPEC_ID"))) return job.getMinLatencyMillis();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no job for " + id);
    }

    /** The headset is connected, as BluetoothReceiver records it. */
    private void connectHeadset() {
        // Sets both the stored connection flag and the adapter's HEADSET profile state to
        // connected.
        prefs.edit().putBoolean("connectHeadset", true).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
    }

    @Test
    public void checkRunsAndRepeatsWhileTheHeadsetIsConnected() throws Exception {
        prefs.edit().putInt("batt_time_up", 3).commit();
        connectHeadset();

        // With option 3 the first check is still due after only 10 s.
        new AlarmScheduler(app).reschedule();
        UUID first = AlarmScheduler.pendingWorkId;
        assertEquals(10_000, scheduledDelayMillis(first));
        runCheck(first, 10);

        // The check started the battery service for the stored headset.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BatteryBTService.class.getName(), started.getComponent().getClassName());
        assertEquals("00:11:67:12:08:3B", started.<BluetoothDevice>getParcelableExtra("device.extra").getAddress());
        UUID next = AlarmScheduler.pendingWorkId;
        // The successful run queued a new piece of work and replaced the stored id with it.
        assertNotEquals(first, next);
        assertEquals(WorkInfo.State.ENQUEUED, stateOf(next));
        assertEquals(600_000, scheduledDelayMillis(next));   // option 3: ten minutes
    }

    @Test
    public void periodFollowsTheTimeUpOption() throws Exception {
        // Option 1 is set before the chain starts; the next delay must then be 180,000 ms, three
        // minutes.
        prefs.edit().putInt("batt_time_up", 1).commit();
        connectHeadset();
        // The first run again comes after the fixed 10 s, whatever the option.
        new AlarmScheduler(app).reschedule();
        runCheck(AlarmScheduler.pendingWorkId, 10);
        assertEquals(180_000, scheduledDelayMillis(AlarmScheduler.pendingWorkId));

        // The option is changed while a check is pending. The next run waits its 180 s, then reads
        // option 5 and queues a delay of 1,800,000 ms, thirty minutes.
        prefs.edit().putInt("batt_time_up", 5).commit();
        runCheck(AlarmScheduler.pendingWorkId, 180);
        assertEquals(1_800_000, scheduledDelayMillis(AlarmScheduler.pendingWorkId));
    }

    @Test
    public void chainEndsWhenNothingIsConnected() throws Exception {
        // No headset is connected in this test, so the check must neither start the service nor
        // queue another check.
        prefs.edit().putInt("batt_time_up", 3).commit();
        new AlarmScheduler(app).reschedule();
        UUID first = AlarmScheduler.pendingWorkId;
        runCheck(first, 10);

        assertNull(shadowOf(app).getNextStartedService());
        // The id of the finished check stays stored, since no successor replaced it.
        assertEquals(first, AlarmScheduler.pendingWorkId);
    }

    @Test
    public void optionOffCancelsThePendingCheck() throws Exception {
        prefs.edit().putInt("batt_time_up", 2).commit();
        // Only scheduled here, never run, so the cancellation below hits work that is still
        // waiting.
        new AlarmScheduler(app).reschedule();
        UUID pending = AlarmScheduler.pendingWorkId;

        // another period replaces the pending check instead of starting a second chain
        prefs.edit().putInt("batt_time_up", 4).commit();
        new AlarmScheduler(app).reschedule();
        // Rescheduling with option 4 cancelled the check queued for option 2.
        assertEquals(WorkInfo.State.CANCELLED, stateOf(pending));
        pending = AlarmScheduler.pendingWorkId;

        prefs.edit().putInt("batt_time_up", 0).commit();
        // Option 0 cancels the pending check and queues nothing in its place.
        new AlarmScheduler(app).reschedule();
        assertEquals(WorkInfo.State.CANCELLED, stateOf(pending));
        // pendingWorkId is left holding the id of the cancelled work.
        assertEquals(pending, AlarmScheduler.pendingWorkId);
    }
}
