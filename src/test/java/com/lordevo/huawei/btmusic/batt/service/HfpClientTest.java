/*
 * Exercises the hands-free client's line handling and its connect failure without a real link,
 * recording every listener callback in lists and a counter. handleCommand is fed AT lines
 * directly. The tests check the levels and progress values reported, the static flags
 * HfpClient.connectAllowed and MainActivity.hfpWatchdogArmed, and the idle callback that runs on
 * the main looper once the watchdog time has passed.
 */
package com.lordevo.huawei.btmusic.batt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.lordevo.huawei.btmusic.MainActivity;
import com.lordevo.huawei.btmusic.device.BluetoothDeviceState;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HfpClientTest {
    private final List<Integer> levels = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    /**
     * Synchronized because the connect test polls it with sleeps while the failure is reported
     * asynchronously.
     */
    private final List<Integer> failures = Collections.synchronizedList(new ArrayList<>());
    private int idles;
    private HfpClient client;

    @Before
    public void setUp() {
        // A new client for each test; the static flags it shares are set by each test that depends
        // on them.
        client = new HfpClient(RuntimeEnvironment.getApplication(), false, new LevelListener() {
            @Override
            public void onDeviceIdle(BluetoothDeviceState state) {
                idles++;
            }

            @Override
            public void onLevelChanged(BluetoothDeviceState state, int n) {
                levels.add(n);
            }

            @Override
            public void onProgress(BluetoothDeviceState state, int n) {
                progress.add(n);
            }

            @Override
            public void onFailed(BluetoothDeviceState state, int n) {
                failures.add(n);
            }
        });
    }

    @Test
    public void batteryLinesReportTheirLevelAsTenPercentSteps() {
        client.handleCommand("AT+IPHONEACCEV=2,1,9");   // Apple: the third number, step 9 of 0..9: full
        client.handleCommand("AT+IPHONEACCEV=2,1,0");   // step 0: the lowest report is 10
        client.handleCommand("AT+IPHONEACCEV=12,31,5"); // runs of digits are whole numbers
        client.handleCommand("AT+IPHONEACCEV=2");       // malformed: no third number
        client.handleCommand("AT+VGS=7");               // not a battery line
        HfpClient.connectAllowed = false;               // as connect() leaves it
        client.handleCommand("AT+CSRBATT=5");           // CSR: its one number
        assertTrue(HfpClient.connectAllowed);           // the next check may connect
        client.handleCommand("AT+CSRBATT=8");
        // Each battery step n maps to (n + 1) * 10: 9 gives 100, 0 gives 10, 5 gives 60 and 8
        // gives 90; the AT+VGS line adds nothing.
        assertEquals(List.of(100, 10, 60, 10, 60, 90), levels);
    }

    @Test
    public void handshakeLinesReportProgressAndErrorEndsTheRead() {
        HfpClient.connectAllowed = false;
        client.handleCommand("AT+BRSF=191");
        // An empty line reports no progress, so only AT+BRSF (70) and ERROR (-1) appear.
        client.handleCommand("");
        client.handleCommand("ERROR");
        assertEquals(List.of(70, -1), progress);
        // After the handshake lines end in ERROR, connecting is allowed again, as it is after a
        // battery line.
        assertTrue(HfpClient.connectAllowed);
        assertTrue(levels.isEmpty());
    }

    @Test
    public void csrBatteryLineEndsTheReadAndItsWatchdog() {
        // Cleared first because the flag is static and an earlier test may have left it set.
        MainActivity.hfpWatchdogArmed = false;
        client.handleCommand("AT+BRSF=191");            // the first line arms the 14 s watchdog
        client.handleCommand("AT+CSRBATT=5");
        assertFalse(MainActivity.hfpWatchdogArmed);                // so the next link arms its own
        // Runs the looper 15 s ahead, past the 14 s watchdog, so a watchdog left armed would add a
        // second idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals(1, idles);                         // the CSR line's close, and no stale one
    }

    @Test
    public void aFailedConnectLetsTheNextCheckConnect() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);            // Bluetooth is off
        HfpClient.connectAllowed = true;
        client.connect(new BluetoothDeviceState(adapter.getRemoteDevice("00:11:67:12:08:3B")), BatteryBTService.handsfreeUuid);
        // Waits up to 250 rounds of 20 ms, about five seconds, for the attempt to fail.
        for (int i = 0; i < 250 && failures.isEmpty(); i++) Thread.sleep(20);
        assertEquals(List.of(7), failures);
        assertTrue(HfpClient.connectAllowed);
    }
}
