/*
 * Keeps a list of Bluetooth device states, starts a battery-level monitor for each device it is
 * asked to refresh, and relays the monitors' progress, levels and failures as broadcasts, a saved
 * preference and optional speech. onCreate builds the list from bonded devices under the write
 * lock. It then requests a HEADSET profile proxy whose listener marks connected devices, refreshes
 * the devices already connected, and starts a periodic refresh on a one-thread scheduler. Each
 * onStartCommand posts notification 154 and, when the intent carries a device, refreshes it.
 * refreshDevice skips a device whose connecting flag is already set, and ServiceLevelListener
 * clears that flag on a level, a failure or the 20 s timeout, so each read must end through one of
 * these before the next can start. The devices list and the ReadWriteLock are shared by the
 * scheduler thread, Bluetooth callbacks and the main thread.
 */
package com.lordevo.huawei.btmusic.batt.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Process;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.BluetoothMusic;
import com.lordevo.huawei.btmusic.MainActivity;
import com.lordevo.huawei.btmusic.R;
import com.lordevo.huawei.btmusic.batt.speak.TtsSpeakTask;
import com.lordevo.huawei.btmusic.device.BluetoothDeviceState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Main controller Service of the application. Starts and stops monitors for Bluetooth devices and collects reported battery levels and failures.
 */
public final class BatteryBTService extends Service {

    /**
     * Runs on the scheduler thread once per sync interval and refreshes every device that is
     * connected or locked. Devices listed under devices.lesm are locked in initDevices, so they
     * are refreshed on each run even when not connected.
     */
    class LevelRefreshTask implements Runnable {
        final BatteryBTService service;

        LevelRefreshTask(BatteryBTService batteryBTService) {
            this.service = batteryBTService;
        }

        @Override
        public void run() {
            // Iterates the shared list without taking the lock; refreshDevice takes the write lock
            // itself for each device it starts.
            for (BluetoothDeviceState device : this.service.devices) {
                if (device.isConnected() || device.isLocked()) {
                    this.service.refreshDevice(device.getDevice());
                }
            }
        }
    }

    /**
     * Receives the HEADSET proxy requested in connectProfileProxy. The proxy arrives
     * asynchronously, after connectProfileProxy has returned.
     */
    class ProfileServiceListener implements BluetoothProfile.ServiceListener {
        final BatteryBTService service;

        ProfileServiceListener(BatteryBTService batteryBTService) {
            this.service = batteryBTService;
        }

        @Override
        public void onServiceConnected(int i, BluetoothProfile bluetoothProfile) {
            // The proxy is stored so that connectProfileProxy and onDestroy can close it later;
            // each device it reports as connected is marked connected and gets a read started.
            BatteryBTService.this.profile = bluetoothProfile;
            for (BluetoothDevice device : BatteryBTService.this.profile.getConnectedDevices()) {
                this.service.getOrAddDevice(device).setConnected(true);
                this.service.refreshDevice(device);
            }
        }

        @Override
        public void onServiceDisconnected(int i) {
            if (BatteryBTService.this.profile != null) {
                // Only the proxy is closed; the profile field still holds the reference
                // afterwards.
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, BatteryBTService.this.profile);
            }
        }
    }

    /**
     * One instance is made for every monitor built by createMonitor or createReflectiveMonitor. It
     * turns monitor callbacks into device-state changes, broadcasts on both the
     * mag.com.batt.Message and mag.com.battery.Level actions, a saved level and optional speech.
     */
    class ServiceLevelListener implements LevelListener {

        ServiceLevelListener(BatteryBTService batteryBTService) {
            // Sets the priority of whichever thread constructs the listener, which is the thread
            // running refreshDevice, to -19. Both creators pass the outer service, so owner ends
            // up pointing at this same instance.
            Process.setThreadPriority(-19);
            BatteryBTService.this.owner = batteryBTService;
        }

        @Override
        public void onProgress(BluetoothDeviceState bluetoothDeviceState, int progress) {
            // The progress value is first handed to the device state, before the timeout check and
            // the broadcasts.
            bluetoothDeviceState.notifyState(progress);
            // Only the first progress report arms the timeout. While MainActivity.levelTimeoutArmed
            // stays true, later progress reports do not schedule another one.
            if (!MainActivity.levelTimeoutArmed) {
                MainActivity.levelTimeoutArmed = true;
                Looper mainLooper = Looper.getMainLooper();

                // After 20000 ms, if no level has arrived (onLevelChanged clears the flag),
                // HfpClient connections are allowed again, the device may be read again, and
                // progress -1 is broadcast on both actions.
                new Handler(mainLooper).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(MainActivity.levelTimeoutArmed) {
                            MainActivity.levelTimeoutArmed = false;
                            HfpClient.connectAllowed = true;
                            bluetoothDeviceState.setConnecting(false);
                                try {
                                    Intent newIntent = new Intent("mag.com.batt.Message");
                                    newIntent.putExtra("btMessage", 7577);
                                    newIntent.putExtra("progress", -1);
                                    BatteryBTService.this.sendBroadcast(newIntent);
                                } catch (Exception e) {
                                }
                                try {
                                    Intent newIntent = new Intent("mag.com.battery.Level");
                                    newIntent.putExtra("btMessage", 7577);
                                    newIntent.putExtra("progress", -1);
                                    BatteryBTService.this.sendBroadcast(newIntent);
                                } catch (Exception e) {
                                }
                        }
                    }
                }, 20000);

            }

            // Each progress value goes out on both actions with btMessage 7577. Each send is
            // wrapped separately, so a failure sending the first broadcast does not stop the
            // second.
            try {
                Intent newIntent = new Intent("mag.com.batt.Message");
                newIntent.putExtra("btMessage", 7577);
                newIntent.putExtra("progress", progress);
                BatteryBTService.this.sendBroadcast(newIntent);
            } catch (Exception e) {
            }
            try {
                Intent newIntent = new Intent("mag.com.battery.Level");
                newIntent.putExtra("btMessage", 7577);
                newIntent.putExtra("progress", progress);
                BatteryBTService.this.sendBroadcast(newIntent);
            } catch (Exception e) {
            }
        }

        @Override
        public void onFailed(BluetoothDeviceState bluetoothDeviceState, int errorCode) {
            // The write lock is reentrant and lets a writer also take the read lock. Because of
            // that, the nested refreshDevice call below can lock again on this thread, including
            // getOrAddDevice's read lock.
            BatteryBTService.this.owner.lock.writeLock().lock();
            try {
                // Clearing the connecting state and resetting the notified state to 0 lets a later
                // refreshDevice start a new read for this device.
                bluetoothDeviceState.clearConnecting(-1);
                bluetoothDeviceState.notifyState(0);
                bluetoothDeviceState.setConnecting(false);
                // For error codes 3, 4 and 5 the device is marked inactive and a new read starts
                // at once. Connecting was cleared just above, so refreshDevice does not skip it,
                // unless the device is ready.
                if (errorCode == 3 || errorCode == 5 || errorCode == 4) {
                    bluetoothDeviceState.setActive(false);
                    BatteryBTService.this.owner.refreshDevice(bluetoothDeviceState.getDevice());
                }
                // The lock is released on the normal path and, after any Throwable, in the catch,
                // which also swallows the error.
                BatteryBTService.this.owner.lock.writeLock().unlock();
            } catch (Throwable ignored) {
                BatteryBTService.this.owner.lock.writeLock().unlock();
            }
        }

        @Override
        public void onLevelChanged(BluetoothDeviceState bluetoothDeviceState, int level) {
            // The last level is saved under levelBT in the default preferences, asynchronously
            // through apply.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BatteryBTService.this.getApplicationContext());
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("levelBT", level);
            editor.apply();

            // Clearing levelTimeoutArmed makes the pending 20 s timeout do nothing when it fires.
            // Clearing connecting lets the next refresh of this device start.
            BluetoothMusic.audioRoutable = false;
            MainActivity.levelTimeoutArmed = false;
            bluetoothDeviceState.setConnecting(false);

            // The level goes out on both actions with btMessage 7576, each send guarded on its
            // own.
            Intent intent = new Intent("mag.com.batt.Message");
            try{
                intent.putExtra("btMessage", 7576);
                intent.putExtra("level",level);
                BatteryBTService.this.sendBroadcast(intent);
            }catch(Exception ignored){}
            intent = new Intent("mag.com.battery.Level");
            try{
                intent.putExtra("btMessage", 7576);
                intent.putExtra("level",level);
                BatteryBTService.this.sendBroadcast(intent);
            }catch(Exception ignored){}
            TtsSpeakTask.enabled = true;
            // Speech runs only when the switchspeak preference is on and
            // BluetoothMusic.isRepeatDue returns true. In that case recordTreak is called with -1
            // before a TtsSpeakTask is run with the level.
            if(sp.getBoolean("switchspeak", false)) {
                if(BluetoothMusic.isRepeatDue(getApplicationContext(),0)){
                    BluetoothMusic.recordTreak(getApplicationContext(), -1);
                    TtsSpeakTask mTtsTask = new TtsSpeakTask();
                    mTtsTask.configure(getApplicationContext(),level);
                    mTtsTask.execute();
                }
            }
            // Removes notification 154, the id onStartCommand posts. On Android O and later this
            // blocks the calling thread for 500 ms first.
            BatteryBTService.this.dismissNotification(BatteryBTService.this.getApplicationContext(), 154);
        }

        @Override
        public void onDeviceIdle(BluetoothDeviceState bluetoothDeviceState) {
        }
    }

    /**
     * handsfreeUuid is the UUID ReflectiveHeadsetMonitor passes to HfpClient.connect.
     */
    public static final UUID headsetUuid = UUID.fromString("00001108-0000-1000-8000-00805F9B34FB");
    public static final UUID handsfreeUuid = UUID.fromString("0000111E-0000-1000-8000-00805F9B34FB");

    // Parsed at class load; the results are not kept.
    static {
        ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("00001112-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB");
        ParcelUuid.fromString("0000111F-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Set by each ServiceLevelListener constructor; onFailed uses its lock and refreshDevice.
     */
    BatteryBTService owner;
    /**
     * Null until initDevices assigns it. Being volatile makes that assignment visible to the
     * scheduler and Bluetooth callback threads.
     */
    private volatile List<BluetoothDeviceState> devices;
    @Nullable
    NotificationCompat.Builder notification = null;
    public BluetoothProfile profile;
    /**
     * Replaced by restartSyncScheduler, and shut down there and in onDestroy.
     */
    private ScheduledThreadPoolExecutor scheduler;
    private BatterySettings settings;
    /**
     * Guards additions to devices and the connecting transitions in refreshDevice and onFailed.
     */
    private ReadWriteLock lock = new ReentrantReadWriteLock();


    /**
     * Complete and immediately dismiss notification about reading battery status.
     * @param ctx       Application context
     * @param notificationId   notification id
     */
    public void dismissNotification(Context ctx, int notificationId) {
        // Does nothing below Android O. Otherwise it waits 500 ms, leaves the foreground state
        // with its notification removed, and cancels the given id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            SystemClock.sleep(500L);
            NotificationManager nm = (NotificationManager)ctx.getSystemService(NOTIFICATION_SERVICE);
            stopForeground(true);
            nm.cancel(notificationId);
        }
    }
    @Override
    public ComponentName startForegroundService(Intent service) {
        return super.startForegroundService(service);
    }

    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Each call builds a new GATT reader with a new ServiceLevelListener, so monitors do not share
     * listener instances.
     */
    private DeviceMonitor createMonitor(BluetoothDeviceState bluetoothDeviceState) {
        return new GattBatteryReader(getApplicationContext(), new ServiceLevelListener(this));
    }

    /**
     * Returns the listed state object for the device, and appends a new one first if none is
     * equal.
     */
    private BluetoothDeviceState getOrAddDevice(BluetoothDevice bluetoothDevice) {
        Iterator it;

        lock.readLock().lock();
        it = this.devices.iterator();
            while (it.hasNext() && !bluetoothDevice.equals(((BluetoothDeviceState) it.next()).getDevice())) {
                }
        lock.readLock().unlock();

        // The result comes from this write-locked part. A new state is compared through contains
        // and indexOf, which rely on BluetoothDeviceState equality. If an equal entry is listed,
        // that entry is returned and the new object is dropped, so a device seen twice keeps the
        // state added first. A newly added device listed in devices.ignored is marked ready, and
        // refreshDevice then skips it.
        lock.writeLock().lock();
        BluetoothDeviceState bluetoothDeviceState = new BluetoothDeviceState(bluetoothDevice);
        try {
            if (!this.devices.contains(bluetoothDeviceState)) {

                this.devices.add(bluetoothDeviceState);
                if (this.settings.getIgnoredDevices().contains(bluetoothDevice.getAddress())) {
                    bluetoothDeviceState.setReady(true);
                }
            } else {
                bluetoothDeviceState = this.devices.get(this.devices.indexOf(bluetoothDeviceState));
            }
            this.lock.writeLock().unlock();
            return bluetoothDeviceState;
        } catch (Throwable ignored) {
            this.lock.writeLock().unlock();
            return bluetoothDeviceState;
        }
    }

    /**
     * Any earlier proxy is closed before a new one is requested; the new one reaches
     * ProfileServiceListener later. Exceptions are swallowed, so the service keeps running without
     * a proxy.
     */
    private void connectProfileProxy(BluetoothManager bluetoothManager) {
        try {
            if (this.profile != null) {
                bluetoothManager.getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, this.profile);
            }
            bluetoothManager.getAdapter().getProfileProxy(this, new ProfileServiceListener(this), BluetoothProfile.HEADSET);
        } catch (Exception e) {
        }
    }

    /**
     * A settings object is created on every call. The devices list is built only once, because of
     * the unlocked null check followed by a second check under the write lock.
     */
    private void initDevices() {
        this.settings = new BatterySettings(getApplicationContext());
        if (this.devices == null) {
            lock.writeLock().lock();
            try {
                if (this.devices == null) {
                    BluetoothManager bluetoothManager = getBluetoothManager();
                    // Asks the adapter to turn Bluetooth on before reading bonded devices.
                    bluetoothManager.getAdapter().enable();
                    this.devices = new ArrayList();
                    Set<String> ignoredDevices = this.settings.getIgnoredDevices();
                    Set<String> lesmDevices = this.settings.getLesmDevices();
                    for (BluetoothDevice bluetoothDevice : bluetoothManager.getAdapter().getBondedDevices()) {
                        BluetoothDeviceState bluetoothDeviceState = new BluetoothDeviceState(bluetoothDevice);
                        this.devices.add(bluetoothDeviceState);
                        if (ignoredDevices.contains(bluetoothDevice.getAddress())) {
                            bluetoothDeviceState.setReady(true);
                        }
                        if (lesmDevices.contains(bluetoothDevice.getAddress())) {
                            bluetoothDeviceState.lock();
                        }
                    }
                    // The list must exist before these steps, because the connected-device load
                    // and the proxy listener both go through getOrAddDevice.
                    connectProfileProxy(bluetoothManager);
                    loadConnectedDevices(bluetoothManager);
                    restartSyncScheduler();
                }
                this.lock.writeLock().unlock();
            } catch (Throwable ignored) {
                this.lock.writeLock().unlock();
            }
        }
    }

    /**
     * Ready or already-connecting devices return at once. The connecting flag is checked again
     * under the write lock, so two threads refreshing the same device cannot both start a monitor.
     */
    private void refreshDevice(BluetoothDevice bluetoothDevice) {
        BluetoothDeviceState deviceState = getOrAddDevice(bluetoothDevice);
        if (!deviceState.isConnecting() && !deviceState.isReady()) {
            this.lock.writeLock().lock();
            try {
                if (!deviceState.isConnecting()) {
                    deviceState.notifyState(5);
                    deviceState.clearConnecting(-1);
                    // Connecting stays true until ServiceLevelListener clears it on a level, a
                    // failure or the timeout.
                    deviceState.setConnecting(true);
                    DeviceMonitor deviceMonitor = null;
                    // Devices with a hands-free or headset UUID use the reflective headset monitor.
                    // Other Low Energy devices use the GATT reader. Any other device resets to
                    // state 0 straight away.
                    if (deviceState.hasHandsfreeUuid() || deviceState.hasHeadsetUuid()) {
                        deviceMonitor = createReflectiveMonitor(deviceState);
                    } else if (deviceState.isLowEnergy()) {
                        deviceMonitor = createMonitor(deviceState);
                    }
                    if (deviceMonitor != null) {
                        cancelTimer(deviceState);
                        // Any earlier timer for the device is cancelled before a new Timer
                        // replaces it.
                        deviceState.setTimer(new Timer());
                        // Connecting was set true just above, so this check normally passes and
                        // stop runs on the new monitor before start. For ReflectiveHeadsetMonitor,
                        // whose reader is still null at this point, stop does nothing.
                        if (deviceState.isConnecting()) {
                            this.lock.writeLock().lock();
                            try {
                                if (deviceState.isConnecting()) {
                                    deviceMonitor.stop(deviceState);
                                }
                                this.lock.writeLock().unlock();
                            } catch (Throwable ignored) {
                                this.lock.writeLock().unlock();
                            }
                        }
                        deviceMonitor.start(deviceState);
                    } else {
                        deviceState.notifyState(0);
                        deviceState.setConnecting(false);
                    }
                }
                this.lock.writeLock().unlock();
            } catch (Throwable ignored) {
                this.lock.writeLock().unlock();
            }
        }
    }

    private void loadConnectedDevices(BluetoothManager bluetoothManager) {
        // Every device reported connected for profile 8 is marked connected and active before its
        // read is started.
        for (BluetoothDevice bluetoothDevice : bluetoothManager.getConnectedDevices(8)) {
            BluetoothDeviceState deviceState = getOrAddDevice(bluetoothDevice);
            deviceState.setConnected(true);
            deviceState.setActive(true);
            refreshDevice(bluetoothDevice);
        }
    }

    /**
     * Both cancel and purge are applied to the old timer, and only when the device has one.
     */
    private void cancelTimer(BluetoothDeviceState bluetoothDeviceState) {
        Timer timer = bluetoothDeviceState.getTimer();
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    private DeviceMonitor createReflectiveMonitor(BluetoothDeviceState bluetoothDeviceState) {
        // Like createMonitor, each call gives the new monitor its own ServiceLevelListener.
        return new ReflectiveHeadsetMonitor(getApplicationContext(), new ServiceLevelListener(this), false);
    }

    /**
     * A scheduler is made only when the interval is above 0, and the first run comes one full
     * interval after the start. With the default "180", refreshes run 180 minutes after init and
     * every 180 minutes after that. A value of 0 or less leaves no scheduler running, and any
     * earlier one is shut down.
     */
    private void restartSyncScheduler() {
        if (this.scheduler != null) {
            this.scheduler.shutdown();
        }
        if (this.settings.getSyncFrequencyMinutes() > 0) {
            this.scheduler = new ScheduledThreadPoolExecutor(1);
            this.scheduler.scheduleAtFixedRate(new LevelRefreshTask(this), (long) this.settings.getSyncFrequencyMinutes(), (long) this.settings.getSyncFrequencyMinutes(), TimeUnit.MINUTES);
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is used only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Builds the device list and starts the proxy, connected-device reads and scheduler on the
        // first create.
        initDevices();
    }

    @Override
    public void onDestroy() {
        // Closes the headset proxy and stops the periodic refreshes; a failure closing the proxy
        // is swallowed.
        try {
            if (this.profile != null) {
                BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, this.profile);
            }
        } catch (Exception e) {
        }
        if (this.scheduler != null) {
            this.scheduler.shutdown();
        }
        super.onDestroy();
        stopSelf();
        System.gc();
    }

    /**
     * Opens a GATT connection to the device. After a successful service discovery, the device is
     * marked active and connected and then refreshed; the connection is closed after discovery.
     */
    private void discoverGattServices(final BluetoothDevice bluetoothDevice) {
        // Passing false for autoConnect makes this a direct connection attempt and not a
        // background one.
        bluetoothDevice.connectGatt(this, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
                super.onConnectionStateChange(bluetoothGatt, status, newState);
                // Status 0 is success. State 2 is connected, so services are discovered. State 0
                // is disconnected, and any other status an error, so the GATT client is closed.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        bluetoothGatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        bluetoothGatt.close();
                    }
                } else {
                    bluetoothGatt.close();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
                super.onServicesDiscovered(bluetoothGatt, status);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    BluetoothDeviceState deviceState = BatteryBTService.this.getOrAddDevice(bluetoothDevice);
                    deviceState.setActive(true);
                    deviceState.setConnected(true);
                    BatteryBTService.this.refreshDevice(bluetoothDevice);
                }
                // The GATT client is closed after every discovery result, success or not.
                bluetoothGatt.close();
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A timeout posted earlier finds the flag false and does nothing, unless a later progress
        // report arms it again.
        MainActivity.levelTimeoutArmed = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                // create the NotificationChannel
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Low importance keeps the status notification quiet.
                NotificationChannel mChannel = new NotificationChannel("btbattery", "Bluetooth Battery", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(mChannel);
                // create the notification
                NotificationCompat.Builder nb = new NotificationCompat.Builder(this, "btbattery");
                nb.setOngoing(false);
                nb.setSmallIcon(R.drawable.notifspeak);
                nb.setContentTitle("Bluetooth Battery level");
                nb.setContentText("Check battery");
                notification = nb;
                // Posted under id 154, the same id dismissNotification cancels once a level
                // arrives.
                notificationManager.notify(154, notification.build());
            } catch (Exception ignored) {
            }
        }

        // The device to read comes from the device.extra parcelable; with none, only the
        // notification is posted.
        BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("device.extra");
        if (bluetoothDevice != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On Android O and later the service runs in the foreground under notification 154
                // while the read is pending.
                startForeground(154, notification.build());
            }
            // For a device flagged device.new, a GATT discovery runs as well; on success it
            // refreshes the device again. refreshDevice skips the device while a read is already
            // in progress.
            if (Boolean.valueOf(intent.getBooleanExtra("device.new", false))) {
                discoverGattServices(bluetoothDevice);
            }
            refreshDevice(bluetoothDevice);
        }
        // START_NOT_STICKY: the system does not restart the service after killing it unless a new
        // start intent arrives.
        return START_NOT_STICKY;
    }

}
