/*
 * Shows the battery, case, name, address and signal details that a scanning service broadcasts
 * about nearby wireless earbuds, and lets the user change the scan settings kept in the default
 * shared preferences. onCreateView inflates either a no-LE layout or the main layout, loads the
 * preferences, and attaches switches and click handlers that point back to this fragment. Loading
 * the preferences also starts or stops TWSService to match the saved switch. onResume registers a
 * receiver for the service's broadcast, and onPause unregisters it. Each accepted message
 * refreshes the views, stores new raw payloads for an email report and shows an unpair button for
 * the reported address. The airMode, autoPair, popupEnabled and notifEnabled fields mirror
 * preference keys and are written back by savePreferences.
 */
package com.lordevo.huawei.btmusic.tws;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.BluetoothMusic;
import com.lordevo.huawei.btmusic.MainActivity;
import com.lordevo.huawei.btmusic.R;
import com.lordevo.huawei.btmusic.booster.BoosterService;

import java.lang.reflect.Method;
import java.util.Arrays;

public class BtTwsFragment extends Fragment implements View.OnClickListener {
    /**
     * Copied from the "pairDev" extra of each accepted broadcast; decides whether the unpair
     * button is shown.
     */
    boolean pairDev = false;
    /**
     * Last non-empty address received; it stays null until one arrives and is what the unpair
     * button targets.
     */
    String leAddress = null ;
    private byte[] bleData = null ;
    /**
     * Previous payload, compared by content so that only consecutive repeats are skipped. For
     * example, payloads A, A, B, A add three report entries.
     */
    private byte[] lastBleData = null ;
    String leName ;
    private boolean autoPair=false;
    private boolean popupEnabled=true;
    private boolean notifEnabled=true;
    /**
     * Selected mode, 0 to 2, matching textCheck1 to textCheck3.
     */
    private int airMode=0;
    /**
     * Read from "startLEService" in loadPreferences; the scan switch writes that key but does not
     * update this field.
     */
    public boolean leServiceEnabled;
    /**
     * At most one help popup; it is set to null whenever it is dismissed, so the next
     * showHelpPopup builds a new one.
     */
    private PopupWindow helpPopup;
    /**
     * Hex payloads collected for the report, each ending in " |\r\n"; onCreateView resets it to
     * null.
     */
    private String reportText;
    private BroadcastReceiver statusReceiver;
    public View rootView;
    /**
     * Hidden until the first broadcast that carries a payload.
     */
    TextView reportButton ;
    TextView pairRemoveButton ;

    /**
     * Picks a plain or charging icon from a percentage, where 127 means unknown. The receiver
     * passes each bud's or the case's level with its status flag as charging. Example: 100 with
     * charging true gives decade 10 and the charging 100% icon. For -5, truncation gives 0, so the
     * 20% icon is used.
     */
    static Drawable getBatteryDrawable(Resources res, int value, boolean charging) {
        // 127 marks an unknown battery level
        if (value==127)
            return res.getDrawable(R.drawable.ic_battery_unknown);
        // Integer division maps a percentage to a decade, e.g. 47 -> 4 (30% icon), 100 -> 10.
        // Values outside -9..109 fall through both switches to the unknown icon.
        int levelBat = value / 10 ;
        if (!charging) {
            switch (levelBat) {
                case 2:
                case 1:
                case 0:
                    return res.getDrawable(R.drawable.ic_battery_20);
                case 3:
                case 4:
                    return res.getDrawable(R.drawable.ic_battery_30);
                case 5:
                    return res.getDrawable(R.drawable.ic_battery_50);
                case 6:
                case 7:
                    return res.getDrawable(R.drawable.ic_battery_60);
                case 8:
                    return res.getDrawable(R.drawable.ic_battery_80);
                case 9:
                    return res.getDrawable(R.drawable.ic_battery_90);
                case 10:
                    return res.getDrawable(R.drawable.ic_battery_100);
            }
        } else {
            switch (levelBat) {
                case 2:
                case 1:
                case 0:
                    return res.getDrawable(R.drawable.ic_battery_charging_20);
                case 3:
                case 4:
                    return res.getDrawable(R.drawable.ic_battery_charging_30);
                case 5:
                    return res.getDrawable(R.drawable.ic_battery_charging_50);
                case 6:
                case 7:
                    return res.getDrawable(R.drawable.ic_battery_charging_60);
                case 8:
                    return res.getDrawable(R.drawable.ic_battery_charging_80);
                case 9:
                    return res.getDrawable(R.drawable.ic_battery_charging_90);
                case 10:
                    return res.getDrawable(R.drawable.ic_battery_charging_100);
            }
        }
        // Reached for any decade the switches do not list, e.g. 110 or -10.
        return res.getDrawable(R.drawable.ic_battery_unknown);
    }
    /**
     * Writes each byte as two lowercase hex digits followed by "h, ". For example, {0x07,
     * (byte)0xA1} gives "07h, a1h, ", with the trailing separator kept. Formatter treats a
     * negative byte as unsigned, so there are always two digits. An empty array gives "".
     */
    public static String bytesToHex(byte data[])
    {
        StringBuilder result = new StringBuilder();
        for (byte datum : data) {
            result.append(String.format("%02x", datum)).append("h, ");
        }
        return result.toString();
    }

    /**
     * The caller hides the unpair button before this runs. Only the failure path shows it again
     * here; a later broadcast with pairDev set also shows it.
     */
    private void removeBond(BluetoothDevice device) {
        // removeBond is a hidden API, so it is called via reflection. When it fails or refuses,
        // the button comes back and a toast says so.
        try {
            Method removeBond = device.getClass().getMethod("removeBond");
            // invoke returns an Object that is cast to Boolean; a false result is handled the same
            // as an exception.
            if (!(Boolean) removeBond.invoke(device))
                throw new Exception("removeBond refused");
        }
        catch (Exception e) {
            pairRemoveButton.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), getActivity().getString(R.string.tws_unpair_failed), Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Relies on each service's static running flag rather than querying the system; any
     * class not listed reports false.
     */
    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        // Matching is done on the fully qualified name string, so a renamed or moved service class
        // falls through to false.
        if (serviceClass.getName().equals("com.lordevo.huawei.btmusic.tws.TWSService"))
            return TWSService.running;
        if (serviceClass.getName().equals("com.lordevo.huawei.btmusic.booster.BoosterService"))
            return BoosterService.running;
        if (serviceClass.getName().equals("com.lordevo.huawei.btmusic.BluetoothMusic"))
            return BluetoothMusic.serviceRunning;
        return false;


    }
    /**
     * Upper-cases only the first character. For example, "maker" gives "Maker" and "Maker x" is
     * returned unchanged. null and "" both give "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Must run after rootView holds the main layout, because it looks up the scan switch. It
     * checks that switch before onCreateView attaches its listener, so setChecked here does not
     * run the listener's start and stop logic. Instead, this method itself brings TWSService in
     * line with the saved flag.
     */
    private void loadPreferences(Context _context) {
        // Load the settings from the default shared preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(_context);
        airMode = preferences.getInt("modeAir", 0);
        autoPair = preferences.getBoolean("auto_Pair", false);
        popupEnabled= preferences.getBoolean("pop_upWin", true);
        notifEnabled= preferences.getBoolean("notifShow", true);
        leServiceEnabled= preferences.getBoolean("startLEService", false);
        Switch switStart = rootView.findViewById(R.id.switStartScan);
        switStart.setChecked(leServiceEnabled);
        if (leServiceEnabled) {
            if (!isServiceRunning(TWSService.class , _context)) {
                // From API 26 the service is started as a foreground service; an exception from
                // that call is caught and ignored, and the switch stays checked.
                if (Build.VERSION.SDK_INT >= 26) {
                    try {
                        _context.startForegroundService(new Intent(_context, TWSService.class));
                    }
                    catch (Exception e){ }
                } else {

                    _context.startService(new Intent(getActivity().getApplicationContext(), TWSService.class));
                }
            }
        } else {
            if (isServiceRunning(TWSService.class , _context)) {
                _context.stopService(new Intent(getActivity().getApplicationContext(), TWSService.class));
            }
        }
    }
    /**
     * The adapter is null on devices without Bluetooth; discovery is cancelled only when one is in
     * progress.
     */
    private void stopDiscovery() {
        final BluetoothAdapter adapter = ((BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter != null) {
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
            }
        }
    }
    /**
     * Not running on the BLE check: statusReceiver stays null when onResume returned early, so the
     * unregister is skipped.
     */
    @Override public void onPause() {
        MainActivity.visible = false;

        // The receiver is registered in onResume(), so it is unregistered here to pair with it.
        if (statusReceiver != null)
            getActivity().unregisterReceiver(statusReceiver);
        // "keystart" is reset to 0 with commit, which writes synchronously before the pause
        // completes.
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putInt("keystart", 0);
            editor.commit();
        } catch (Exception e) {     }
        super.onPause();
    }

    @Override public void onResume() {

        super.onResume();
        MainActivity.visible = true;
        // Without Bluetooth LE nothing is registered, which keeps onPause's null check consistent.
        if (!hasBleFeature())
            return ;
        // onPause unregisters but leaves the reference set, so this second unregister normally
        // throws IllegalArgumentException. The catch clears the reference before a new receiver is
        // built.
        try { if (statusReceiver != null) getActivity().unregisterReceiver(statusReceiver); }
        catch (Exception e) {statusReceiver = null; }
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int message=intent.getIntExtra("btTWSMessage" ,0);
                // Only a btTWSMessage of 4576 updates the screen; a missing extra reads as 0 and
                // is ignored.
                if ((message == 4576)) {

                    final int levelR = intent.getIntExtra("levelR", 0);
                    final int levelL = intent.getIntExtra("levelL", 0);
                    final int levelC = intent.getIntExtra("levelC", 0);
                    final boolean statR = intent.getBooleanExtra("statR", false);
                    final boolean statL = intent.getBooleanExtra("statL", false);
                    final boolean statC = intent.getBooleanExtra("statC", false);
                    final boolean caseStat = intent.getBooleanExtra("caseStat", false);
                    final int caseParam = intent.getIntExtra("caseParam", 0);
                    final boolean isAirPods = intent.getBooleanExtra("isAirPods", false);
                    pairDev = intent.getBooleanExtra("pairDev", false);
                    bleData = intent.getByteArrayExtra("ble_data");
                    // A broadcast without a payload leaves the report button and report text as
                    // they were.
                    if (bleData != null) {
                        reportButton.setVisibility(View.VISIBLE);
                        if (!Arrays.equals(bleData, lastBleData)) {
                            lastBleData = bleData ;
                            if (reportText != null) {
                                reportText = reportText + bytesToHex(bleData) + " |\r\n";
                            } else reportText = bytesToHex(bleData) + " |\r\n";
                        }
                    }
                    if (pairDev)
                        pairRemoveButton.setVisibility(View.VISIBLE);
                    else pairRemoveButton.setVisibility(View.GONE);
                    ImageView caseImg = rootView.findViewById(R.id.podCaseImg);
                    // The mask keeps bits 0 and 3. For example, caseParam 0x0C gives 0x08, and the
                    // picture follows the two bud flags, where exactly one of the four tests
                    // matches. 0x0D gives 0x09 and case0. 0x04 gives 0, which leaves the image
                    // unchanged.
                    int caseVal = caseParam &  0x09;
                    if ((caseVal == 0x08)) {
                        if ((statL & statR)) {
                            caseImg.setImageResource(R.drawable.case1);
                        }
                        if ((!statR & statL)) {
                            caseImg.setImageResource(R.drawable.case2);
                        }
                        if ((!statL & statR)) {
                            caseImg.setImageResource(R.drawable.case3);
                        }
                        if ((!statL & !statR)) {
                            caseImg.setImageResource(R.drawable.case4);
                        }
                    }
                    if ((caseVal == 0x09))
                        caseImg.setImageResource(R.drawable.case0);
                    leName = intent.getStringExtra("leName");
                    String leAddr = intent.getStringExtra("leAddress");
                    int levelRssi = intent.getIntExtra("levelRssi", 0);
                    // An empty address shows the placeholder text but keeps the previous
                    // leAddress, so the unpair button still targets the last real address.
                    if (leAddr.contentEquals(""))
                        leAddr = "Address";
                    else leAddress = leAddr;
                    TextView podLeft = rootView.findViewById(R.id.leftPodText);
                    TextView podRight = rootView.findViewById(R.id.rightPodText);
                    TextView podCase = rootView.findViewById(R.id.podCaseText);
                    TextView textNameLE =  rootView.findViewById(R.id.textNameLE);
                    TextView textMac =  rootView.findViewById(R.id.textMac);
                    TextView textLevel =  rootView.findViewById(R.id.textLevel);
                    TextView textMode =  rootView.findViewById(R.id.textMode);
                    textMode.setText(isAirPods ? "Mode = TwsWin" : "Mode = TWS");

                    // When caseStat is false, all three icons get 127, which returns the unknown
                    // icon before the charging flag is looked at. The three percentage texts are
                    // blanked.
                    if ((caseStat)) {
                        ImageView leftBatteryImg = rootView.findViewById(R.id.imgBatL);
                        leftBatteryImg.setImageDrawable(getBatteryDrawable(getResources(), levelL, statL));

                        ImageView rightBatteryImg = rootView.findViewById(R.id.imgBatR);
                        rightBatteryImg.setImageDrawable(getBatteryDrawable(getResources(), levelR, statR));

                        ImageView caseBatteryImg = rootView.findViewById(R.id.imgBatCas);
                        caseBatteryImg.setImageDrawable(getBatteryDrawable(getResources(), levelC, statC));

                        // 127 shows "?"; any other value is shown as a percentage, for example 80
                        // gives "80%".
                        if (levelL != 127)
                            podLeft.setText(levelL + "%");
                        else
                            podLeft.setText("?");
                        if (levelR != 127)
                            podRight.setText(levelR + "%");
                        else
                            podRight.setText("?");
                        if (levelC != 127)
                            podCase.setText(levelC + "%");
                        else
                            podCase.setText("?");
                    } else {
                        ImageView leftBatteryImg = rootView.findViewById(R.id.imgBatL);
                        leftBatteryImg.setImageDrawable(getBatteryDrawable(getResources(), 127, statL));

                        ImageView rightBatteryImg = rootView.findViewById(R.id.imgBatR);
                        rightBatteryImg.setImageDrawable(getBatteryDrawable(getResources(), 127, statR));

                        ImageView caseBatteryImg = rootView.findViewById(R.id.imgBatCas);
                        caseBatteryImg.setImageDrawable(getBatteryDrawable(getResources(), 127, statC));

                        podLeft.setText(" ");
                        podRight.setText(" ");
                        podCase.setText(" ");
                    }

                    textNameLE.setText(leName);
                    textMac.setText(leAddr);

                    // An RSSI of 0 is treated as no reading, and the label text is shown instead.
                    if (levelRssi == 0)
                        textLevel.setText("Signal level");
                    else
                        textLevel.setText(String.valueOf(levelRssi));

                }
            }
        };
        // The receiver listens for this action only; the sender must use the same string. The
        // signature permission keeps out broadcasts from other apps.
        IntentFilter intentFilter = new IntentFilter("mag.com.battery.tws");
        // A null scheduler makes onReceive run on the main thread, which the view updates above
        // rely on.
        getActivity().registerReceiver(statusReceiver, intentFilter,
                getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

    }
    /**
     * Order matters: rootView must be inflated before loadPreferences and setAirMode run, since
     * both look up views in it. Listeners are attached only after the saved states are applied to
     * the switches.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        final Context context = getActivity();
        BluetoothManager btManager = (BluetoothManager) getActivity().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btManager.getAdapter();
        // Any exception from the feature check also falls back to the no-LE layout.
        try {
            if (!hasBleFeature())
                return rootView = inflater.inflate(R.layout.tws_no_le, container, false);
        } catch (Exception e) {
            return rootView = inflater.inflate(R.layout.tws_no_le, container, false);
        }
        rootView = inflater.inflate(R.layout.tws_main, container, false);
        MainActivity.visible = true;
        loadPreferences(context);

        Switch switStart = rootView.findViewById(R.id.switStartScan);
        switStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On check, the service is started only if its running flag is false; on uncheck,
                // it is stopped and discovery cancelled. Either way "startLEService" is saved with
                // apply.
                boolean leService = isChecked;
                if (leService) {
                    if (!isServiceRunning(TWSService.class , getActivity())) {
                        if (Build.VERSION.SDK_INT >= 26) {
                            try {
                                // The stop and the foreground start share one try, so a failure in
                                // either is swallowed silently.
                                getActivity().stopService(new Intent(getActivity().getApplicationContext(), TWSService.class));
                                getActivity().startForegroundService(new Intent(getActivity(), TWSService.class));
                            }
                            catch (Exception e){ }
                        } else {

                            getActivity().startService(new Intent(getActivity(), TWSService.class));
                        }
                    }
                } else {
                    try {
                        getActivity().stopService(new Intent(getActivity(), TWSService.class));
                        // getDefaultAdapter returns null without Bluetooth; the resulting
                        // exception is caught along with any from stopService.
                        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                    }
                    catch (Exception e){ }
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putBoolean("startLEService", leService);
                editor.apply();
            }
        });
        ImageView imageHelp0 =rootView.findViewById(R.id.imageHelp0);
        imageHelp0.setOnClickListener(this);
        ImageView imageHelp1 =rootView.findViewById(R.id.imageHelp1);
        imageHelp1.setOnClickListener(this);
        ImageView imageHelp2 =rootView.findViewById(R.id.imageHelp2);
        imageHelp2.setOnClickListener(this);
        ImageView imageHelp3 =rootView.findViewById(R.id.imageHelp3);
        imageHelp3.setOnClickListener(this);
        ImageView imageHelp4 =rootView.findViewById(R.id.imageHelp4);
        imageHelp4.setOnClickListener(this);
        ImageView imageHelp5 =rootView.findViewById(R.id.imageHelp5);
        imageHelp5.setOnClickListener(this);
        ImageView imageHelpStart =rootView.findViewById(R.id.imgHelpStart);
        imageHelpStart.setOnClickListener(this);
        // Applies the saved mode's highlight; setAirMode also plays its sound, so one plays each
        // time the view is created.
        setAirMode(context ,airMode);
        Switch switchPair =rootView.findViewById(R.id.switchPair);
        switchPair.setChecked(autoPair);
        switchPair.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle writes all four preference fields, not just the one that changed.
                autoPair = isChecked;
                savePreferences(context);
            }
        });
        Switch switchPopup =rootView.findViewById(R.id.switchPopup);
        switchPopup.setChecked(popupEnabled);
        switchPopup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                popupEnabled = isChecked;
                savePreferences(context);
            }
        });
        Switch switchNotif =rootView.findViewById(R.id.switchNotif);
        switchNotif.setChecked(notifEnabled);
        switchNotif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                notifEnabled = isChecked;
                savePreferences(context);
            }
        });
        TextView textCheck1 =rootView.findViewById(R.id.textCheck1);
        textCheck1.setOnClickListener(this);
        TextView textCheck2 =rootView.findViewById(R.id.textCheck2);
        textCheck2.setOnClickListener(this);
        TextView textCheck3 =rootView.findViewById(R.id.textCheck3);
        textCheck3.setOnClickListener(this);
        // TwsServiceLauncher.startTwsServiceIfEnabled is called only while coarse location
        // permission is held.
        if (ContextCompat.checkSelfPermission(getActivity() ,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            TwsServiceLauncher.startTwsServiceIfEnabled(getActivity().getApplicationContext());
        }
        // Both buttons start hidden and are revealed by the receiver. reportText is cleared so
        // that a new view starts an empty report.
        reportButton = rootView.findViewById(R.id.btnReport);
        reportButton.setVisibility(View.GONE);
        reportText = null ;
        reportButton.setOnClickListener(this);
        pairRemoveButton = rootView.findViewById(R.id.btnPair_remov);
        pairRemoveButton.setVisibility(View.GONE);
        pairRemoveButton.setOnClickListener(this);
        Button btnStop =rootView.findViewById(R.id.btnStop);
        btnStop.setOnClickListener(this);

        return rootView;

    }
    /**
     * First resets all three mode buttons to the unselected style, then highlights the one for
     * mode. A mode outside 0 to 2 leaves none highlighted and airMode unchanged. Drawables come
     * from the passed context, while colours come from the fragment's resources.
     */
    public void setAirMode(Context context , int mode) {
        TextView textCheck1 =rootView.findViewById(R.id.textCheck1);
        TextView textCheck2 =rootView.findViewById(R.id.textCheck2);
        TextView textCheck3 =rootView.findViewById(R.id.textCheck3);
        textCheck1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tws_buttons));
        textCheck1.setTextColor(getResources().getColor(R.color.airtext));
        textCheck2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tws_buttons));
        textCheck2.setTextColor(getResources().getColor(R.color.airtext));
        textCheck3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tws_buttons));
        textCheck3.setTextColor(getResources().getColor(R.color.airtext));
        switch (mode) {
            case 0 :
                textCheck1.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tws_mode));
                textCheck1.setTextColor(getResources().getColor(R.color.colorAccent));
                airMode = 0;
                break;
            case 1 :
                textCheck2.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tws_mode));
                textCheck2.setTextColor(getResources().getColor(R.color.colorAccent));
                airMode = 1;
                break;
            case 2 :
                textCheck3.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.tws_mode));
                textCheck3.setTextColor(getResources().getColor(R.color.colorAccent));
                airMode = 2;
                break;
        }
        try {
            // MediaPlayer.create returns null on failure; the exception that follows is caught and
            // the sound is skipped. On success, the player releases itself when playback
            // completes.
            MediaPlayer mp = MediaPlayer.create(context, R.raw.m1);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        }
        catch (Exception e) { }

    }

    /**
     * New content is inflated on every call, even when the popup object is reused. show false
     * dismisses the popup and clears the reference. Tapping the text does the same.
     */
    public void showHelpPopup(Context context, String line , boolean show) {
        if (helpPopup == null) {
            helpPopup = new PopupWindow(context);
        }

        helpPopup.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.tws_shape));
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout =layoutInflater.inflate(R.layout.tws_help, null);
        TextView helpText =layout.findViewById(R.id.textPopup);
        helpText.setText(line);
        helpPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        helpPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        helpPopup.setContentView(layout);
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpPopup.dismiss();
                helpPopup = null;
            }
        });
        // Shown centred on screen, shifted 30 pixels on the y axis.
        if (show)
            helpPopup.showAtLocation(layout, Gravity.CENTER, 0, 30);
        else {
            helpPopup.dismiss();
            helpPopup = null;
        }
    }
    /**
     * Writes asynchronously with apply. "startLEService" is not written here; only the scan switch
     * listener saves it.
     */
    protected void savePreferences(Context _context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(_context).edit();

        editor.putInt("modeAir", airMode);
        editor.putBoolean("auto_Pair", autoPair);
        editor.putBoolean("pop_upWin", popupEnabled);
        editor.putBoolean("notifShow", notifEnabled);
        editor.apply();
    }
    /**
     * If the model already starts with the manufacturer (ignoring case), only the model is
     * returned, capitalised. For example, manufacturer "maker" with model "Z5" gives "Maker Z5",
     * while model "maker z5" gives "Maker z5".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
    /**
     * Gates both onCreateView's layout choice and onResume's receiver registration.
     */
    public boolean hasBleFeature() {
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return true;
        else
            return false;
    }
    /**
     * The ids are tested with independent ifs; each view id matches at most one branch.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imageHelp0) {
            // The first call dismisses and clears any open help popup, and the second builds and
            // shows a fresh one. This keeps only one help popup open at a time.
            showHelpPopup(getActivity() ,"", false);
            showHelpPopup(getActivity() ,getActivity().getString(R.string.mode_tws),true);
        }
        if (id == R.id.imgHelpStart) {
            showHelpPopup(getActivity() ,"", false);
            showHelpPopup(getActivity() ,getActivity().getString(R.string.tws6),true);
        }
        if (id == R.id.imageHelp1) {
            showHelpPopup(getActivity() ,"",false);
            showHelpPopup(getActivity() ,getActivity().getString(R.string.fastpair),true);
        }
        if (id == R.id.imageHelp2) {
            showHelpPopup(getActivity() ,"",false);
            showHelpPopup(getActivity() ,getActivity().getString(R.string.tws8),true);
         }
        if (id == R.id.imageHelp3) {
            showHelpPopup(getActivity() ,"",false);
            showHelpPopup(getActivity() ,getActivity().getString(R.string.tws9),true);
        }
        if (id == R.id.imageHelp4) {
            showHelpPopup(getActivity() ,"",false);
            showHelpPopup(getActivity() ,getActivity().getString(R.string.tws7),true);
        }
        if (id == R.id.imageHelp5) {
            showHelpPopup(getActivity() ,"",false);
            showHelpPopup(getActivity() ,getActivity().getString(R.string.tws10),true);
        }
        if (id == R.id.textCheck1) {
            // The highlight and airMode are updated first, so savePreferences stores the new mode.
            setAirMode(getActivity(), 0);
            savePreferences(getActivity());
        }
        if (id == R.id.textCheck2) {
            setAirMode(getActivity(), 1);
            savePreferences(getActivity());
        }
        if (id == R.id.textCheck3) {
            setAirMode(getActivity(), 2);
            savePreferences(getActivity());
        }
        if (id == R.id.btnStop) {
            stopDiscovery();
        }
        // The button is hidden before the attempt. Any exception, such as one from an address that
        // getRemoteDevice rejects, is swallowed, and the button stays hidden until a broadcast
        // with pairDev set shows it again.
        if (id == R.id.btnPair_remov) {
            pairRemoveButton.setVisibility(View.GONE);
            try {
                BluetoothManager btManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter btAdapter = btManager.getAdapter();
                BluetoothDevice bleDev = btAdapter.getRemoteDevice(leAddress);
                if (bleDev != null) {
                    removeBond(bleDev);
                } else Toast.makeText(getActivity(), getActivity().getString(R.string.tws12), Toast.LENGTH_SHORT).show();

            } catch (Exception e) {
            }
        }
        if (id == R.id.btnReport) {
            // Prepends device, SDK and BLE name to the collected payloads. reportText keeps only
            // the payloads, so pressing again sends the header once.
            String report = getDeviceName() + "\r\n Android SDK - " +Build.VERSION.SDK_INT + "\r\n BT device - " + leName + "\r\n" + reportText + getActivity().getString(R.string.tws13);

            // Sent through a chooser as an ACTION_SEND of type message/rfc822. Any exception, such
            // as when no activity can handle the intent, is ignored without feedback.
            try {

                String[] recipients = {"reports@mail.example"};

                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
                // The escaped quotes become part of the subject text.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "\"Report TWS Airpod BT Widger free v2.7\"");
                emailIntent.putExtra(Intent.EXTRA_TEXT, report);

                emailIntent.setType("message/rfc822");

                startActivity(Intent.createChooser(emailIntent, "Send email..."));

            } catch (Exception e) {

            }

        }
    }
}
