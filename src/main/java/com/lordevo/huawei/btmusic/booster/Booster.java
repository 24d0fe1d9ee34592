/*
 * A screen that controls an audio boost percentage. A rotary dial (RotorView) and a seek bar both
 * set the percentage, which goes to BoosterService.saveBoost and is then announced by broadcast. A
 * switch turns boost on or off, which starts or stops BoosterService and stores "bboost"; the
 * first time it is turned on, a warning dialog asks for confirmation, which is stored as "bstart".
 * State is shared through the default SharedPreferences and through static fields of MainActivity,
 * BoosterService and BluetoothMusic. In onCreate the theme must be loaded before setContentView,
 * and restoreBoostState runs last so that the switch listeners are already attached when it sets
 * the switches.
 */
package com.lordevo.huawei.btmusic.booster;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.huawei.hms.ads.AdListener;
import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.BannerAdSize;
import com.huawei.hms.ads.banner.BannerView;
import com.lordevo.huawei.btmusic.App;
import com.lordevo.huawei.btmusic.AudioEffectReceiver;
import com.lordevo.huawei.btmusic.BluetoothMusic;
import com.lordevo.huawei.btmusic.InfoWidget;
import com.lordevo.huawei.btmusic.MainActivity;
import com.lordevo.huawei.btmusic.R;

import java.util.Locale;

public class Booster extends AppCompatActivity {

    /**
     * Shows the seek bar value as "N%", for example "40%".
     */
    TextView percentText;
    BroadcastReceiver boostInfoReceiver;
    BroadcastReceiver mixInfoReceiver;
    SeekBar seekBar;
    App app = App.getInstance();
    /**
     * Set by detectEffects; it decides whether the equalizer icon is wired up or hidden.
     */
    boolean hasEqualizer = false;
    /**
     * Mirrors the "bstart" preference; while it is false, turning the boost switch on shows the
     * warning dialog.
     */
    boolean boostStarted = false;

    /**
     * Passed as the first argument of BoosterService.saveBoost; nothing in this class assigns it.
     */
    private int boostLevel = 0;
    /**
     * The last percentage chosen on either the dial or the seek bar, sent to the service by
     * applyBoost.
     */
    private int boostProgress = 0;
    private Vibrator vibrator = null;
    private BannerView adBanner;
    private FrameLayout adContainer;
    RotorView rotorView;

    private void logEvent(String msg) {
    }

    /**
     * Callbacks from the banner ad; each one only passes a short text to logEvent.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClicked() {
            logEvent("Ad clicked");
        }

        @Override
        public void onAdClosed() {
            logEvent("Ad closed");
        }

        @Override
        public void onAdFailed(int errorCode) {
            logEvent(String.format(Locale.ROOT,
                    "Ad failed to load with error code %d.", errorCode));
        }

        @Override
        public void onAdLeave() {
            logEvent("Ad Leave");
        }

        @Override
        public void onAdLoaded() {
            logEvent("Ad loaded.");
        }

        @Override
        public void onAdOpened() {
            logEvent(String.format("Ad opened "));
        }
    };

    /**
     * Answers from the static running flags of the two known classes, matched by fully qualified
     * name; it does not ask the system, and any other class gives false.
     */
    private boolean isComponentActive(Class<?> service) {
        boolean active = false;
        String className = service.getName();
        if (className.equals("com.lordevo.huawei.btmusic.booster.BoosterService"))
            active = BoosterService.isRunning();
        if (className.equals("com.lordevo.huawei.btmusic.BluetoothMusic"))
            active = BluetoothMusic.serviceRunning;
        return active;
    }

    /**
     * OK stores "bstart" and sets boostStarted, so the dialog is not shown again. Cancel unchecks
     * the boost switch, which through its listener stops boost and the service, and then closes
     * the screen.
     */
    private void showWarningDialog(final Context context) {

        DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("bstart", true);
                editor.apply();
                boostStarted = true;
                Switch boostSwitch = (Switch) findViewById(R.id.switch_boost);
                // Keeps the switch on, so boost stays enabled and the service keeps running.
                boostSwitch.setChecked(true);
            }

        };


        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Switch boostSwitch = (Switch) findViewById(R.id.switch_boost);
                // setChecked(false) runs the switch listener's off branch: stopBoost, "bboost" set
                // to false, and stopService.
                boostSwitch.setChecked(false);
                finish();
            }

        };

        AlertDialog.Builder builder;
        // Tries the light AppCompat alert theme and falls back to the default builder if that
        // constructor throws.
        try {
            builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);

        } catch (Exception ex) {
            builder = new AlertDialog.Builder(this);
        }

        getString(R.string.messag1);
        // setTitle is called twice; the second call, with the system alert title, is the one
        // shown.
        builder.setTitle("  ")
                .setMessage(R.string.warning)
                .setTitle(android.R.string.dialog_alert_title)
                .setNegativeButton(android.R.string.cancel, cancelListener)
                .setPositiveButton(android.R.string.ok, acceptListener)
                .create();
        builder.show();
    }

    /**
     * Must run before the theme switch in onCreate, because it fills MainActivity.themeIndex from
     * "mytheme" (default 0, the dark theme).
     */
    private void loadPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        MainActivity.themeIndex = sp.getInt("mytheme", 0);
        boostStarted = sp.getBoolean("bstart", false);
    }

    /**
     * Applies and stores the progress through the service, then broadcasts so the service's
     * notification shows the new level.
     */
    private void applyBoost() {
        BoosterService.saveBoost(boostLevel, boostProgress, this);
        sendBroadcast(new Intent(InfoWidget.actionBoosterUpdate));
    }

    /**
     * Asks the system for its audio effect control panel for session 0, which AudioEffect defines
     * as the global output mix, with music content. If no activity handles the request, a toast is
     * shown and the icon is hidden for the rest of this screen.
     */
    private void openEqualizer() {
        try {
            Intent panelIntent = new Intent("android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL");
            panelIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
            panelIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
            panelIntent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
            startActivityForResult(panelIntent, 1);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "No system equalizer found", Toast.LENGTH_SHORT).show();
            ImageView imgEq = (ImageView) findViewById(R.id.imageEqlaz);
            imgEq.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the saved "boost" level and puts both switches back to their stored states;
     * "bmixser" defaults to true and "bboost" to false.
     */
    protected int restoreBoostState(Context context) {
        int savedLevel = 0;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        savedLevel = sp.getInt("boost", 0);

        boolean playerOnly = sp.getBoolean("bmixser", true);
        Switch mixerSwitch = (Switch) findViewById(R.id.switchMix);
        // true selects the strboost2 text and false the strboost1 text, matching what the mix
        // switch listener sets.
        mixerSwitch.setChecked(playerOnly);
        if (playerOnly)
            mixerSwitch.setText(context.getString(R.string.strboost2));
        else
            mixerSwitch.setText(context.getString(R.string.strboost1));

        boolean boosterState = sp.getBoolean("bboost", false);
        Switch boosterSwitcher = null;
        // Restore state for boost: enabled/disabled?
        if (boosterState) {
            boosterSwitcher = (Switch) findViewById(R.id.switch_boost);
        } else {
            // Stored as disabled: boost is stopped, the flag is rewritten, the service is stopped
            // if its flag says it is running, and the controls are hidden.
            BoosterService.stopBoost();
            // Write state to permanent storage as well (disabled)
            setBoostEnabled(this, false);
            if (isComponentActive(BoosterService.class))
                stopService(new Intent(this, BoosterService.class));
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.lincontr);
            boosterSwitcher = (Switch) findViewById(R.id.switch_boost);
            controlsLayout.setVisibility(View.GONE);
            boosterSwitcher.setText(getString(R.string.onoff2));
        }
        // If this changes the switch's state, the listener attached in onCreate runs; turning it
        // on that way starts the service and shows the warning when "bstart" is false.
        boosterSwitcher.setChecked(boosterState);
        return savedLevel;
    }

    /**
     * Stores only the on/off flag; starting and stopping the service is left to the callers.
     */
    protected void setBoostEnabled(Context context, boolean enabled) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("bboost", enabled);
        editor.apply();
    }

    /**
     * Looks through every effect the platform reports, but only the equalizer type changes state;
     * the other type checks have empty bodies.
     */
    public void detectEffects() {    // checks whether the device offers an equalizer effect
        AudioEffect.Descriptor[] descriptor = AudioEffect.queryEffects();
        for (int i = 0; i < descriptor.length; i++) {
            if (descriptor[i].type.equals(AudioEffect.EFFECT_TYPE_EQUALIZER)) {
                hasEqualizer = true;
            }
            if (descriptor[i].type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST)) {
            }
            if (descriptor[i].type.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER)) {
            }
            if (descriptor[i].type.equals(AudioEffect.EFFECT_TYPE_ENV_REVERB)) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Raises the calling thread's priority to -19 on Linux's -20 to 19 nice scale, near the
        // highest.
        Process.setThreadPriority(-19);
        super.onCreate(savedInstanceState);
        App.launchFlag = false;
        loadPreferences();

        // A theme must be set before setContentView to take effect on the inflated layout; values
        // outside 0 to 3 keep the manifest theme.
        switch (MainActivity.themeIndex) {
            case 0:
                setTheme(R.style.FullHeightDialogDark);
                break;
            case 1:
                setTheme(R.style.FullHeightDialog);
                break;
            case 2:
                setTheme(R.style.FullHeightDialogWhite);
                break;
            case 3:
                setTheme(R.style.FullHeightDialogBleak);
                break;
        }

        setContentView(R.layout.booster_layout);

        // Theme 2 has a white background, so the title, back icon and switch text are drawn in
        // about 87 percent opaque black.
        if (MainActivity.themeIndex == 2) {

            TextView txtBooster = (TextView) findViewById(R.id.boosterText);
            txtBooster.setTextColor(0xDD000000);
            ImageView imgBack = (ImageView) findViewById(R.id.imageBack);
            imgBack.setColorFilter(0xDD000000, PorterDuff.Mode.MULTIPLY);
            Switch boosterSwitcher = (Switch) findViewById(R.id.switch_boost);
            boosterSwitcher.setTextColor(0xDD000000);

        }
        adContainer =
                (FrameLayout) findViewById(R.id.adView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            ComponentName receiver = new ComponentName(this, AudioEffectReceiver.class);
            PackageManager pm = this.getPackageManager();

            // Enables AudioEffectReceiver on Android P and later; DONT_KILL_APP keeps this process
            // running while the component state changes.
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }


        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        percentText = (TextView) findViewById(R.id.textprocent);

        ImageView imageBack = (ImageView) findViewById(R.id.imageBack);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // If querying the effects throws, hasEqualizer stays false and the equalizer icon is
        // hidden below.
        try {
            detectEffects();

        } catch (Exception ex) {

        }

        ImageView imgEq = (ImageView) findViewById(R.id.imageEqlaz);

        if (hasEqualizer) {
            imgEq.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEqualizer();
                }
            });
        } else {
            imgEq.setVisibility(View.GONE);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        int savedBoost = sp.getInt("boost", 0);

        app.init(this);
        // The dial is a 350 dp square, converted to pixels for this device.
        int rotorWidth = app.dpToPx(350);
        int rotorHeight = app.dpToPx(350);

        RelativeLayout rotorContainer = (RelativeLayout) findViewById(R.id.top1);
        final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.lincontr);
        final Switch boosterSwitcher = (Switch) findViewById(R.id.switch_boost);

        // On: shows the warning if it was never confirmed, shows the controls, stores the flag,
        // and starts the service unless its flag says it is running. Off: stops boost, stores the
        // flag, stops the service and hides the controls. Any exception is swallowed.
        boosterSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                try {
                    if (isChecked) {
                        if (!boostStarted)
                            showWarningDialog(Booster.this);
                        controlsLayout.setVisibility(View.VISIBLE);
                        boosterSwitcher.setText(getString(R.string.onoff1));
                        setBoostEnabled(Booster.this, true);
                        if (!isComponentActive(BoosterService.class)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                startService(new Intent(Booster.this, BoosterService.class));
                            } else {
                                startService(new Intent(Booster.this, BoosterService.class));
                            }
                        }
                    } else { // Booster disabled
                        BoosterService.stopBoost();
                        setBoostEnabled(Booster.this, false);
                        stopService(new Intent(Booster.this, BoosterService.class));
                        controlsLayout.setVisibility(View.GONE);
                        boosterSwitcher.setText(getString(R.string.onoff2));
                    }
                } catch (Exception ex) {
                }
            }

        });

        // The mix switch is shown and wired only on Android P and later; below that its layout
        // keeps its inflated visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LinearLayout mixLayout = (LinearLayout) findViewById(R.id.layoutMix);
            mixLayout.setVisibility(View.VISIBLE);
            final Switch mixSwitch = (Switch) findViewById(R.id.switchMix);
            mixSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning the switch on stores true with the player icon, and turning it off
                    // stores false with the mixer icon, so the image always follows the saved
                    // value.
                    if (isChecked) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Booster.this);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("bmixser", true);
                        editor.apply();
                        ImageView imageMixer = (ImageView) findViewById(R.id.imageMixser);
                        imageMixer.setImageResource(R.mipmap.ic_player);
                        mixSwitch.setText(getString(R.string.strboost2));

                    } else {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Booster.this);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean("bmixser", false);
                        editor.apply();
                        ImageView imageMixer = (ImageView) findViewById(R.id.imageMixser);
                        imageMixer.setImageResource(R.mipmap.ic_mixer);
                        mixSwitch.setText(getString(R.string.strboost1));
                    }
                }
            });
        }
        // Redraws the home-screen widgets so they reflect the theme loaded above.
        BoostWidget.refreshWidgets(this);
        rotorView = new RotorView(this, R.drawable.stator7, R.drawable.rotorn, rotorWidth, rotorHeight);
        RelativeLayout.LayoutParams rotorViewParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rotorViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rotorContainer.addView(rotorView, rotorViewParams);

        // Places the dial at the saved "boost" value before any listener is attached.
        rotorView.setRotorPercentage(savedBoost);

        // Both receivers do the same thing: they reread "boost" and move the dial, so changes made
        // elsewhere, such as from the service, show here.
        boostInfoReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                int savedProgress = sp.getInt("boost", 0);
                rotorView.setRotorPercentage(savedProgress);
            }

        };
        if (boostInfoReceiver != null) {
            try {
                unregisterReceiver(boostInfoReceiver);
            } catch (Exception e) {
            }
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(InfoWidget.ACTION_BOOST_INFO);

        registerReceiver(boostInfoReceiver, intentFilter);

        mixInfoReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                int savedProgress = sp.getInt("boost", 0);
                rotorView.setRotorPercentage(savedProgress);
            }

        };
        if (mixInfoReceiver != null) {
            try {
                unregisterReceiver(mixInfoReceiver);
            } catch (Exception e) {
            }
        }
        IntentFilter mixIntentFilter = new IntentFilter();
        mixIntentFilter.addAction(InfoWidget.ACTION_MIX_INFO);

        registerReceiver(mixInfoReceiver, mixIntentFilter);

        // The dial may report from another thread, so the work is posted to the UI thread. seekBar
        // is read only when the runnable runs, and by then it has been assigned below.
        rotorView.setListener(new RotorView.OnRotorChangeListener() {

            @Override
            synchronized public void onRotorChanged(final int percent) {
                percentText.post(new Runnable() {

                    @Override
                    public void run() {

                        // A progress set from code reaches the seek bar listener with fromUser
                        // false, so it does not apply the boost a second time or move the dial
                        // back.
                        seekBar.setProgress(percent);
                        boostProgress = percent;
                        applyBoost();
                        // Vibrates for 40 ms on each multiple of 5: 35 vibrates, 36 does not. Each
                        // step then pauses the UI thread for 50 ms.
                        if (percent % 5 == 0) vibrator.vibrate(40);
                        SystemClock.sleep(50);
                    }
                });
            }
        });

        seekBar = (SeekBar) findViewById(R.id.seekBar2);
        seekBar.setProgress(savedBoost);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act here; changes pushed from the dial arrive with fromUser
                // false.
                if (fromUser) {
                    rotorView.setRotorPercentage(progress);
                    percentText.setText(progress + "%");
                    boostProgress = progress;
                    applyBoost();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        if (adBanner != null) {
            adContainer.removeView(adBanner);
            adBanner.destroy();
        }
        // The banner uses the application context, is added to the container, and then starts
        // loading.
        adBanner = new BannerView(getApplicationContext());
        adBanner.setAdId(getString(R.string.banner_ad_id));
        adBanner.setBannerAdSize(BannerAdSize.BANNER_SIZE_360_57);
        adContainer.addView(adBanner);
        // Obtain an ad request.
        AdParam adParam = new AdParam.Builder().build();
        adBanner.loadAd(adParam);
        adBanner.setAdListener(adListener);

        // Runs last so that setting the switches goes through the listeners attached above.
        restoreBoostState(this);
    }


    /**
     * Exceptions from unregistering are ignored, for example when a receiver is not registered;
     * the banner is destroyed before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        try {
            if (mixInfoReceiver != null)
                unregisterReceiver(mixInfoReceiver);
        } catch (Exception ex) {
        }
        try {
            if (boostInfoReceiver != null)
                unregisterReceiver(boostInfoReceiver);
        } catch (Exception ex) {
        }
        if (adBanner != null)
            adBanner.destroy();
        super.onDestroy();
        // Only a hint to the runtime; the collection may not happen.
        System.gc();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }


}
