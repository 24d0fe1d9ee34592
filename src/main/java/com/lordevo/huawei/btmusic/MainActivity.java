/*
 * Runs the app's main screen: a four-page tab pager, Bluetooth and media volume sliders, a power
 * switch that starts or stops the BluetoothMusic service, and a banner ad. onCreate applies the
 * saved theme, takes the start page and power state, and starts or stops TWSService according to a
 * saved flag. onStart publishes this activity through static fields and rebuilds the banner.
 * onResume rebuilds the pager, reloads volumes and settings, and starts background services whose
 * running flags are off. Settings live in the default SharedPreferences, shared with services and
 * widgets, and public static fields carry state between this activity, its fragments and
 * receivers.
 */
package com.lordevo.huawei.btmusic;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.banner.BannerView;
import com.lordevo.huawei.btmusic.batt.service.BatteryBTService;
import com.lordevo.huawei.btmusic.batt.service.HfpClient;
import com.lordevo.huawei.btmusic.booster.BoostWidget;
import com.lordevo.huawei.btmusic.booster.Booster;
import com.lordevo.huawei.btmusic.booster.BoosterService;
import com.lordevo.huawei.btmusic.bluetooth.ProfileConnector;
import com.lordevo.huawei.btmusic.tws.BtTwsFragment;
import com.lordevo.huawei.btmusic.tws.TWSService;
import com.lordevo.huawei.btmusic.tws.TWS_permiss;
import com.lordevo.huawei.btmusic.ui.BtDeviceAdapter;
import com.lordevo.huawei.btmusic.ui.CustomPager;
import com.lordevo.huawei.btmusic.ui.TabPagerAdapter;

import java.io.File;
import java.util.Locale;

/**
 * Activity handles its own view clicks and slider touches; a single onClick and a single onTouch
 * dispatch on the view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnTouchListener, View.OnClickListener {

    public static boolean levelTimeoutArmed;
    /**
     * Theme index read in onCreate, 0 to 3 for the known styles; public and static, so it can be
     * read without an activity reference.
     */
    public static int themeIndex = 0;
    /**
     * Reassigned on every setupViewPager call, so it points at the tab strip of the most recently
     * resumed instance.
     */
    public static TabLayout tabLayout;
    public static boolean hfpWatchdogArmed = false;
    /**
     * Index of the page to open first, from the "keystart" preference in onCreate or from an
     * incoming intent's extras; setupViewPager reads it, and 0 means the first page.
     */
    public static int keyStart = 0;
    /**
     * True until the first onResume has run, and recreate also clears it.
     */
    public static Boolean firstLaunch = true;
    /**
     * Set true in onStart and false in onPause and onDestroy.
     */
    public static boolean visible;
    private BluetoothListFragment deviceFragment;
    /**
     * Replaced by a new instance on every setupViewPager call; the power switch refreshes
     * whichever instance is current.
     */
    private PageThreeFragment settingsFragment;
    private BtTwsFragment twsFragment;
    private Switch onOffSwitch;
    public boolean headsetProfileEnabled;
    public boolean a2dpProfileEnabled;
    String btHeadAddress;
    public String btHeadName;
    /**
     * Cached stream levels and limits filled by readVolumes; the slider touch handler writes
     * progress back into btVolume and volume before applying them.
     */
    private int btVolume = 0;
    private int btVolumeMax = 0;
    private int volumeMax = 0;
    private int volume = 0;
    /**
     * Mirrors the power switch and is stored as "flagPower" by savePowerState; onCreate always
     * sets it to true.
     */
    public boolean powerOn;
    /**
     * Loaded from "startLEService"; onCreate uses it to decide whether TWSService should be
     * started or stopped.
     */
    public boolean startLeService;
    public Context appContext;

    private BannerView bannerView;
    private FrameLayout adContainer;
    /**
     * Attached to every new banner created in onStart; a load failure is logged with the SDK's
     * error code.
     */
    private AdListener adListener = new AdListener() {
        @Override public void onAdLoaded() {
            // Called when an ad is loaded successfully.
        }
        @Override public void onAdFailed(int errorCode) {
            // Called when an ad fails to be loaded.
            showAdStatus(String.format(Locale.ROOT,"Ad failed to load with error code %d.",
                    errorCode));
            Log.d("ADScode",String.format(Locale.ROOT,"Ad failed to load with error code %d.",
                    errorCode));
        }
        @Override public void onAdOpened() {
            // Called when an ad is opened.
            showAdStatus(String.format("Ad opened "));
        }
        @Override public void onAdClicked() {
            // Called when a user taps an ad.
        }
        @Override public void onAdLeave() {
            // Called when an ad leaves an app.
        }
        @Override public void onAdClosed() {
            // Called when an ad is closed.
        }

    };
    /**
     * Inflates the custom action-bar view and anchors it vertically centred at the right edge; its
     * reset and Bluetooth icons route to onClick. It must run after setSupportActionBar, since
     * getSupportActionBar's result is used without a null check.
     */
    private void setupActionBar() {
        final ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        ActionBar.LayoutParams layoutParams =
                new ActionBar.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER_VERTICAL | Gravity.RIGHT
                );
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.action_bar, null);
        actionBarView.setRight(50);
        actionBar.setCustomView(actionBarView, layoutParams);

        ImageView imageView = actionBarView.findViewById(R.id.imgActReset);
        imageView.setOnClickListener(this);
        ImageView imgActBt = actionBarView.findViewById(R.id.imgActBt);
        imgActBt.setOnClickListener(this);
        // Asks for the options menu to be rebuilt now that the bar has changed.
        invalidateOptionsMenu();

    }
    private void showAdStatus(final String message) {
    }

    /**
     * Answers from each service's own public static running flag instead of asking the system,
     * matching the class name against fixed strings; any other class yields false, which makes
     * callers try to start it.
     */
    private boolean isServiceRunning(Class<?> serv) {
        String check = serv.getName();
        if (check.equals("com.lordevo.huawei.btmusic.tws.TWSService")) return TWSService.running;
        if (check.equals("com.lordevo.huawei.btmusic.booster.BoosterService")) return BoosterService.running;
        if (check.equals("com.lordevo.huawei.btmusic.BluetoothMusic")) return BluetoothMusic.serviceRunning;
        return false;
    }

    /**
     * Wipes every preferences file in the app's shared_prefs directory in two passes. First each
     * file, named without ".xml", is opened through getSharedPreferences and cleared with a
     * synchronous commit, so instances already held in memory also see empty values. Then, after a
     * 100 ms pause, the XML files are deleted. Any exception, including a null listing when the
     * directory is missing, is swallowed and the remaining work stops.
     */
    public static void clearAppData(Context context) {
        try {
            File prefsDir = new File(context.getFilesDir().getParent() + "/shared_prefs/");
            String[] prefFiles = prefsDir.list();
            for (int i = 0; i < prefFiles.length; i++) {
                SharedPreferences sharedPreferences = context.getSharedPreferences(
                        prefFiles[i].replace(".xml", ""), Context.MODE_PRIVATE);
                sharedPreferences.edit().clear().commit();
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            for (int i = 0; i < prefFiles.length; i++) {
                new File(prefsDir, prefFiles[i]).delete();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Fills btHeadAddress from preferences with an empty default, which the battery-service
     * methods treat as no saved device.
     */
    private void loadHeadAddress(Context _context) {
        SharedPreferences _settings = PreferenceManager.getDefaultSharedPreferences(_context);
        btHeadAddress = _settings.getString("btHeadAddress", "");

    }

    /**
     * Returns true only when all four checks pass: coarse location is granted (assumed below API
     * 23), location is switched on, the network/GPS provider condition holds, and overlay
     * permission is granted (assumed below API 29). The non-short-circuit & evaluates every check.
     */
    private boolean checkPermissions() {
        boolean locationGranted, locationOn, providersOk, overlayAllowed;
        locationGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= 28) {
            LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            locationOn = lm != null && lm.isLocationEnabled();
        } else {
            // Below API 28 the secure LOCATION_MODE setting is read; if the read fails, mode stays
            // 0, the OFF value, so location counts as off.
            int mode = 0;
            try {
                mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Throwable ignore) {
            }
            locationOn = mode != Settings.Secure.LOCATION_MODE_OFF;
        }

        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        providersOk = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) | !lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            overlayAllowed = Settings.canDrawOverlays(this);
        else overlayAllowed = true;
        return locationGranted & locationOn & providersOk & overlayAllowed;
    }

    /**
     * Refreshes the device name, profile flags and TWS start flag; it runs in onCreate and again
     * on every onResume so changes made elsewhere are picked up.
     */
    private void loadSettings() {
        SharedPreferences _settings = PreferenceManager.getDefaultSharedPreferences(this);
        btHeadName = _settings.getString("btHeadName", "...");
        headsetProfileEnabled = _settings.getBoolean("blPROFILE_HEADSET", false);
        a2dpProfileEnabled = _settings.getBoolean("blPROFILE_A2DP", false);
        startLeService = _settings.getBoolean("startLEService", false);
    }

    private int getThemeMode() {
        SharedPreferences _settings = PreferenceManager.getDefaultSharedPreferences(this);
        return _settings.getInt("mytheme", 0);
    }

    /**
     * Records profile 1 as the last requested connection, then disconnects and reconnects it, so a
     * connect always starts from a dropped link.
     */
    public void connectHeadsetProfile(Context _context) {
        saveProfileConnect(this, 1);
        ProfileConnector pc = new ProfileConnector(_context);
        pc.disconnectProfile(1);
        pc.connectProfile(1);

    }

    /**
     * commit writes synchronously, so the value is stored before the caller moves on to the
     * connector.
     */
    protected void saveProfileConnect(Context _context, int profile) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_context).edit();
        editor.putInt("profileConnect", profile);
        editor.commit();
    }

    /**
     * apply writes asynchronously; the caller does not wait for the disk write.
     */
    protected void saveVolumeSwitch(Context _context, boolean _enable) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_context).edit();
        editor.putBoolean("switchVolCom", _enable);
        editor.apply();
    }

    /**
     * A null title leaves the toolbar untouched; otherwise the text is set and the toolbar is
     * registered again as the support action bar.
     */
    public void setToolbarTitle(String title, String subtitle) {

        if (title != null) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle(title);
            toolbar.setSubtitle(subtitle);

            setSupportActionBar(toolbar);
        }
    }

    public void disconnectAllProfiles(Context con) {
        ProfileConnector pc = new ProfileConnector(con);
        pc.disconnectProfile(1);
        pc.disconnectProfile(2);
    }

    /**
     * Broadcasts a progress on/off flag with the fixed "btMessage" code on the app's message
     * action; send failures are ignored.
     */
    public void sendProgressBroadcast(Context context, boolean enable) {
        Intent btIntent = new Intent("mag.com.net.auto_bt.Message");
        try {
            btIntent.putExtra("btMessage", 4546);
            btIntent.putExtra("progress", enable);
            context.sendBroadcast(btIntent);
        } catch (Exception ex) {
        }
    }

    /**
     * Same sequence as connectHeadsetProfile for profile 2: the choice is stored, then a
     * disconnect is followed by a connect.
     */
    public void connectA2dpProfile(Context context) {
        saveProfileConnect(this, 2);
        ProfileConnector pc = new ProfileConnector(context);
        pc.disconnectProfile(2);
        pc.connectProfile(2);

    }

    /**
     * Drops profile 2 and then profile 1 without storing any preference.
     */
    public void resetProfiles(Context context) {
        ProfileConnector pc = new ProfileConnector(context);
        pc.disconnectProfile(2);
        pc.disconnectProfile(1);

    }

    /**
     * Restarts BatteryBTService for the saved headset. stopBatteryService runs first, then the
     * BluetoothDevice for btHeadAddress is passed as "device.extra" with "device.new" set to true.
     * An empty address does nothing, and exceptions inside the try are ignored.
     */
    public void startBatteryService(Context context) {
        stopBatteryService(context);
        if (!(btHeadAddress.equals(""))) {
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothDevice dev = adapter.getRemoteDevice(btHeadAddress);
                Intent serviceIntent = new Intent();
                Intent service;

                if (Build.VERSION.SDK_INT >= 26) {

                    ComponentName name = new ComponentName(context.getPackageName(), BatteryBTService.class.getName());
                    serviceIntent.putExtra("device.extra", dev);
                    serviceIntent.putExtra("device.new", true);
                    service = new Intent(context, BatteryBTService.class).putExtra("device.extra", dev);
                } else {
                    service = new Intent(context, BatteryBTService.class).putExtra("device.extra", dev);
                }
                service = service.putExtra("device.new", true);
                // Plain startService is used on every API level.
                context.startService(service);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds the same device intent as startBatteryService and stops the service with it; nothing
     * happens when no address is saved.
     */
    public void stopBatteryService(Context context) {
        if (!(btHeadAddress.equals(""))) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice dev = adapter.getRemoteDevice(btHeadAddress);
            Intent service = new Intent(context, BatteryBTService.class).putExtra("device.extra", dev)
                    .putExtra("device.new", true);
            context.stopService(service);
        }
    }

    /**
     * Persists the current powerOn value asynchronously.
     */
    protected void savePowerState(Context _context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_context).edit();
        editor.putBoolean("flagPower", powerOn);
        editor.apply();
    }

    /**
     * Disables only when the adapter is on; a missing adapter or a refused call is ignored.
     */
    public void disableBluetooth() {
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.disable();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Enables only when the adapter is off; failures are ignored the same way.
     */
    public void enableBluetooth() {
        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.enable();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity through the same path as the home button.
        closeActivity();
    }


    @Override
    public void onClick(View w) {
        // Views from the custom action bar and from the main layout share this handler; each id
        // gets its own test, so one click runs one branch.
        int id = w.getId();
        if (id == R.id.imgActReset) showResetDialog();
        if (id == R.id.imgActBt) openBluetoothSettings();
        if (id == R.id.imageHelpA) startActivity(new Intent(this, Help.class));
        if (id == R.id.imageVolume) {
            try {
                Intent soundIntent = new Intent();
                soundIntent.setAction(Settings.ACTION_SOUND_SETTINGS);
                startActivity(soundIntent);
            } catch (Exception ex) {
            }
        }
        // Opens the Booster screen in a new task, then refreshes the booster widgets even if the
        // launch failed.
        if (id == R.id.img_on_off_booster) {
            try {
                Intent intent = new Intent();
                intent.setClass(this, Booster.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ex) {
            }
            BoostWidget.refreshWidgets(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Raises the main thread to urgent-audio priority before any setup.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        super.onCreate(savedInstanceState);
        // A voice-command launch only restarts the battery service and finishes; finish marks the
        // activity for closing, but the rest of onCreate still runs.
        String assist = getIntent().getAction();
        if (assist != null) {
            if (assist.equals("android.intent.action.VOICE_COMMAND")) {
                loadHeadAddress(this);
                startBatteryService(this);
                finish();
            }
        }
        // The theme must be set before setContentView; values outside 0 to 3 keep the manifest
        // theme.
        themeIndex = getThemeMode();
        switch (themeIndex) {
            case 0:
                setTheme(R.style.AppThemeDark);
                break;
            case 1:
                setTheme(R.style.AppTheme);
                break;
            case 2:
                setTheme(R.style.AppThemeWhite);
                break;
            case 3:
                setTheme(R.style.AppThemeBleak);
                break;
        }
        setContentView(R.layout.activity_main);

        adContainer = findViewById(R.id.adView);

        try {
            // Asks the user to switch Bluetooth on with request code 1; a missing adapter throws
            // and is ignored.
            if (BluetoothAdapter.getDefaultAdapter().isEnabled() == false) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        } catch (Exception ex) {
        }
        // set connectAllowed
        HfpClient.connectAllowed = true;
        // Consumes the one-shot "keystart" page index: it is read, reset to 0 with commit, and
        // kept in keyStart. Example: a stored 3 opens the TWS page once, and the next launch opens
        // page 0.
        try {
            SharedPreferences _settings = PreferenceManager.getDefaultSharedPreferences(this);
            int storedStart = _settings.getInt("keystart", 0);
            SharedPreferences.Editor editor = _settings.edit();
            editor.putInt("keystart", 0);
            editor.commit();
            keyStart = storedStart;
        } catch (Exception ex) {
            keyStart = 0;
        }
        // The toolbar is registered here because setupActionBar reads getSupportActionBar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarTitle(getString(R.string.app_name), "");

        setupActionBar();
        appContext = this;
        // Every launch forces the power state on and saves it, whatever was stored before.
        powerOn = true;
        savePowerState(this);
// checking if set as assistant
        try {
            // Finds the app that handles voice commands and stores "switchVolCom" as true only
            // when its label equals a fixed app label; if nothing resolves, the null result throws
            // and the setting is left as it was.
            Intent intent = new Intent(Intent.ACTION_VOICE_COMMAND);
            PackageManager pm = this.getPackageManager();
            String assistantName = pm.getApplicationLabel(
                    pm.resolveActivity(intent, 0).activityInfo.applicationInfo).toString();

            if (assistantName.equals("Bluetooth Music")) {
                saveVolumeSwitch(this, true);
            } else {
                saveVolumeSwitch(this, false);
            }
        } catch (Exception ignore) {
        }
        //widget update
        InfoWidget.updateWidgets(appContext);
        BoostWidget.refreshWidgets(appContext);
        InfoWidgetBatsmall.updateWidgets(appContext);

        onOffSwitch = findViewById(R.id.switchOn);
        // Since powerOn was just set to true, the switch always starts checked with the "on" text.
        onOffSwitch.setText(powerOn ? R.string.onoff1 : R.string.onoff2);
        onOffSwitch.setChecked(powerOn);
        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning on saves the state, refreshes the info widget and starts BluetoothMusic,
                // as a foreground service from API 26.
                if (isChecked) {
                    powerOn = true;
                    savePowerState(appContext);
                    InfoWidget.updateWidgets(appContext);
                    onOffSwitch.setText(R.string.onoff1);
                    if (Build.VERSION.SDK_INT >= 26)
                        startForegroundService(new Intent(getApplicationContext(), BluetoothMusic.class));
                    else
                        startService(new Intent(getApplicationContext(), BluetoothMusic.class));

                } else {
                    // Turning off stops the service through both the application and base context
                    // and clears its static running flag directly. It then drops profile 2, waits
                    // 100 ms, drops profile 1, clears both connect flags and hides progress. The
                    // sleeps block the UI thread for about 300 ms in total.
                    powerOn = false;
                    savePowerState(appContext);
                    InfoWidget.updateWidgets(appContext);
                    onOffSwitch.setText(R.string.onoff2);

                    try {
                        stopService(new Intent(getApplicationContext(), BluetoothMusic.class));
                        stopService(new Intent(getBaseContext(), BluetoothMusic.class));
                    } catch (Exception e) {
                    }
                    BluetoothMusic.serviceRunning = false;
                    ProfileConnector pc = new ProfileConnector(appContext);
                    pc.disconnectProfile(2);
                    SystemClock.sleep(100);
                    pc.disconnectProfile(1);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
                    editor.putBoolean("connectHeadset", false);
                    editor.putBoolean("connectPhone", false);
                    editor.apply();
                    sendProgressBroadcast(appContext, false);
                    SystemClock.sleep(200);
                }
                // Refreshes the page-three fragment 500 ms after either branch; settingsFragment comes
                // from the latest setupViewPager call in onResume.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        settingsFragment.refresh();
                    }
                }, 500);

            }
        });


        // Loaded here so that startLeService is current for the TWS decision below.
        loadSettings();

        // With the flag on, a TWSService not reported running is stopped and started again; with
        // it off, a running one is stopped.
        if (startLeService) {
            if (!(isServiceRunning(TWSService.class))) {
                try {
                    stopService(new Intent(getApplicationContext(), TWSService.class));
                } catch (Exception e) {
                }
                startService(new Intent(getApplicationContext(), TWSService.class));
            }
        } else {
            if (isServiceRunning(TWSService.class)) {
                stopService(new Intent(MainActivity.this, TWSService.class));
            }
        }

        // Both sliders report touches to onTouch, which applies the level to the audio stream.
        findViewById(R.id.seekBarBT).setOnTouchListener(this);
        findViewById(R.id.seekBarVolume).setOnTouchListener(this);
        readVolumes();
        SeekBar seek = findViewById(R.id.seekBarBT);
        seek.setMax(btVolumeMax);
        seek = findViewById(R.id.seekBarVolume);
        seek.setMax(volumeMax);

        ImageView imgVolume = findViewById(R.id.imageVolume);
        imgVolume.setOnClickListener(this);
        ImageView imageView = findViewById(R.id.img_on_off_booster);
        imageView.setOnClickListener(this);
        imageView = findViewById(R.id.imageHelpA);
        imageView.setOnClickListener(this);

    }

    /**
     * bannerView is null if onStart never ran; the catch absorbs that, and any destroy failure,
     * before the normal teardown.
     */
    @Override
    protected void onDestroy() {
        visible = false;
        try {
            bannerView.destroy();
        } catch (Exception ignored) {
        }
        super.onDestroy();
        System.gc();
    }

    /**
     * When an existing instance is relaunched, keyStart is taken from the extras (0 when the key
     * is absent); the next onResume opens that page through setupViewPager.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            keyStart = extras.getInt("keystart");
            intent.putExtra("keystart", 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button closes the activity and the item is still passed on to the superclass.
        if (id == android.R.id.home) closeActivity();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    /**
     * Rebuilds the pager with fresh fragments every time and reloads slider ranges and positions.
     * It starts BluetoothMusic when its flag says it is not running, and starts BoosterService
     * after initAudioEffects when "bboost" is set. An exception skips the remaining steps, but
     * super.onResume still runs.
     */
    @Override
    protected void onResume() {
        try {
            setupViewPager();
            readVolumes();
            // Gives the page-three fragment a static reference to this activity.
            PageThreeFragment.hostActivity = this;
            SeekBar seek = findViewById(R.id.seekBarBT);
            seek.setMax(btVolumeMax);
            seek.setProgress(btVolume);
            seek = findViewById(R.id.seekBarVolume);
            seek.setMax(volumeMax);
            seek.setProgress(volume);
            loadSettings();
            if (!(isServiceRunning(BluetoothMusic.class))) {
                if (Build.VERSION.SDK_INT >= 26)
                    startForegroundService(new Intent(getApplicationContext(), BluetoothMusic.class));
                else
                    startService(new Intent(getApplicationContext(), BluetoothMusic.class));
            }
            SharedPreferences _settings = PreferenceManager.getDefaultSharedPreferences(this);
            if(_settings.getBoolean("bboost", false) & !(isServiceRunning(BoosterService.class))){
                BoosterService.initAudioEffects(this);
                startService(new Intent(this, BoosterService.class));
            }
        } catch (Exception e) {
        }
        super.onResume();
        firstLaunch = false;

    }

    @Override
    protected void onStart() {
        // Publishes this instance to BluetoothReceiver, BtDeviceAdapter and App, then replaces the
        // banner: the container is emptied and any old banner is destroyed before a new one is
        // added, so each start holds exactly one ad view.
        super.onStart();
        visible = true;

        BluetoothReceiver.mainActivity = this;
        BtDeviceAdapter.activity = this;
        App.getInstance().register(this);
        FrameLayout adParent = findViewById(R.id.adView);
        adParent.removeAllViews();
        if (bannerView != null) {
            adContainer.removeView(bannerView);
            bannerView.destroy();
        }
        bannerView = new BannerView(getApplicationContext());
        // Set the ad unit ID and ad dimensions.
        bannerView.setAdId(getString(R.string.banner_ad_id));
        bannerView.setBannerAdSize(BannerAdSize.BANNER_SIZE_360_57);
        // Add the HUAWEI Ads SDK-provided BannerView to your app page.
        adContainer.addView(bannerView);
        AdParam adParam = new AdParam.Builder().build();
        // The ad request is sent before the listener is attached.
        bannerView.loadAd(adParam);
        bannerView.setAdListener(adListener);
    }

    /**
     * On down and move events, copies the slider's progress into the cached level and applies it
     * to the stream; returning false lets the SeekBar handle the touch itself.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {

            case R.id.seekBarBT:
                if (event.getAction() == MotionEvent.ACTION_MOVE | event.getAction() == MotionEvent.ACTION_DOWN) {
                    SeekBar sb = findViewById(R.id.seekBarBT);
                    btVolume = sb.getProgress();
                    applyBtVolume();
                }
                return false;
            case R.id.seekBarVolume:
                if (event.getAction() == MotionEvent.ACTION_MOVE | event.getAction() == MotionEvent.ACTION_DOWN) {
                    SeekBar sb = findViewById(R.id.seekBarVolume);
                    volume = sb.getProgress();
                    applyMediaVolume();
                }
                return false;
        }
        return false;

    }

    // Stream 6 is the Bluetooth SCO stream, which has no public AudioManager constant.
    public void readVolumes() {
        // Reads current levels and limits fresh from AudioManager; the callers set slider ranges
        // and positions from these fields.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        btVolume = audioManager.getStreamVolume(6);
        btVolumeMax = audioManager.getStreamMaxVolume(6);
        volumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Finishes the activity, then requests a garbage collection.
     */
    public void closeActivity() {
        finish();
        System.gc();
    }

    /**
     * Cancel does nothing. OK wipes all preferences, stops BluetoothMusic and BoosterService,
     * resets widget state and restarts Bluetooth, which ends the process. If the styled dialog
     * builder throws, a default builder is used instead.
     */
    public void showResetDialog() {

        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                clearAppData(appContext);
                stopService(new Intent(appContext, BluetoothMusic.class));
                stopService(new Intent(appContext, BoosterService.class));
                resetBluetooth();
                InfoWidget.connecting = false;
                InfoWidget.updateWidgets(appContext);
                BoostWidget.refreshWidgets(appContext);

            }
        };

        AlertDialog.Builder adb;
        try {
            adb = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        } catch (Exception ex) {
            adb = new AlertDialog.Builder(this);
        }

        String message = this.getString(R.string.messag1);
        adb.setTitle("Reset").setMessage(message)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .setPositiveButton(android.R.string.ok, okListener)
                .create();
        adb.show();

    }

    @Override
    public void recreate() {
        // Clears firstLaunch before every recreate, so a recreated activity is never treated as a
        // first launch.
        if (firstLaunch) {
            firstLaunch = false;
        }
        super.recreate();

    }

    /**
     * Turns Bluetooth off, then 4000 ms later on the main thread turns it back on, blocks for 1500
     * ms and ends the process with System.exit(0), about 5.5 s in all.
     */
    public void resetBluetooth() {
        disableBluetooth();
        Toast.makeText(appContext, "Reset Bluetooth", Toast.LENGTH_LONG).show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                enableBluetooth();
                SystemClock.sleep(1500);
                System.exit(0);
            }
        }, 4000);

    }

    /**
     * Writes btVolume to the slider and to stream 6 with the UI and sound flags; the
     * adjustStreamVolume call with direction 0 shows the volume panel again without changing the
     * level. Errors are ignored.
     */
    public void applyBtVolume() {
        try {
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            SeekBar sb = findViewById(R.id.seekBarBT);
            sb.setProgress(btVolume);
            audioManager.setStreamVolume(6, btVolume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            audioManager.adjustStreamVolume(6, 0, AudioManager.FLAG_SHOW_UI);

        } catch (Exception ex) {
        }
    }

    /**
     * Same steps as applyBtVolume for the music stream, using volume.
     */
    public void applyMediaVolume() {
        try {
            final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            SeekBar sb = findViewById(R.id.seekBarVolume);
            sb.setProgress(volume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);

        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the system Bluetooth settings; a missing settings screen is ignored.
     */
    public void openBluetoothSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        } catch (Exception ignored) {
        }
    }

    /**
     * The order in which pages are added fixes the indices used elsewhere: 0 status, 1 device
     * list, 2 main page, 3 TWS. The pager opens on page keyStart, and any exception leaves the
     * pager as it was.
     */
    public void setupViewPager() {
        try {
            CustomPager viewPager = findViewById(R.id.container);
            viewPager.clearOnPageChangeListeners();
            tabLayout = findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);

            TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
            adapter.addFragment(new BluetoothStatusFragment(), getString(R.string.pfam1));
            adapter.addFragment(deviceFragment = new BluetoothListFragment(), getString(R.string.pfam2));
            adapter.addFragment(settingsFragment = new PageThreeFragment(), getString(R.string.pfam3));
            adapter.addFragment(twsFragment = new BtTwsFragment(), "TWS or AirPods");

            viewPager.setAdapter(adapter);

            if (MainActivity.keyStart != 3) {
                viewPager.setCurrentItem(keyStart);
            } else {
                viewPager.setCurrentItem(3);
            }

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int page) {
                    try {
                        // Selecting page 3 checks location and overlay permissions; if any check
                        // fails, TWSService's running flag is cleared and the TWS_permiss screen
                        // opens in a new task.
                        if (page == 3) {
                            if (!(checkPermissions())) {
                                TWSService.running = false;
                                Intent intent = new Intent();
                                intent.setClass(MainActivity.this, TWS_permiss.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);

                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

}
