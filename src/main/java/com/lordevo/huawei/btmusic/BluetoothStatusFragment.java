/*
 * Shows the headset and A2DP profile state and the headset battery level, and lets the user
 * connect, disconnect or start a battery query. State comes from the default shared preferences
 * (connectHeadset, connectPhone, levelBT, btHeadAddress), read by loadPreferences in onCreate,
 * onCreateView, onStart and on broadcasts, and from profile flags and the device name held by
 * MainActivity. Two receivers registered on the activity in onCreate redraw the screen: one reacts
 * to connection messages, the other to battery level and query progress. The battery button clears
 * the stored level and starts BatteryBTService for the saved address after a one-second delay, and
 * later level and progress broadcasts move the display from a progress bar to a percentage. Views
 * are looked up in onCreateView, so the redraw methods need it to have run first.
 */
package com.lordevo.huawei.btmusic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.batt.service.BatteryBTService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Main screen fragment showing the headset / A2DP connection state and the headset battery level.
 */
public class BluetoothStatusFragment extends Fragment implements View.OnClickListener {

    public ImageView a2dpImage;
    public ImageView headsetImage;
    public ProgressBar battProgress;
    public ProgressBar mainProgress;
    public View rootView;
    /**
     * Copies of the connectHeadset and connectPhone preferences; phoneConnected drives the A2DP
     * icon.
     */
    boolean headsetConnected;
    boolean phoneConnected;
    private Context context;
    private BroadcastReceiver batteryReceiver;
    private BroadcastReceiver messageReceiver;
    /**
     * -1 means no reading yet: it is the preference default, and the battery button writes it
     * before each query.
     */
    private int batteryLevel;
    /**
     * Last value of the progress extra from a battery broadcast; -1 marks a failed query.
     */
    private int batteryProgress;
    private String headAddress;
    private Button battButton;
    /**
     * Static, so one value is shared by every instance in the process and outlives a recreated
     * fragment.
     */
    public static boolean progressShown;
    /**
     * Twelve icons indexed by tens of percent; index 11 (b110) is used for levels above 100 and
     * for unknown levels.
     */
    public static final int[] batteryIcons = {R.drawable.b0, R.drawable.b10,
            R.drawable.b20, R.drawable.b30, R.drawable.b40, R.drawable.b50, R.drawable.b60,
            R.drawable.b70, R.drawable.b80, R.drawable.b90, R.drawable.b100,
            R.drawable.b110};

    /**
     * Refreshes headAddress, the two connection flags and batteryLevel; a missing address reads as
     * an empty string and a missing level as -1.
     */
    private void loadPreferences(Context appContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean headsetEnabled = prefs.getBoolean("blPROFILE_HEADSET", false);
        boolean a2dpEnabled = prefs.getBoolean("blPROFILE_A2DP", false);
        String btHeadName = prefs.getString("btHeadName", "...");
        headAddress = prefs.getString("btHeadAddress", "");
        headsetConnected = prefs.getBoolean("connectHeadset", false);
        phoneConnected = prefs.getBoolean("connectPhone", false);
        batteryLevel = prefs.getInt("levelBT", -1);
    }

    /**
     * Maps a level to its tens bucket, for example 57 / 10 = 5 gives b50 and 100 gives b100, while
     * 101 and above give b110. For -1, integer division gives index 0, and the final check then
     * replaces that with b110.
     */
    public static int batteryIcon(int batteryLevel) {
        int batICO = R.drawable.b110;
        if (batteryLevel == 0) batICO = batteryIcons[0];
        else if (batteryLevel > 100) batICO = batteryIcons[11];
        else batICO = batteryIcons[batteryLevel / 10];
        if (batteryLevel < 0) batICO = R.drawable.b110;
        return batICO;
    }

    /**
     * The receivers are registered in onCreate() on the activity. Errors are ignored because
     * unregistering a receiver that is not registered throws.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (batteryReceiver != null) getActivity().unregisterReceiver(batteryReceiver);
        } catch (Exception ex) {

        }

        try {
            if (messageReceiver != null) getActivity().unregisterReceiver(messageReceiver);
        } catch (Exception ex) {

        }
    }

    /**
     * Reloads the saved state on every start, so changes broadcast while the fragment was hidden
     * still show up. It needs the views from onCreateView and the casted MainActivity.
     */
    @Override
    public void onStart() {
        super.onStart();
        MainActivity mainActivity = (MainActivity) getActivity();
        loadPreferences(context);
        setProgressVisible(progressShown);
        setStatusIcons(headsetConnected, phoneConnected);
        // The profile flags and the name come from MainActivity fields, not from the preferences
        // loaded above.
        updateStatusText(mainActivity.headsetProfileEnabled, mainActivity.a2dpProfileEnabled, mainActivity.btHeadName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // Not attached to the container here; the fragment manager adds the returned view itself.
        rootView = inflater.inflate(R.layout.frg_main, container, false);

        loadPreferences(context);
        MainActivity.visible = true;

        Button button;

        button = rootView.findViewById(R.id.bt_on_Headset);
        button.setOnClickListener(this);

        button = rootView.findViewById(R.id.bt_off_Headset);
        button.setOnClickListener(this);

        button = rootView.findViewById(R.id.bt_on_A2DP);
        button.setOnClickListener(this);

        button = rootView.findViewById(R.id.bt_off_A2DP);
        button.setOnClickListener(this);

        battButton = rootView.findViewById(R.id.bt_on_Batt);
        battButton.setOnClickListener(this);

        mainProgress = rootView.findViewById(R.id.progressMain);
        battProgress = rootView.findViewById(R.id.progressBattFrg);

        headsetImage = rootView.findViewById(R.id.imageHSB);
        a2dpImage = rootView.findViewById(R.id.imageA2DP);
        try {
            ImageView imageBatt = rootView.findViewById(R.id.imageBattbt);
            imageBatt.setImageResource(batteryIcon(batteryLevel));
            // A level of -1 shows the time30 text on the button, while a stored level such as 57
            // shows "57%" next to the b50 icon. Any failure here is swallowed, so the view is
            // still returned.
            if (batteryLevel == -1) {
                battButton.setVisibility(View.VISIBLE);
                mainProgress.setVisibility(View.GONE);
                battProgress.setVisibility(View.GONE);
                battButton.setText(getString(R.string.time30));
            } else {
                battButton.setVisibility(View.VISIBLE);
                battProgress.setVisibility(View.GONE);
                battButton.setText(batteryLevel + "%");
            }
        } catch (Exception ex) {

        }

        return rootView;
    }

    /**
     * commit writes synchronously and returns a result that is not checked. The on buttons store
     * false and the off buttons store true.
     */
    protected void saveHeadsetStatus(Context appContext, boolean headsetStatus) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(appContext).edit();
        editor.putBoolean("headset_status", headsetStatus);
        editor.commit();
    }

    /**
     * Callers pass phoneConnected as the second argument, which TimerWorker stores from the A2DP
     * profile state under connectPhone.
     */
    public void setStatusIcons(boolean headsetConnected, boolean a2dpConnected) {
        ImageView imgHeadset = headsetImage;
        if (headsetConnected) {
            imgHeadset.setImageResource(R.drawable.headset_on);
        } else {
            imgHeadset.setImageResource(R.drawable.headset_off);
        }
        ImageView imgA2DP = a2dpImage;
        if (a2dpConnected) {
            imgA2DP.setImageResource(R.drawable.headphone_on);
        } else {
            imgA2DP.setImageResource(R.drawable.headphone_off);
        }
    }

    /**
     * Hides each profile section whose flag is false and shows the message4 text followed by the
     * device name.
     */
    public void updateStatusText(boolean profileHeadset, boolean a2dpProfileEnabled, String btHeadName) {
        if (profileHeadset) {
            rootView.findViewById(R.id.viewHeadset).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.viewHeadset).setVisibility(View.GONE);
        }
        if (a2dpProfileEnabled) {
            rootView.findViewById(R.id.viewA2DP).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.viewA2DP).setVisibility(View.GONE);
        }
        String textHeadset = getString(R.string.message4) + btHeadName;
        TextView textheadset = rootView.findViewById(R.id.textViewheadset);
        textheadset.setText(textHeadset);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because loadPreferences reads this field, also when it is called from the
        // receivers below.
        context = getContext();
        loadPreferences(context);

        // Only the spinner state comes from the intent. The connection flags are read again from
        // preferences, so the icons show whatever was last saved under connectHeadset and
        // connectPhone.
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int message = intent.getIntExtra("btMessage", 0);
                // 4546: connection state changed
                if (message == 4546) {
                    // The "progress" extra is true while a profile connects. It drives the main
                    // spinner, and the static field is kept in sync.
                    progressShown = intent.getBooleanExtra("progress", false);
                    loadPreferences(context);
                    setProgressVisible(progressShown);
                    setStatusIcons(headsetConnected, phoneConnected);
                }
            }
        };
        IntentFilter messageFilter = new IntentFilter("mag.com.net.auto_bt.Message");
        // Registered on the activity rather than on the fragment, so it stays active until
        // onDestroy unregisters it.
        getActivity().registerReceiver(messageReceiver, messageFilter);

        batteryReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                int message = intent.getIntExtra("btMessage", 0);
                // 7576: battery level received
                if (message == 7576) {
                    // A missing extra gives 0, which shows "0%" with the b0 icon.
                    batteryLevel = intent.getIntExtra("level", 0);
                    try {
                        // If a broadcast arrives before onCreateView has set the views, the null
                        // dereference is caught and this update is dropped.
                        battButton.setVisibility(View.VISIBLE);
                        mainProgress.setVisibility(View.GONE);
                        battProgress.setVisibility(View.GONE);
                        battButton.setText(batteryLevel + "%");
                        if(rootView!=null) {
                            ImageView imageBatt = rootView.findViewById(R.id.imageBattbt);
                            imageBatt.setImageResource(batteryIcon(batteryLevel));
                        }
                    } catch (Exception ex) {

                    }
                }

                // 7577: progress of the battery query, -1 when it failed
                if (message == 7577) {
                    batteryProgress = intent.getIntExtra("progress", 0);
                    try {
                        // Failure shows "???" and batteryIcon(110), which falls in the above-100
                        // branch and gives index 11, b110.
                        if (batteryProgress == -1) {
                            battButton.setVisibility(View.VISIBLE);
                            mainProgress.setVisibility(View.GONE);
                            battProgress.setVisibility(View.GONE);
                            battButton.setText("???");
                            if(rootView!=null) {
                                ImageView imageBatt = rootView.findViewById(R.id.imageBattbt);
                                imageBatt.setImageResource(batteryIcon(110));
                            }
                        } else {
                            // While a query runs, the progress bar takes the place of the button.
                            battButton.setVisibility(View.GONE);
                            mainProgress.setVisibility(View.GONE);
                            battProgress.setVisibility(View.VISIBLE);
                            battProgress.setProgress(batteryProgress);

                            TextView batteryText = rootView.findViewById(R.id.textViewBattery);
                            // Only these four progress values change the status text; any other
                            // value keeps the previous text.
                            switch (batteryProgress) {
                                case 20:
                                    batteryText.setText(R.string.bat1);
                                    break;
                                case 25:
                                    batteryText.setText(R.string.bat2);
                                    break;
                                case 70:
                                    batteryText.setText(R.string.bat3);
                                    break;
                                case 90:
                                    batteryText.setText(R.string.bat5);
                                    break;
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            }
        };
        // Unregistering a receiver that is not registered throws. The catch absorbs that, so the
        // registration below still runs.
        if (batteryReceiver != null) try {
            getActivity().unregisterReceiver(batteryReceiver);
        } catch (Exception ex) {
        }
        try {
            final IntentFilter theFilter = new IntentFilter("mag.com.battery.Level");
            // Priority only affects delivery order among receivers of ordered broadcasts.
            theFilter.setPriority(9);
            this.getActivity().registerReceiver(batteryReceiver, theFilter);
        } catch (Exception ex) {

        }
    }

    /**
     * Also records the state in the static progressShown field, so the last shown state survives
     * into the next onStart.
     */
    public void setProgressVisible(boolean blVisible) {
        if (blVisible) mainProgress.setVisibility(View.VISIBLE);
        else mainProgress.setVisibility(View.GONE);
        progressShown = blVisible;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        MainActivity mainActivity = (MainActivity) getActivity();
        Button battQueryButton;

        switch (id) {
            case R.id.bt_on_Headset:
                // Both on buttons store headset_status false, and both off buttons store true.
                saveHeadsetStatus(getActivity(), false);
                mainActivity.connectHeadsetProfile(mainActivity.appContext);
                break;

            case R.id.bt_off_Headset:
                saveHeadsetStatus(getActivity(), true);
                mainActivity.disconnectAllProfiles(mainActivity.appContext);
                // The spinner is hidden at once instead of waiting for a connection broadcast.
                mainProgress.setVisibility(View.GONE);
                break;

            case R.id.bt_on_A2DP:
                try{BluetoothMusic.unusedFlag = true;} catch (Exception e) {}
                saveHeadsetStatus(getActivity(), false);
                mainActivity.connectA2dpProfile(mainActivity.appContext);
                break;

            case R.id.bt_off_A2DP:
                try{BluetoothMusic.unusedFlag = false;} catch (Exception e) {}
                saveHeadsetStatus(getActivity(), true);
                mainActivity.resetProfiles(mainActivity.appContext);
                mainProgress.setVisibility(View.GONE);
                break;

            case R.id.bt_on_Batt:
                Context activityContext = getActivity();
                loadPreferences(getActivity());
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                // Resetting to -1 makes a recreated view show the time30 text until a new level
                // arrives. apply writes asynchronously.
                editor.putInt("levelBT", -1);
                editor.apply();
                try {
                    BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
                    // An empty or malformed address makes getRemoteDevice throw. In that case the
                    // catch skips starting the service and leaves the button as it is.
                    BluetoothDevice device = mBTAdapter.getRemoteDevice(headAddress);
                    // The Timer runs the task about 1000 ms later on its own background thread and
                    // starts the service with the captured activity context.
                    Timer timer = new Timer();
                    TimerTask task = new TimerTask() {
                        public void run() {
                            activityContext.startService(new Intent(activityContext, BatteryBTService.class)
                                    .putExtra("device.extra", device)
                                    .putExtra("device.new", true));
                        }
                    };
                    timer.schedule(task, 1000);
                } catch (Exception ex) {
                    break;
                }
                // This point is reached only when getRemoteDevice succeeded. The button is hidden
                // and the bar starts at 0 until progress broadcasts update it.
                InfoWidget.updateWidgets(getActivity());
                battQueryButton = rootView.findViewById(R.id.bt_on_Batt);
                battQueryButton.setVisibility(View.GONE);
                battProgress.setVisibility(View.VISIBLE);
                battProgress.setProgress(0);
                mainProgress.setVisibility(View.GONE);
                break;
        }

    }
}
