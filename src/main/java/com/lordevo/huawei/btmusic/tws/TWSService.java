/*
 * Runs as a sticky background service that scans Bluetooth LE advertisements, pulls earbud and
 * case battery levels and charging flags out of each qualifying packet, and republishes them.
 * onStartCommand sets appContext and starts scanning; each scan result then goes through the same
 * pipeline: filter by signal strength and packet type, optionally open the TwsWin popup, decode
 * either the airPodsMode layout or the TWS layout into the shared level and charging fields,
 * re-arm a 3.5 s reset timer, send a package-local "mag.com.battery.tws" broadcast, and rebuild
 * notification 117 when the raw bytes change. A Bluetooth state receiver stops and restarts
 * scanning around adapter and ACL changes, and onDestroy unregisters everything and cancels the
 * notification.
 */
package com.lordevo.huawei.btmusic.tws;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.InfoWidget;
import com.lordevo.huawei.btmusic.MainActivity;
import com.lordevo.huawei.btmusic.R;
import com.lordevo.huawei.btmusic.bluetooth.BluetoothServiceHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TWSService extends Service {
    /**
     * Static, so it is shared by every instance. stopScanning clears it, and the state receiver
     * uses it to decide whether an adapter STATE_ON event should restart scanning.
     */
    private static boolean btReady = true;
    public Context appContext;
    /**
     * While true, the next changed packet shows the launch notification first. onStartCommand and
     * BatteryResetTask set it, and the scan callbacks clear it.
     */
    public boolean startupPending = true;
    /**
     * Static flag that is true between onStartCommand and onDestroy, so other classes can check it
     * without a service reference.
     */
    public static boolean running = false;
    boolean leftCharging = false, rightCharging = false, caseCharging = false;
    /**
     * Levels are percentages from 0 to 100, or 127 when the packet value is out of range.
     * Notification code shows 127 as "?".
     */
    int leftLevel;
    int rightLevel;
    int caseLevel;
    int packetVersion;
    boolean caseOpen = false;
    /**
     * Set only by the TWS decoding branch, so in airPodsMode it keeps its last TWS value. Bits 0
     * and 3 (mask 9) choose the case image.
     */
    int caseFlags;
    /**
     * Only ever set to false by BatteryResetTask.
     */
    boolean pendingUpdate;
    BroadcastReceiver closeReceiver;
    private final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Single static handler used to debounce delayedReset across every scan result.
     */
    public static Handler handler = new Handler();
    boolean pairToastReady = true;
    /**
     * Posted 3500 ms after each accepted packet and cancelled by the next one, so the reset runs
     * only once packets have stopped for 3.5 s.
     */
    Runnable delayedReset = new Runnable() {

        @Override
        public void run() {
            resetBatteryState(TWSService.this, 20);
        }
    };
    private boolean pairedDevice = false;
    private boolean ignoreScans = false;
    /**
     * Raw bytes of the last packet that rebuilt the notification. It starts as null, so the first
     * packet never counts as a duplicate.
     */
    private byte[] lastData = null;
    private boolean airPodsMode = false;
    private boolean autoPair = false;
    private boolean popUpWin = true;
    private boolean notifShown = true;
    /**
     * 0 chooses the layout per device by its UUIDs, 1 forces the TWS layout, 2 forces the
     * airPodsMode layout. Any other value leaves airPodsMode unchanged.
     */
    private int airMode = 0;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothAdapter.LeScanCallback leScanCallback = null;
    private BroadcastReceiver stateReceiver = null;

    public TWSService() {
        btReady = true;
    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first. For example, {7, -81}
     * becomes "07AF", because -81 & 0xFF is 175, which is 0xAF. The output length is always twice
     * the input length.
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF undoes sign extension, so v is 0..255 and v >>> 4 and v & 0x0F
            // both stay within the 16-entry table.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Called on every scan result and every notification build, so preference changes take effect
     * on the next packet without restarting the service.
     */
    private void loadPreferences(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        airMode = prefs.getInt("modeAir", 0);
        autoPair = prefs.getBoolean("auto_Pair", false);
        popUpWin = prefs.getBoolean("pop_upWin", true);
        notifShown = prefs.getBoolean("notifShow", true);
    }

    // True when bit 1 of the nibble at index 10 of the hex data is clear
    private boolean isLeftFirst(String hexString) {
        // Adding 16 forces a five-digit binary string, so charAt(3) is always bit 1. Example: the
        // character '5' gives 5 + 16 = 21, which is "10101"; charAt(3) is '0', so the method
        // returns true. A non-hex character or a string shorter than 11 characters throws instead.
        return Integer.toString(Integer.parseInt("" + hexString.charAt(10), 16) + (1 << 4), 2).charAt(3) == '0';
    }

    /**
     * Returns true when any UUID the device reports equals one of the two listed UUIDs. Only mode
     * 0 uses this check.
     */
    private boolean isAirPodsDevice(BluetoothDevice device) {
        ParcelUuid[] validUuids = {
                ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a"),
                ParcelUuid.fromString("2a72e02b-7b99-778f-014d-ad0b7221ec74")
        };
        // getUuids can return null when the device has no cached service records; that case counts
        // as no match.
        ParcelUuid[] deviceUuids = device.getUuids();
        if (deviceUuids == null) {
            return false;
        }
        for (ParcelUuid deviceUuid : deviceUuids) {
            for (int k = 0; k < 2; k++) {
                if (deviceUuid.equals(validUuids[k])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Any failure is swallowed, so scanning silently does not start when there is no adapter or it
     * is off. The state receiver retries when the adapter turns on.
     */
    private void startScanning() {
        try {
            BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            // The two throws exist only to jump to the empty catch and skip scanner setup.
            if (btAdapter == null) {
                throw new Exception("No BT");
            } else {
                if (!btAdapter.isEnabled()) {
                    throw new Exception("BT Off");
                }
            }
            // Both scanning helpers and stopScanning read this field, so it must be set before
            // either helper runs.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // API 21 and later use BluetoothLeScanner with manufacturer-specific data. Older
            // versions use the raw-record LeScanCallback, which has different byte offsets.
            if (Build.VERSION.SDK_INT >= 21) {
                setBleScanning(true);
            } else {
                setLeScanning(true);
            }
        } catch (Throwable ignored) {

        }
    }

    /**
     * If no scan was ever started, bluetoothAdapter is still null. The helper call then throws,
     * and the catch clears only btReady, leaving the levels untouched.
     */
    private void stopScanning() {
        BluetoothAdapter adapter = bluetoothAdapter;
        if (adapter != null && adapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                setBleScanning(false);
            } else {
                setLeScanning(false);
            }
            // Zeroing the levels here means the next notification does not show values from before
            // the stop.
            leftLevel = 0;
            rightLevel = 0;
            caseLevel = 0;
            btReady = false;
        } catch (Throwable ignored) {
            btReady = false;
        }
    }

    /**
     * The callback is created once and reused, so stopLeScan receives the same instance that
     * startLeScan registered. Its offsets index the whole raw advertisement, not just the
     * manufacturer data.
     */
    private void setLeScanning(final boolean shouldScan) {
        if (this.leScanCallback == null) {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    // ignoreScans is set for 2500 ms after an auto-pair attempt. appContext is
                    // null until onStartCommand has run.
                    if (ignoreScans) {
                        return;
                    } else {
                        if (appContext == null) {
                            return;
                        }
                    }
                    // The 50 ms sleep that follows blocks the scan callback thread on every
                    // result, including results that are then rejected.
                    loadPreferences(appContext);
                    SystemClock.sleep(50);
                    String name = device.getName();
                    try {
                        StringBuilder recordText = new StringBuilder();
                        for (final byte recordByte : scanRecord) {
                            recordText.append(" ").append(recordByte);
                        }
                        Log.i("bLE", recordText.toString());
                        if (scanRecord == null) {
                            return;
                        }
                        // Results weaker than -67 dBm are dropped before any state changes. For
                        // example, -70 is rejected and -60 is kept.
                        if (rssi < -67) {
                            return;
                        }
                        // Byte 4 of the raw record must equal 7, otherwise the packet is ignored.
                        // The new-API path checks the same value at index 0 of the manufacturer
                        // data.
                        if (scanRecord[4] != 7) {
                            return;
                        }
                        // The popup opens for any packet that passed the filters, before the
                        // layout is chosen. It is skipped while TwsWin or MainActivity is already
                        // visible.
                        if (popUpWin) {
                            if (!TwsWin.isShowing & !MainActivity.visible) {
                                Intent popupIntent = new Intent(appContext, TwsWin.class);
                                popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(popupIntent);
                            }
                        }
                    } catch (Exception ignored) {
                        return;
                    }
                    // airPodsMode persists between packets, which matters when airMode holds a
                    // value outside 0..2.
                    if (airMode == 0) {
                        airPodsMode = isAirPodsDevice(device);
                    } else if (airMode == 1) {
                        airPodsMode = false;
                    } else if (airMode == 2) {
                        airPodsMode = true;
                    }

                    if (airPodsMode) {
                        airPodsMode = true;
                        try {
                            // Positions in this branch are hex-character indices, two per byte,
                            // and the payload's ones plus 8 for the 4-byte prefix. Characters 20
                            // and 21 hold the two bud levels, and their order follows isLeftFirst
                            // on the payload.
                            final String data = bytesToHex(scanRecord);
                            String leftPodS, rightPodS;
                            // Character 23 is the case level and character 22 holds the charging
                            // bits.
                            final String casePodS = "" + data.charAt(23);
                            final String podStatus = "" + data.charAt(22);
                            // When isLeftFirst is false, characters 20 and 21 are swapped before
                            // being assigned to left and right.
                            if (isLeftFirst(data.substring(8))) {
                                leftPodS = "" + data.charAt(20);
                                rightPodS = "" + data.charAt(21);
                            } else {
                                leftPodS = "" + data.charAt(21);
                                rightPodS = "" + data.charAt(20);
                            }
                            // A nibble of 0..10 maps to 0..100 percent. For example, 'A' gives 10
                            // * 10 = 100, while 'F' gives 150, which exceeds 100 and becomes the
                            // 127 unknown marker.
                            leftLevel = Integer.parseInt(leftPodS, 16) * 10;
                            if (leftLevel > 100) {
                                leftLevel = 127;
                            }
                            rightLevel = Integer.parseInt(rightPodS, 16) * 10;
                            if (rightLevel > 100) {
                                rightLevel = 127;
                            }
                            caseLevel = Integer.parseInt(casePodS, 16) * 10;
                            if (caseLevel > 100) {
                                caseLevel = 127;
                            }
                            // Bit 0 marks the left bud charging, bit 1 the right bud, bit 2 the
                            // case. For example, '5' (0101) means left and case are charging.
                            final int status = Integer.parseInt(podStatus, 16);
                            leftCharging = (status & 1) != 0;
                            rightCharging = (status & 2) != 0;
                            caseCharging = (status & 4) != 0;
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    } else {
                        /* TWS stuff */
                        airPodsMode = false;
                        try {
                            // Packets whose version byte is below 0x0F return here, before the
                            // reset timer is re-armed and before anything is broadcast.
                            packetVersion = scanRecord[5];
                            if (packetVersion < 0x0F) {
                                return;
                            }
                            // Right comes from the lower index (16) and left from 17. The case
                            // level is at 18 and the flags at 19.
                            leftLevel = scanRecord[17];
                            rightLevel = scanRecord[16];
                            caseLevel = scanRecord[18];
                            caseFlags = scanRecord[19];
                            // The high bit of each byte is the charging flag and the low seven
                            // bits are the level. For example, byte 0xE4 reads as -28; -28 + 256 =
                            // 228, and 228 & 127 = 100, so the level is 100% and charging. In this
                            // branch levels above 100 are not clamped.
                            if (leftLevel < 0) {
                                leftCharging = true;
                                leftLevel = (leftLevel + 256) & 127;
                            } else {
                                leftCharging = false;
                            }
                            if (rightLevel < 0) {
                                rightCharging = true;
                                rightLevel = (rightLevel + 256) & 127;
                            } else {
                                rightCharging = false;
                            }
                            if (caseLevel < 0) {
                                caseCharging = true;
                                caseLevel = (caseLevel + 256) & 127;
                            } else {
                                caseCharging = false;
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    // Removing the callback before re-posting keeps a single pending reset, pushed
                    // 3.5 s past the latest accepted packet.
                    handler.removeCallbacks(delayedReset);
                    handler.postDelayed(delayedReset, 3500);
                    try {
                        // A non-null alias from BluetoothServiceHelper replaces the advertised
                        // name for the toasts and the broadcast.
                        String alias = BluetoothServiceHelper.getDeviceAlias(device);
                        if (alias != null) {
                            name = alias;
                        }
                        final String deviceName = name;
                        final String address = device.getAddress();
                        int bondState = device.getBondState();
                        pairedDevice = (bondState == BluetoothDevice.BOND_BONDED);
                        // Auto-pairing needs all of the following: rssi above -40 dBm, the
                        // auto_Pair preference, a known name, and an unbonded device. Scans are
                        // then ignored for 2500 ms so the same device does not trigger repeated
                        // createBond calls.
                        boolean canAutoPair = (rssi > -40) & autoPair;
                        if (canAutoPair & (deviceName != null & (device.getBondState() == BluetoothDevice.BOND_NONE))) {
                            Toast.makeText(TWSService.this, "Pairing canceled  " + deviceName, Toast.LENGTH_LONG).show();
                            pairDevice(device);
                            pairedDevice = false;
                            ignoreScans = true;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ignoreScans = false;
                                }
                            }, 2500);
                        }
                        // pairToastReady throttles the bonding toast to at most one per 2500 ms,
                        // however often packets arrive while the device is bonding.
                        if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
                            if (pairToastReady) {
                                pairToastReady = false;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TWSService.this, "Pairing  " + deviceName, Toast.LENGTH_LONG).show();
                                        pairToastReady = true;
                                    }
                                }, 2500);
                            }
                            pairedDevice = false;
                        }

                        // caseOpen is set true for every packet that reaches this point; only
                        // BatteryResetTask broadcasts false.
                        caseOpen = true;
                        Intent dataIntent = new Intent("mag.com.battery.tws");
                        dataIntent.setPackage(getPackageName());
                        dataIntent.putExtra("btTWSMessage", 4576);
                        dataIntent.putExtra("levelR", rightLevel);
                        dataIntent.putExtra("levelL", leftLevel);
                        dataIntent.putExtra("levelC", caseLevel);
                        dataIntent.putExtra("statR", rightCharging);
                        dataIntent.putExtra("statL", leftCharging);
                        dataIntent.putExtra("statC", caseCharging);
                        dataIntent.putExtra("levelRssi", rssi);
                        dataIntent.putExtra("leName", deviceName);
                        dataIntent.putExtra("leAddress", address);
                        dataIntent.putExtra("caseStat", caseOpen);
                        dataIntent.putExtra("caseParam", caseFlags);
                        dataIntent.putExtra("pairDev", pairedDevice);
                        dataIntent.putExtra("isAirPods", airPodsMode);
                        dataIntent.putExtra("ble_data", scanRecord);
                        // The broadcast is sent for every accepted packet, including duplicates.
                        // Receivers therefore get RSSI updates even when the payload is unchanged.
                        sendBroadcast(dataIntent);
                        // Identical raw bytes skip the notification rebuild. Only a changed
                        // payload reaches the code below.
                        if (Arrays.equals(scanRecord, lastData)) {
                            return;
                        }
                        lastData = scanRecord;
                        // The launch notification is posted first and then immediately replaced,
                        // because both notifications use id 117.
                        if (startupPending) {
                            startupPending = false;
                            showLaunchNotification(TWSService.this, "TWS", "battery level", "starting");
                        }
                        Intent launchIntent = new Intent(TWSService.this, MainActivity.class);
                        launchIntent.setAction(Intent.ACTION_MAIN);
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.tws_notif);
                        // The 127 marker is the only value shown as "?". Any other number,
                        // including an unclamped TWS level, is shown with a percent sign.
                        if (leftLevel != 127) {
                            contentView.setTextViewText(R.id.leftPodText, leftLevel + "%");
                        } else {
                            contentView.setTextViewText(R.id.leftPodText, "?");
                        }
                        if (rightLevel != 127) {
                            contentView.setTextViewText(R.id.rightPodText, rightLevel + "%");
                        } else {
                            contentView.setTextViewText(R.id.rightPodText, "?");
                        }
                        if (caseLevel != 127) {
                            contentView.setTextViewText(R.id.podCaseText, caseLevel + "%");
                        } else {
                            contentView.setTextViewText(R.id.podCaseText, "?");
                        }
                        // (caseFlags & 9) == 8 means bit 3 is set and bit 0 is clear. The image
                        // then follows the bud charging pair: both charging gives case1, left only
                        // case2, right only case3, neither case4.
                        if ((caseFlags & 9) == 8) {
                            if (leftCharging & rightCharging) {
                                contentView.setImageViewResource(R.id.podCaseImg, R.drawable.case1);
                            }
                            if (leftCharging & !rightCharging) {
                                contentView.setImageViewResource(R.id.podCaseImg, R.drawable.case2);
                            }
                            if (!leftCharging & rightCharging) {
                                contentView.setImageViewResource(R.id.podCaseImg, R.drawable.case3);
                            }
                            if (!leftCharging & !rightCharging) {
                                contentView.setImageViewResource(R.id.podCaseImg, R.drawable.case4);
                            }
                        }
                        // When both bits are set, case0 is shown. Any other flag combination
                        // leaves the layout's default image.
                        if ((caseFlags & 9) == 9) {
                            contentView.setImageViewResource(R.id.podCaseImg, R.drawable.case0);
                        }
                        // Nothing is shown when the notifShow preference is off; the broadcast
                        // above has already been sent either way.
                        showBatteryNotification(launchIntent, TWSService.this, contentView);

                    } catch (Throwable ignored) {
                    }

                }
            };
        }

        // startLeScan and stopLeScan must receive the same callback object, which the single lazy
        // initialisation above guarantees.
        if (shouldScan) {
            this.bluetoothAdapter.startLeScan(this.leScanCallback);
        } else {
            this.bluetoothAdapter.stopLeScan(this.leScanCallback);
        }
    }

    private ScanCallback scanCallback = null;

    /**
     * Same pipeline as setLeScanning, but it works on the manufacturer-specific data returned by
     * ScanRecord. Every index is therefore relative to that payload rather than to the whole
     * advertisement.
     */
    private void setBleScanning(final boolean shouldScan) {
        if (scanCallback == null) {
            scanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);

                    // The same guards as the legacy path: scans are ignored during the auto-pair
                    // pause and until onStartCommand has set appContext.
                    if (ignoreScans) {
                        return;
                    } else {
                        if (appContext == null) {
                            return;
                        }
                    }
                    loadPreferences(appContext);
                    SystemClock.sleep(50);
                    // The advertised name may be null. It is later replaced by the helper's alias
                    // when that is non-null.
                    String name = result.getScanRecord().getDeviceName();
                    byte[] manufacturerData;
                    try {
                        // Returns only the payload stored under manufacturer id 76. Results
                        // without that entry give null and are dropped on the next line.
                        manufacturerData = result.getScanRecord().getManufacturerSpecificData(76);
                        if (manufacturerData == null) {
                            return;
                        }
                        if (result.getRssi() < -67) {
                            return;
                        }
                        // The first payload byte must equal 7, the same check the legacy path
                        // makes at raw index 4.
                        if (manufacturerData[0] != 7) {
                            return;
                        }
                        if (popUpWin) {
                            if (!TwsWin.isShowing & !MainActivity.visible) {
                                Intent popupIntent = new Intent(appContext, TwsWin.class);
                                popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(popupIntent);
                            }
                        }
                    } catch (Exception ignored) {
                        return;
                    }
                    if (airMode == 0) {
                        airPodsMode = isAirPodsDevice(result.getDevice());
                    } else if (airMode == 1) {
                        airPodsMode = false;
                    } else if (airMode == 2) {
                        airPodsMode = true;
                    }
                    if (airPodsMode) {
                        airPodsMode = true;
                        try {
                            // Hex characters 12 and 13 are the bud levels, ordered by isLeftFirst,
                            // which still reads character 10.
                            final String data = bytesToHex(result.getScanRecord().getManufacturerSpecificData(76));
                            String leftPodS, rightPodS;
                            if (isLeftFirst(data)) {
                                leftPodS = "" + data.charAt(12);
                                rightPodS = "" + data.charAt(13);
                            } else {
                                leftPodS = "" + data.charAt(13);
                                rightPodS = "" + data.charAt(12);
                            }
                            // Here character 15 is the case level and 14 the charging bits.
                            final String casePodS = "" + data.charAt(15);
                            final String podStatus = "" + data.charAt(14);
                            leftLevel = Integer.parseInt(leftPodS, 16) * 10;
                            if (leftLevel > 100) {
                                leftLevel = 127;
                            }
                            rightLevel = Integer.parseInt(rightPodS, 16) * 10;
                            if (rightLevel > 100) {
                                rightLevel = 127;
                            }
                            caseLevel = Integer.parseInt(casePodS, 16) * 10;
                            if (caseLevel > 100) {
                                caseLevel = 127;
                            }
                            final int status = Integer.parseInt(podStatus, 16);
                            leftCharging = (status & 1) != 0;
                            rightCharging = (status & 2) != 0;
                            caseCharging = (status & 4) != 0;
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    } else {
                        /* TWS stuff */
                        airPodsMode = false;
                        try {
                            // Payload byte 1 is the version. Values below 0x0F end handling before
                            // the reset timer and the broadcast.
                            packetVersion = manufacturerData[1];
                            if (packetVersion < 0x0F) {
                                return;
                            }
                            // Offsets are the legacy ones minus 4: right at 12, left at 13, case
                            // at 14, flags at 15.
                            leftLevel = manufacturerData[13];
                            rightLevel = manufacturerData[12];
                            caseLevel = manufacturerData[14];
                            caseFlags = manufacturerData[15];
                            // The same sign-bit decoding as the legacy path. For example, 0x32 is
                            // 50, so the level is 50% and not charging.
                            if (leftLevel < 0) {
                                leftCharging = true;
                                leftLevel = (leftLevel + 256) & 127;
                            } else {
                                leftCharging = false;
                            }
                            if (rightLevel < 0) {
                                rightCharging = true;
                                rightLevel = (rightLevel + 256) & 127;
                            } else {
                                rightCharging = false;
                            }
                            if (caseLevel < 0) {
                                caseCharging = true;
                                caseLevel = (caseLevel + 256) & 127;
                            } else {
                                caseCharging = false;
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                    // Only packets that get past the version check push the reset back, so a
                    // stream of low-version packets still lets the reset fire.
                    handler.removeCallbacks(delayedReset);
                    handler.postDelayed(delayedReset, 3500);
                    try {
                        final int rssi = result.getRssi();
                        String alias = BluetoothServiceHelper.getDeviceAlias(result.getDevice());
                        if (alias != null) {
                            name = alias;
                        }
                        final String deviceName = name;
                        final String address = result.getDevice().getAddress();
                        final int bondState = result.getDevice().getBondState();
                        pairedDevice = (bondState == BluetoothDevice.BOND_BONDED);
                        // Same auto-pair rule: stronger than -40 dBm, the auto_Pair preference on,
                        // a named and unbonded device.
                        boolean canAutoPair = (rssi > -40) & autoPair;
                        if (canAutoPair & (deviceName != null & (result.getDevice().getBondState() == BluetoothDevice.BOND_NONE))) {
                            Toast.makeText(TWSService.this, "Pairing canceled  " + deviceName, Toast.LENGTH_LONG).show();
                            pairDevice(result.getDevice());
                            pairedDevice = false;
                            ignoreScans = true;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ignoreScans = false;
                                }
                            }, 2500);
                        }
                        if (result.getDevice().getBondState() == BluetoothDevice.BOND_BONDING) {
                            if (pairToastReady) {
                                pairToastReady = false;
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(TWSService.this, "Pairing  " + deviceName, Toast.LENGTH_LONG).show();
                                        pairToastReady = true;
                                    }
                                }, 2500);
                            }
                            pairedDevice = false;
                        }

                        caseOpen = true;
                        Intent dataIntent = new Intent("mag.com.battery.tws");
                        dataIntent.setPackage(getPackageName());
                        dataIntent.putExtra("btTWSMessage", 4576);
                        dataIntent.putExtra("levelR", rightLevel);
                        dataIntent.putExtra("levelL", leftLevel);
                        dataIntent.putExtra("levelC", caseLevel);
                        dataIntent.putExtra("statR", rightCharging);
                        dataIntent.putExtra("statL", leftCharging);
                        dataIntent.putExtra("statC", caseCharging);
                        dataIntent.putExtra("levelRssi", rssi);
                        dataIntent.putExtra("leName", deviceName);
                        dataIntent.putExtra("leAddress", address);
                        dataIntent.putExtra("caseStat", caseOpen);
                        dataIntent.putExtra("caseParam", caseFlags);
                        dataIntent.putExtra("pairDev", pairedDevice);
                        dataIntent.putExtra("isAirPods", airPodsMode);
                        dataIntent.putExtra("ble_data", manufacturerData);
                        sendBroadcast(dataIntent);
                        // ScanRecord usually returns a fresh array each time, so the comparison is
                        // by content. Equal bytes skip the notification work.
                        if (Arrays.equals(manufacturerData, lastData)) {
                            return;
                        }
                        lastData = manufacturerData;
                        if (startupPending) {
                            startupPending = false;
                            showLaunchNotification(TWSService.this, "TWS", "battery level", "starting");
                        }
                        Intent launchIntent = new Intent(TWSService.this, MainActivity.class);
                        launchIntent.setAction(Intent.ACTION_MAIN);
                        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.tws_notif);
                        if (leftLevel != 127) {
                            contentView.setTextViewText(R.id.leftPodText, leftLevel + "%");
                        } else {
                            contentView.setTextViewText(R.id.leftPodText, "?");
                        }
                        if (rightLevel != 127) {
                            contentView.setTextViewText(R.id.rightPodText, rightLevel + "%");
                        } else {
                            contentView.setTextViewText(R.id.rightPodText, "?");
                        }
                        if (caseLevel != 127) {
                            contentView.setTextViewText(R.id.podCaseText, caseLevel + "%");
                        } else {
                            contentView.setTextViewText(R.id.podCaseText, "?");
                        }
                        if ((caseFlags & 9) == 8) {
                            if (leftCharging & rightCharging) {
                                contentView.setImageViewResource(R.id.podCaseImg, R.drawable.case1);
                            }
                            if (leftCharging & !rightCharging) {
                                contentView.setImageViewResource(R.id.podCaseImg, R.drawable.case2);
                            }
                            if (!leftCharging & rightCharging) {
                                contentView.setImageViewResource(R.id.podCaseImg, R.drawable.case3);
                            }
                            if (!leftCharging & !rightCharging) {
                                contentView.setImageViewResource(R.id.podCaseImg, R.drawable.case4);
                            }
                        }
                        if ((caseFlags & 9) == 9) {
                            contentView.setImageViewResource(R.id.podCaseImg, R.drawable.case0);
                        }
                        showBatteryNotification(launchIntent, TWSService.this, contentView);
                    } catch (Throwable ignored) {
                    }
                }
            };
        }
        // Throws when bluetoothAdapter is null. startScanning and stopScanning catch that failure.
        BluetoothLeScanner scanner = this.bluetoothAdapter.getBluetoothLeScanner();
        if (shouldScan) {
            try {
                // Flushing and stopping first ensures a repeated start does not register the same
                // callback twice. Errors are ignored because no earlier scan may exist.
                scanner.flushPendingScanResults(this.scanCallback);
                scanner.stopScan(this.scanCallback);
            } catch (Exception e) {
            }
            try {
                // The empty filter list means no filtering, so every advertisement reaches
                // onScanResult.
                scanner.startScan(new ArrayList(), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), this.scanCallback);
                return;
            } catch (Exception e) {
                return;
            }
        }
        // The stop path runs only when shouldScan is false, because the start path always returns
        // above.
        try {
            scanner.flushPendingScanResults(this.scanCallback);
            scanner.stopScan(this.scanCallback);
        } catch (Exception e) {
        }
    }


    /**
     * createBond is looked up and called through reflection. Any failure, such as a missing method
     * or a security error, is swallowed.
     */
    private void pairDevice(BluetoothDevice device) {
        try {
            Method createBond = device.getClass().getMethod("createBond", (Class[]) null);
            createBond.invoke(device, (Object[]) null);
        } catch (Exception e) {
        }

    }

    /**
     * Runs the reset on a new thread every time. The delay argument is passed to BatteryResetTask,
     * whose constructor does not store it.
     */
    public void resetBatteryState(Context context, int delay) {
        new Thread(new BatteryResetTask(delay)).start();
    }

    /**
     * Tells receivers that the buds are gone by broadcasting zeroed levels and an empty name and
     * address. It also re-arms startupPending so the next packet posts the launch notification
     * again.
     */
    public final class BatteryResetTask implements Runnable {

        public BatteryResetTask(int delay) {
        }

        @Override
        public void run() {

            // Raises this worker thread to audio-urgent priority before broadcasting.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            // These fields are written from the worker thread without synchronization while scan
            // callbacks may also be writing them.
            startupPending = true;
            pendingUpdate = false;
            Intent dataIntent = new Intent("mag.com.battery.tws");
            dataIntent.setPackage(getPackageName());
            try {
                dataIntent.putExtra("btTWSMessage", 4576);
                dataIntent.putExtra("levelR", 0);
                dataIntent.putExtra("levelL", 0);
                dataIntent.putExtra("levelC", 0);
                dataIntent.putExtra("statR", false);
                dataIntent.putExtra("statL", false);
                dataIntent.putExtra("statC", false);
                dataIntent.putExtra("levelRssi", 0);
                dataIntent.putExtra("leName", "");
                dataIntent.putExtra("leAddress", "");
                dataIntent.putExtra("caseStat", false);

                sendBroadcast(dataIntent);

                // Clearing TwsWin.isShowing allows the next qualifying packet to open the popup
                // again.
                TwsWin.isShowing = false;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds the same battery layout as the scan paths from the current fields, then posts it
     * under id 117 with the given title, text and tap intent. It does nothing when notifShow is
     * false.
     */
    public void showNotification(Context context, String title, String message, Intent tapIntent) {
        loadPreferences(context);
        if (notifShown) {
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.tws_notif);
            if (leftLevel != 127) {
                contentView.setTextViewText(R.id.leftPodText, leftLevel + "%");
            } else {
                contentView.setTextViewText(R.id.leftPodText, "?");
            }
            if (rightLevel != 127) {
                contentView.setTextViewText(R.id.rightPodText, rightLevel + "%");
            } else {
                contentView.setTextViewText(R.id.rightPodText, "?");
            }
            if (caseLevel != 127) {
                contentView.setTextViewText(R.id.podCaseText, caseLevel + "%");
            } else {
                contentView.setTextViewText(R.id.podCaseText, "?");
            }

            if ((caseFlags & 9) == 8) {
                if (leftCharging & rightCharging) {
                    contentView.setImageViewResource(R.id.podCaseImg, R.drawable.case1);
                }
                if (leftCharging & !rightCharging) {
                    contentView.setImageViewResource(R.id.podCaseImg, R.drawable.case2);
                }
                if (!leftCharging & rightCharging) {
                    contentView.setImageViewResource(R.id.podCaseImg, R.drawable.case3);
                }
                if (!leftCharging & !rightCharging) {
                    contentView.setImageViewResource(R.id.podCaseImg, R.drawable.case4);
                }
            }
            if ((caseFlags & 9) == 9) {
                contentView.setImageViewResource(R.id.podCaseImg, R.drawable.case0);
            }

            // On API 26 and later the "bttws" channel is created with low importance on every
            // call, before the builder is bound to it.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder;
            // Older versions use the channel-less builder constructor.
            if (Build.VERSION.SDK_INT >= 26) {

                String id = "bttws";
                String name = "Bluetooth TWS";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                notificationManager.createNotificationChannel(mChannel);
                builder = new NotificationCompat.Builder(context, "bttws");
                builder.setOngoing(true);
                builder.setSmallIcon(R.mipmap.tws_notification_icon);
                builder.setPriority(5);
                builder.setContentTitle(title);
            } else {
                builder = new NotificationCompat.Builder(context);
                builder.setOngoing(true);
                builder.setSmallIcon(R.mipmap.tws_notification_icon);
                builder.setContentTitle(title);
                builder.setPriority(2);
            }

            builder.setContentText(message);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(tapIntent);
            // The tap intent is wrapped in a TaskStackBuilder pending intent with request code 0
            // and FLAG_UPDATE_CURRENT. Later notifications therefore refresh its extras instead of
            // creating a second intent.
            builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setCustomContentView(contentView);
            builder.setCustomBigContentView(contentView);

            // Id 117 is shared with the foreground notification from onCreate and with
            // showBatteryNotification, so each post replaces the previous one.
            notificationManager.notify(117, builder.build());

        }
    }


    /**
     * Saves keystart = 3 both in preferences and as an extra on the MainActivity intent. The
     * arguments are shifted: with ("TWS", "battery level", "starting") the notification title is
     * "battery level" and the text is "starting", and title is never used.
     */
    public void showLaunchNotification(Context context, String title, String message, String cmd) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putInt("keystart", 3);
        edit.apply();
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.putExtra("keystart", 3);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Passes this service rather than the context argument as the Context.
        showNotification(TWSService.this, message, cmd, launchIntent);


    }


    /**
     * Posts the RemoteViews the caller prepared, with the given tap intent, under id 117. It reads
     * notifShow again, so turning it off suppresses updates while scanning continues.
     */
    public void showBatteryNotification(Intent tapIntent, Context context, RemoteViews contentView) {
        loadPreferences(context);
        if (notifShown) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder;

            if (Build.VERSION.SDK_INT >= 26) {

                String id = "bttws";
                String name = "Bluetooth TWS";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel(id, name, importance);
                notificationManager.createNotificationChannel(mChannel);
                builder = new NotificationCompat.Builder(context, "bttws");
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            builder.setOngoing(true);
            builder.setSmallIcon(R.mipmap.tws_notification_icon);
            // The title and text are fixed strings; the custom layout carries the battery values.
            builder.setContentTitle("TWS or TwsWin");
            builder.setContentText("get battery level");

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(tapIntent);
            builder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setCustomContentView(contentView);
            builder.setCustomBigContentView(contentView);

            // Replaces whatever id 117 currently shows, including the foreground notification.
            notificationManager.notify(117, builder.build());

        }
    }


    /**
     * Binding is not supported; the service only runs through start commands.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets up the notification channel, the foreground notification on API 26+, the
     * InfoWidget.actionTws receiver and the Bluetooth state receiver. Scanning itself starts only
     * in onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Cancelling 117 first clears a notification left over from an earlier instance.
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(117);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            String id = "bttws";
            String name = "Bluetooth TWS";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            notificationManager.createNotificationChannel(mChannel);

            builder = new NotificationCompat.Builder(this, "bttws");
            builder.setOngoing(true);
            builder.setSmallIcon(R.mipmap.tws_notification_icon);

            builder.setPriority(5);
            builder.setContentTitle("TWS - AirPods");
            // Only API 26 and later call startForeground. On older versions the builder is
            // configured but never posted.
            startForeground(117, builder.build());
        } else {
            builder = new NotificationCompat.Builder(this);
            builder.setOngoing(true);
            builder.setSmallIcon(R.mipmap.tws_notification_icon);
            builder.setContentTitle("TWS - AirPods");
            builder.setPriority(2);
        }

        try {


            // Unregistering any previous receiver keeps a second onCreate on the same object from
            // leaving two registrations. Failures are ignored by the enclosing catch.
            if (closeReceiver != null) {
                TWSService.this.unregisterReceiver(closeReceiver);
            }
            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.tws_notif);
            Intent buttonIntent = new Intent();
            buttonIntent.setAction(InfoWidget.actionTws);
            PendingIntent tapIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.laytws_notif, tapIntent);
            // On the InfoWidget.actionTws action it closes system dialogs, stores keystart = 3 and
            // opens MainActivity in a new task. The new task flag is needed because the context is
            // not an activity.
            closeReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    Intent closeDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    context.sendBroadcast(closeDialogs);
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    edit.putInt("keystart", 3);
                    edit.apply();

                    Intent launchIntent = new Intent(context, MainActivity.class);
                    launchIntent.putExtra("keystart", 3);

                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(launchIntent);

                }
            };
            IntentFilter filterClose = new IntentFilter();

            filterClose.addAction(InfoWidget.actionTws);
            this.registerReceiver(closeReceiver, filterClose);
        } catch (Exception e) {
        }


        // Listens for adapter on and off changes and for ACL connects and disconnects, all of
        // which restart the scanner.
        final IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentfilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        intentfilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        try {
            unregisterReceiver(stateReceiver);
        } catch (Throwable ignored) {

        }
        // Any earlier registration was removed just above, so only this receiver instance stays
        // registered.
        stateReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                BluetoothDevice btdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    // Turning off or already off both stop the scan. btReady then records that a
                    // later STATE_ON needs a restart.
                    if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                        stopScanning();
                        btReady = false;
                    }
                    // STATE_ON starts scanning only when btReady is false, which avoids a
                    // duplicate start when the adapter is already known to be ready.
                    if (state == BluetoothAdapter.STATE_ON) {
                        if (btReady == false) {
                            startScanning();
                        }
                        btReady = true;
                    }
                }

                // Each ACL connect or disconnect does a full stop and start. stopScanning zeroes
                // the levels, so they read 0 until the next packet.
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                    stopScanning();
                    startScanning();
                }
                if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                        || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)) {
                    stopScanning();
                    startScanning();
                }
            }
        };
        try {
            registerReceiver(stateReceiver, intentfilter);
        } catch (Throwable t) {
        }
        // Marks Bluetooth as ready when the adapter is already on. A missing adapter throws here
        // and is ignored.
        try {
            BluetoothManager btManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            if (btAdapter.isEnabled()) {
                btReady = true;
            }

        } catch (Exception ignored) {
        }

    }

    /**
     * Receivers are unregistered first, so no state change can restart scanning while the service
     * is torn down.
     */
    @Override
    public void onDestroy() {
        try {
            if (stateReceiver != null) {
                unregisterReceiver(stateReceiver);
            }
        } catch (Exception ignored) {
        }
        try {
            if (closeReceiver != null) {
                unregisterReceiver(closeReceiver);
            }
        } catch (Exception ignored) {
        }
        // stopScanning runs right after this and sets btReady back to false.
        btReady = true;
        stopScanning();
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(117);
        running = false;
        super.onDestroy();
        stopSelf();
    }

    /**
     * Sets appContext, which the scan callbacks require, and re-arms the launch notification
     * before starting the scan. Each repeated start command flushes and restarts the scan.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {

        startupPending = true;
        appContext = getApplicationContext();
        running = true;
        // Swallows every failure, so the service can be running while no scan is active.
        startScanning();

        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // service calls onStartCommand again, which resumes scanning.
        return START_STICKY;
    }

    /**
     * Delegates to Service without changing the behaviour.
     */
    @Override
    public ComponentName startForegroundService(Intent service) {
        return super.startForegroundService(service);
    }


}
