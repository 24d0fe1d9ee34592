/*
 * Drives the battery service end to end under Robolectric, with Bluetooth switched on, a bonded
 * headset and a receiver that records every broadcast the service sends. One test queues a
 * hands-free battery line on the headset's RFCOMM socket. Another answers a low-energy band's GATT
 * connection with a battery level. Both then wait on the recorded broadcasts for the level message
 * and check the stored preference, the progress messages, and the reply or the speech. The last
 * two tests call the GATT reader directly on an empty read, and check that unreadable or ignored
 * devices get neither a GATT client nor a message.
 */
package com.lordevo.huawei.btmusic.batt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.ParcelUuid;
import android.speech.tts.TextToSpeech;

import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.device.BluetoothDeviceState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class BatteryBTServiceTest {
    private Application app;
    private SharedPreferences prefs;
    private BluetoothDevice headset;
    /**
     * Filled on the main looper by the receiver registered in setUp and read by the helpers below;
     * JUnit makes a new test instance for each test, so it holds only that test's broadcasts.
     */
    private final List<Intent> messages = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        // the phone's headset profile, which the monitor takes down before it talks to the headset
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, Shadow.newInstanceOf(BluetoothHeadset.class));
        headset = adapter.getRemoteDevice("00:11:67:12:08:3B");
        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);
        // connectAllowed is static, so without this line a value left by another test in the same
        // process would carry over.
        HfpClient.connectAllowed = true;   // as MainActivity sets it at start
        // the service's messages, received as BluetoothMusic and the widget receive them
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent);
            }
        }, new IntentFilter("mag.com.batt.Message"));
    }

    private Intent readIntent(BluetoothDevice device) {
        return new Intent(app, BatteryBTService.class).putExtra("device.extra", device);
    }

    private BatteryBTService startFor(BluetoothDevice device) {
        // Builds the service with the read intent, runs onCreate and then onStartCommand with
        // flags 0 and start id 1, and returns the live instance.
        return Robolectric.buildService(BatteryBTService.class, readIntent(device)).create().startCommand(0, 1).get();
    }

    /** Lets the reader's thread and the main looper run until a level message (7576) arrives. */
    private Intent awaitLevelMessage() throws InterruptedException {
        // Polls up to 500 rounds with 20 ms sleeps, about ten seconds, because broadcasts are only
        // delivered when the paused main looper is idled here.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent m : messages) {
                // Each round rescans the whole list, so a level message delivered in an earlier
                // round is still found.
                if (m.getIntExtra("btMessage", 0) == 7576) return m;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no level message, got " + messages.size() + " messages");
    }

    private List<Integer> progressSent() {
        List<Integer> progress = new ArrayList<>();
        for (Intent m : messages) {
            // Keeps the progress values in the order they arrived; other message kinds are
            // skipped.
            if (m.getIntExtra("btMessage", 0) == 7577) progress.add(m.getIntExtra("progress", 0));
        }
        return progress;
    }

    @Test
    public void hfpHeadsetLevelIsStoredAndBroadcast() throws Exception {
        // Without this UUID the headset would look like the speaker in the last test, which is not
        // read.
        shadowOf(headset).setUuids(new ParcelUuid[]{new ParcelUuid(BatteryBTService.handsfreeUuid)});
        // the RFCOMM link the service opens to the headset: the headset reports battery step 7
        BluetoothSocket socket = headset.createRfcommSocketToServiceRecord(BatteryBTService.handsfreeUuid);
        // The line is queued before the service starts, so it is already waiting when the link is
        // read.
        shadowOf(socket).getInputStreamFeeder().write("AT+IPHONEACCEV=2,1,7\r\n".getBytes(StandardCharsets.US_ASCII));

        startFor(headset);

        // Step 7 becomes (7 + 1) * 10 = 80, the same step-to-percent rule that HfpClientTest
        // checks.
        assertEquals(80, awaitLevelMessage().getIntExtra("level", -1));
        assertEquals(80, prefs.getInt("levelBT", -1));
        // Passing the list as the message shows every progress value that was sent if 90 is
        // missing.
        assertTrue(progressSent().toString(), progressSent().contains(90));
        // the headset was answered on the same link
        byte[] answer = new byte[shadowOf(socket).getOutputStreamSink().available()];
        shadowOf(socket).getOutputStreamSink().read(answer);
        assertTrue(new String(answer, StandardCharsets.US_ASCII).contains("OK"));
    }

    @Test
    public void gattBatteryCharacteristicIsReadStoredBroadcastAndSpoken() throws Exception {
        prefs.edit().putBoolean("switchspeak", true).commit();
        // Runs AsyncTasks inline on the calling thread, so the speech task has made its engine
        // before the assertions look for it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BluetoothDevice band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7C:8D:6A:11:22");
        // LE-only, with no hands-free UUIDs set, so the service takes the GATT path.
        shadowOf(band).setType(BluetoothDevice.DEVICE_TYPE_LE);
        startFor(band);

        // the band answers the GATT connection with a battery service holding 55 %
        connectWithBatteryLevel(band, new byte[]{55});

        assertEquals(55, awaitLevelMessage().getIntExtra("level", -1));
        assertEquals(55, prefs.getInt("levelBT", -1));
        // On the GATT path the progress steps arrive in this exact order: 20, 40, 60 and then 80.
        assertEquals(Arrays.asList(20, 40, 60, 80), progressSent());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow engine does not initialise by itself; calling its listener with SUCCESS lets
        // the queued phrase be spoken.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The phrase is the default text, then the level and a percent sign.
        assertEquals("Headset battery 55%", shadowOf(tts).getLastSpokenText());
    }

    /** Answers the band's GATT connection with a battery service whose level holds value. */
    private static void connectWithBatteryLevel(BluetoothDevice band, byte[] value) {
        // These two UUIDs are the standard Bluetooth battery service and battery level
        // characteristic.
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(
                UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(value);
        service.addCharacteristic(level);
        // get(0) needs a GATT client already opened for the band, so this must come after the
        // reader or service has started; calling it earlier throws an IndexOutOfBoundsException.
        shadowOf(shadowOf(band).getBluetoothGatts().get(0)).addDiscoverableService(service);
        shadowOf(band).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    @Test
    public void gattReadWithoutAValueEndsInFailure() {
        BluetoothDevice band = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:7C:8D:6A:11:22");
        List<Integer> failures = new ArrayList<>();
        // Records only failures; the other three callbacks do nothing.
        new GattBatteryReader(app, new LevelListener() {
            public void onDeviceIdle(BluetoothDeviceState state) {}
            public void onLevelChanged(BluetoothDeviceState state, int n) {}
            public void onProgress(BluetoothDeviceState state, int n) {}
            public void onFailed(BluetoothDeviceState state, int n) { failures.add(n); }
        }).start(new BluetoothDeviceState(band));

        // The zero-length value gives no level, and exactly one failure, code 6, is expected.
        connectWithBatteryLevel(band, new byte[0]);   // the read comes back empty

        assertEquals(List.of(6), failures);
    }

    @Test
    public void devicesWithoutAReadableBatteryOrIgnoredAreNotRead() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice speaker = adapter.getRemoteDevice("11:22:33:44:55:66");
        shadowOf(speaker).setType(BluetoothDevice.DEVICE_TYPE_DUAL);   // no hands-free UUIDs, not LE only
        BluetoothDevice band = adapter.getRemoteDevice("C4:7C:8D:6A:11:22");
        shadowOf(band).setType(BluetoothDevice.DEVICE_TYPE_LE);
        BluetoothDevice watch = adapter.getRemoteDevice("C4:7C:8D:6A:33:44");   // paired, so listed at start
        shadowOf(watch).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(adapter).setBondedDevices(Collections.singleton(watch));
        // Both LE devices are on the ignored list, so only its type and UUIDs keep the speaker
        // from being read.
        prefs.edit().putStringSet("devices.ignored", new HashSet<>(Arrays.asList(band.getAddress(), watch.getAddress()))).commit();

        BatteryBTService service = startFor(speaker);
        // Later start commands reach the same running instance with start ids 2 and 3, as repeated
        // startService calls would.
        service.onStartCommand(readIntent(band), 0, 2);
        service.onStartCommand(readIntent(watch), 0, 3);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(speaker).getBluetoothGatts().isEmpty());
        assertTrue(shadowOf(band).getBluetoothGatts().isEmpty());
        assertTrue(shadowOf(watch).getBluetoothGatts().isEmpty());
        // Not even a progress message is sent for any of the three devices.
        assertTrue(messages.isEmpty());
    }
}
