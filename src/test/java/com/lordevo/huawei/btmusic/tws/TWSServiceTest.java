/*
 * Feeds hand-built BLE manufacturer advertisements to the scan that TWSService registers. It
 * checks the levels and charging flags reported in the "mag.com.battery.tws" broadcast, in
 * notification 117, in the TWS tab and in the TwsWin popup. A payload is made by tws or airPods,
 * wrapped into a raw record by raw, parsed into a ScanResult by result and handed over by
 * advertise, which then idles the main looper. Static flags on TWSService, TwsWin and MainActivity
 * are reset in setUp so no earlier test leaks in. assertLevels takes its values in the order left,
 * right, case.
 */
package com.lordevo.huawei.btmusic.tws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.MainActivity;
import com.lordevo.huawei.btmusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * TWSService turning BLE advertisements into the "mag.com.battery.tws" broadcast, notification 117,
 * the TWS tab's texts and the popup. Robolectric's BLE scanner shadow stands in for the earbuds.
 */
@RunWith(RobolectricTestRunner.class)
public class TWSServiceTest {
    /**
     * Devices given this UUID by result take the AirPods layout unless "modeAir" overrides it.
     */
    private static final ParcelUuid AIRPODS_UUID = ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a");
    private Application app;
    private BluetoothAdapter adapter;
    private TWSService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TWSService.running = false;
        TwsWin.isShowing = false;
        MainActivity.visible = false;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // create and startCommand register the scan callback that advertise expects to find
        // exactly once.
        service = Robolectric.buildService(TWSService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void twsAndAirPodsPacketsReachBroadcastTabAndNotification() throws Exception {
        MainActivity main = openTwsTab();
        // TWS layout: version 0x0F; right 0xE4 = 100% charging, left 0x32 = 50%, case 0x95 = 21% charging
        advertise(result("11:22:33:44:55:66", false, -50, 76, tws(0x0F, 0xE4, 0x32, 0x95)));
        // Each byte splits into a level in the low seven bits and charging in the top bit: 0xE4 =
        // 228, 228 - 128 = 100 charging; 0x32 = 50 with the top bit clear; 0x95 = 149, 149 - 128 =
        // 21 charging.
        assertLevels(lastBroadcast(), 50, false, 100, true, 21, true);
        assertFalse(lastBroadcast().getBooleanExtra("isAirPods", true));
        assertTexts(main.getWindow().getDecorView(), "50%", "100%", "21%");
        assertTexts(notificationView(), "50%", "100%", "21%");

        // AirPods layout (the device has the AirPods UUID): status nibble 2 (bit 1 set) puts the
        // right bud first, 7 -> right 70%, A -> left 100%; charging nibble 5 = left and case, case 3 -> 30%
        advertise(result("11:22:33:44:55:77", true, -50, 76, airPods(0x20, 0x7A, 0x53)));
        // Bud nibbles count in tens: 0x7 gives 70 and 0xA = 10 gives 100. Charging nibble 5 is
        // binary 0101, which marks left and case, so the right bud reports not charging.
        assertLevels(lastBroadcast(), 100, true, 70, false, 30, true);
        assertTrue(lastBroadcast().getBooleanExtra("isAirPods", false));
        assertTexts(main.getWindow().getDecorView(), "100%", "70%", "30%");
        assertTexts(notificationView(), "100%", "70%", "30%");
    }

    @Test
    public void levelsResetThreeAndAHalfSecondsAfterTheLastPacket() throws Exception {
        MainActivity main = openTwsTab();
        // Set by hand so the test can see the reset clear it.
        TwsWin.isShowing = true;
        ScanResult buds = result("11:22:33:44:55:66", false, -50, 76, tws(0x0F, 0x50, 0x40, 0x30));
        advertise(buds);
        idleFor(2000);
        advertise(buds);  // pushes the reset back
        // This is 3000 ms after the second packet but 5000 after the first, so left still reading
        // 64 (0x40) shows that the second packet restarted the reset timer.
        idleFor(3000);
        assertEquals(64, lastBroadcast().getIntExtra("levelL", -1));
        assertTrue(TwsWin.isShowing);

        // 500 ms more makes 3500 ms since the last packet, the point at which the reset is due.
        idleFor(500);
        Intent reset = awaitBroadcast(0);
        assertLevels(reset, 0, false, 0, false, 0, false);
        assertFalse(reset.getBooleanExtra("caseStat", true));
        // Polls up to 300 times 10 ms, about three seconds, because the flag is cleared on another
        // thread.
        for (int i = 0; i < 300 && TwsWin.isShowing; i++)
            Thread.sleep(10);  // the reset thread clears it just after its broadcast
        assertFalse(TwsWin.isShowing);
        // After the reset the tab shows single spaces rather than "0%".
        assertTexts(main.getWindow().getDecorView(), " ", " ", " ");
    }

    @Test
    public void packetsTheServiceIgnores() throws Exception {
        advertise(result("11:22:33:44:55:66", false, -50, 76, tws(0x0E, 0x50, 0x40, 0x30)));  // version below 0x0F
        advertise(result("11:22:33:44:55:66", false, -50, 77, tws(0x0F, 0x50, 0x40, 0x30)));  // not manufacturer 76
        advertise(result("11:22:33:44:55:66", false, -68, 76, tws(0x0F, 0x50, 0x40, 0x30)));  // weaker than -67 dBm
        int[] notType7 = tws(0x0F, 0x50, 0x40, 0x30);
        // Only the first byte differs from an accepted packet, so this case tests the type byte
        // alone.
        notType7[0] = 6;
        advertise(result("11:22:33:44:55:66", false, -50, 76, notType7));
        assertNull(lastBroadcast());

        // -67 sits on the boundary and passes, so only readings strictly below -67 are dropped; a
        // count of one confirms the four packets above sent nothing.
        advertise(result("11:22:33:44:55:66", false, -67, 76, tws(0x0F, 0x50, 0x40, 0x30)));
        assertEquals(1, twsBroadcasts().size());
    }

    @Test
    public void twsBytesCarryChargingInTheTopBit() throws Exception {
        // right 0x7F: 127 not charging; left 0x80: 0% charging; case 0xFF: 127 charging
        advertise(result("11:22:33:44:55:66", false, -50, 76, tws(0x0F, 0x7F, 0x80, 0xFF)));
        // 0x7F is 127 with the top bit clear, 0x80 is level 0 with the top bit set, and 0xFF is
        // 127 with the top bit set.
        assertLevels(lastBroadcast(), 0, true, 127, false, 127, true);
        // The notification shows a level of 127 as "?", while 0 still shows as "0%".
        assertTexts(notificationView(), "0%", "?", "?");
    }

    @Test
    public void airPodsNibbleRules() throws Exception {
        // status nibble 0 (bit 1 clear): left bud first; F -> over 100 -> 127; charging nibble 2 =
        // right only; case B -> over 100 -> 127
        advertise(result("11:22:33:44:55:77", true, -50, 76, airPods(0x00, 0xF3, 0x2B)));
        // With the left bud first, nibble F = 15 gives 150 and case B = 11 gives 110, both capped
        // to 127; the low bud nibble 3 is the right at 30, and charging nibble 2 (binary 0010)
        // marks the right bud only.
        assertLevels(lastBroadcast(), 127, false, 30, true, 127, false);
        assertTexts(notificationView(), "?", "30%", "?");
    }

    @Test
    public void modeSettingOverridesTheDeviceLayout() throws Exception {
        // "modeAir" 2 forces the AirPods layout on a device without the UUID; status 0 puts the
        // high nibble 5 on the left, giving 50.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("modeAir", 2).commit();
        advertise(result("11:22:33:44:55:66", false, -50, 76, airPods(0x00, 0x53, 0x00)));
        assertTrue(lastBroadcast().getBooleanExtra("isAirPods", false));
        assertEquals(50, lastBroadcast().getIntExtra("levelL", -1));

        // "modeAir" 1 forces the TWS layout on a device that has the UUID, so the left byte 0x40
        // reads as 64.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("modeAir", 1).commit();
        advertise(result("11:22:33:44:55:77", true, -50, 76, tws(0x0F, 0x50, 0x40, 0x30)));
        assertFalse(lastBroadcast().getBooleanExtra("isAirPods", true));
        assertEquals(64, lastBroadcast().getIntExtra("levelL", -1));
    }

    @Test
    public void popupOpensWhenOnAndNothingElseShows() throws Exception {
        ScanResult buds = result("11:22:33:44:55:66", false, -50, 76, tws(0x0F, 0x50, 0x40, 0x30));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pop_upWin", false).commit();
        advertise(buds);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pop_upWin", true).commit();
        // The popup setting is now on, but a visible MainActivity still holds the popup back.
        MainActivity.visible = true;
        advertise(buds);
        // getNextStartedActivity returns null, so neither of the two packets above started an
        // activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        MainActivity.visible = false;
        advertise(buds);
        // With the app hidden and the setting on, a packet starts the popup.
        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(TwsWin.class.getName(), popup.getComponent().getClassName());
        // Builds the popup from the started intent so its views exist; TwsWin.isShowing was false
        // from setUp until this build.
        TwsWin win = Robolectric.buildActivity(TwsWin.class, popup).setup().get();
        assertTrue(TwsWin.isShowing);

        // right 0x64 = 100%, left 0xA8 = 40% charging, case 0x7F unknown
        advertise(result("11:22:33:44:55:66", false, -50, 76, tws(0x0F, 0x64, 0xA8, 0x7F)));
        // A popup that is already showing gets the new values rather than a second start.
        assertNull(shadowOf(app).getNextStartedActivity());
        // 0xA8 = 168, 168 - 128 = 40 with charging set; the right byte 0x64 = 100 with the top bit
        // clear.
        assertEquals("40%", ((TextView) win.findViewById(R.id.winLeft)).getText().toString());
        assertEquals("100%", ((TextView) win.findViewById(R.id.winRight)).getText().toString());
        assertEquals("?", ((TextView) win.findViewById(R.id.winCase)).getText().toString());
    }

    @Test
    public void legacyScanReadsTheAirPodsPayloadPastTheRecordPrefix() throws Exception {
        // The scan used below API 21, whose callback gets the whole raw record
        Method legacy = TWSService.class.getDeclaredMethod("setLeScanning", boolean.class);
        // setLeScanning is private, so reflection opens it; passing true registers the legacy scan
        // callback on the adapter.
        legacy.setAccessible(true);
        legacy.invoke(service, true);
        // The device here has no UUIDs set, so the AirPods layout comes only from "modeAir" 2.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("modeAir", 2).commit();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // the AirPods packet of twsAndAirPodsPacketsReachBroadcastTabAndNotification
        scan.onLeScan(adapter.getRemoteDevice("11:22:33:44:55:77"), -50, raw(76, airPods(0x20, 0x7A, 0x53)));
        // Runs the work the callback posts to the main looper before the broadcast is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The values match the scanner path, so the four bytes that raw puts before the payload
        // are skipped on this path too.
        assertLevels(lastBroadcast(), 100, true, 70, false, 30, true);
    }

    private MainActivity openTwsTab() {
        // "keystart" 3 opens MainActivity on the TWS tab, as in BtTwsFragmentTest.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("keystart", 3).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the tab finish its posted start-up work before any packet arrives.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A TWS-layout payload: byte 1 version, 12 right, 13 left, 14 case (15, the case flags, stays 0). */
    private static int[] tws(int version, int right, int left, int box) {
        int[] p = new int[16];
        // Type byte 7; packetsTheServiceIgnores shows that 6 in this place is dropped.
        p[0] = 7;
        p[1] = version;
        p[12] = right;
        p[13] = left;
        p[14] = box;
        return p;
    }

    /** An AirPods-layout payload: byte 5 status, 6 the two bud nibbles, 7 charging and case nibbles. */
    private static int[] airPods(int status, int buds, int chargingAndCase) {
        int[] p = new int[16];
        p[0] = 7;
        p[1] = 0x19;
        p[5] = status;
        p[6] = buds;
        p[7] = chargingAndCase;
        return p;
    }

    /** The raw advertisement: one manufacturer-data structure. */
    private static byte[] raw(int manufacturer, int[] payload) {
        byte[] raw = new byte[payload.length + 4];
        // The length byte counts the type byte, the two manufacturer bytes and the payload: 16 + 3
        // = 19 for these 16-byte payloads.
        raw[0] = (byte) (payload.length + 3);
        raw[1] = (byte) 0xFF;
        // The manufacturer id goes low byte first, so 76 becomes 0x4C then 0x00.
        raw[2] = (byte) manufacturer;
        raw[3] = (byte) (manufacturer >> 8);
        for (int i = 0; i < payload.length; i++)
            raw[i + 4] = (byte) payload[i];
        return raw;
    }

    /** Builds the raw advertisement as a scanner would parse it. */
    private ScanResult result(String address, boolean airPodsUuid, int rssi, int manufacturer, int[] payload) throws Exception {
        // ScanRecord.parseFromBytes is hidden from the SDK stubs but public at run time
        Method parse = ScanRecord.class.getMethod("parseFromBytes", byte[].class);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        if (airPodsUuid)
            shadowOf(device).setUuids(new ParcelUuid[]{AIRPODS_UUID});
        // The rssi passed here is what packetsTheServiceIgnores varies to test the -67 dBm cutoff.
        return new ScanResult(device, (ScanRecord) parse.invoke(null, (Object) raw(manufacturer, payload)), rssi, 0);
    }

    /**
     * Hands the result to the scan the service registered. The shadow's own addScanResult only
     * reaches scans whose filter list matches, and the service scans with an empty list (no filter).
     */
    private void advertise(ScanResult result) {
        // Copied before use so the callback cannot change the list being read; exactly one
        // registered scan is required.
        List<ScanCallback> callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        assertEquals(1, callbacks.size());
        callbacks.get(0).onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        // Runs whatever the callback posted, so the broadcast, notification and views are updated
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The reset broadcasts from a thread of its own: waits for it, then delivers it. */
    private Intent awaitBroadcast(int levelL) throws InterruptedException {
        // Polls up to about three seconds (300 x 10 ms) for a last broadcast whose levelL matches;
        // after the loop it returns the last broadcast even if none matched.
        for (int i = 0; i < 300 && lastBroadcast().getIntExtra("levelL", -1) != levelL; i++)
            Thread.sleep(10);
        // The reset broadcast was sent off the main thread; idling delivers it to receivers such
        // as the tab.
        shadowOf(Looper.getMainLooper()).idle();
        return lastBroadcast();
    }

    private List<Intent> twsBroadcasts() {
        List<Intent> list = new ArrayList<>();
        // Copied first because the reset thread may send while this loop reads.
        for (Intent i : new ArrayList<>(shadowOf(app).getBroadcastIntents()))
            if ("mag.com.battery.tws".equals(i.getAction()) && i.getIntExtra("btTWSMessage", 0) == 4576)
                list.add(i);
        return list;
    }

    private Intent lastBroadcast() {
        List<Intent> list = twsBroadcasts();
        // Returns null when no status broadcast has been sent, which packetsTheServiceIgnores
        // relies on.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private static void assertLevels(Intent i, int left, boolean statL, int right, boolean statR, int box, boolean statC) {
        assertEquals(left, i.getIntExtra("levelL", -1));
        assertEquals(right, i.getIntExtra("levelR", -1));
        assertEquals(box, i.getIntExtra("levelC", -1));
        // Each default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(statL, i.getBooleanExtra("statL", !statL));
        assertEquals(statR, i.getBooleanExtra("statR", !statR));
        assertEquals(statC, i.getBooleanExtra("statC", !statC));
    }

    private View notificationView() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(117);
        // Inflates the custom content view of notification 117 so its texts can be read like any
        // other view.
        return n.contentView.apply(app, null);
    }

    private static void assertTexts(View root, String left, String right, String box) {
        assertEquals(left, ((TextView) root.findViewById(R.id.leftPodText)).getText().toString());
        assertEquals(right, ((TextView) root.findViewById(R.id.rightPodText)).getText().toString());
        assertEquals(box, ((TextView) root.findViewById(R.id.podCaseText)).getText().toString());
    }
}
