package com.lordevo.huawei.btmusic.batt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lordevo.huawei.btmusic.device.BluetoothDeviceState;

import java.util.ArrayList;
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
    private HfpClient client;

    @Before
    public void setUp() {
        client = new HfpClient(RuntimeEnvironment.getApplication(), false, new LevelListener() {
            @Override
            public void onDeviceIdle(BluetoothDeviceState state) {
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
        assertEquals(List.of(100, 10, 60, 10, 60, 90), levels);
    }

    @Test
    public void handshakeLinesReportProgressAndErrorEndsTheRead() {
        HfpClient.connectAllowed = false;
        client.handleCommand("AT+BRSF=191");
        client.handleCommand("");
        client.handleCommand("ERROR");
        assertEquals(List.of(70, -1), progress);
        assertTrue(HfpClient.connectAllowed);
        assertTrue(levels.isEmpty());
    }
}
