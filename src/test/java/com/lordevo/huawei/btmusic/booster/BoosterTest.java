/*
 * Drives the Booster screen together with the BoosterService it asks for, playing Android's part
 * by building the service from the intent the screen sent. The tests cover switching the boost on
 * and off, and the seek bar's stored level, label and rotor angle. They also cover the first-use
 * warning, whose acceptance the "bstart" preference records. The enhancer's gain and enabled state
 * are read from the service's static field.
 */
package com.lordevo.huawei.btmusic.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.InfoWidget;
import com.lordevo.huawei.btmusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BoosterTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Marks the warning as accepted, so the switch acts at once in every test except the one
        // that clears this flag.
        prefs.edit().putBoolean("bstart", true).commit();
        // the service keeps its state in static fields; a new process starts without it
        BoosterService.instance = null;
        BoosterService.loudnessEnhancer = null;
    }

    private Booster openBooster() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out.
        return Robolectric.buildActivity(Booster.class).setup().get();
    }

    /** Runs the service the screen asked for, as Android would. */
    private ServiceController<BoosterService> runStartedService() {
        // Takes the oldest start request the app made; the assertion fails if that request was for
        // another service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BoosterService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(BoosterService.class, started).create().startCommand(0, 1);
    }

    private static float rotorAngle(RotorView rotor) {
        float[] v = new float[9];
        ((ImageView) rotor.getChildAt(1)).getImageMatrix().getValues(v);
        // For a pure rotation matrix, atan2 of the y skew and the x scale gives the angle, rounded
        // here to whole degrees.
        return Math.round(Math.toDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X])));
    }

    @Test
    public void switchingOnStartsServiceAndAppliesSavedLevel() {
        prefs.edit().putInt("boost", 25).commit();
        Booster booster = openBooster();

        booster.findViewById(R.id.switch_boost).performClick();
        runStartedService();

        assertTrue(prefs.getBoolean("bboost", false));
        // The service applies level 25 as a gain of 25 * 80 = 2000.
        assertEquals(25 * 80, BoosterService.loudnessEnhancer.getTargetGain(), 0);
        assertTrue(BoosterService.loudnessEnhancer.getEnabled());
    }

    @Test
    public void seekBarStoresLevelAndTurnsRotor() {
        prefs.edit().putInt("boost", 40).putBoolean("bboost", true).commit();
        Booster booster = openBooster();
        runStartedService();

        SeekBar seekBar = booster.findViewById(R.id.seekBar2);
        // the user moves the bar one key step, from 40 to 41
        seekBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));

        assertEquals(41, prefs.getInt("boost", 0));
        assertEquals("41%", ((TextView) booster.findViewById(R.id.textprocent)).getText().toString());
        // 41 * 3 - 150 = -27 degrees, the rotor's mapping from 0..100 onto -150..150.
        assertEquals(41 * 3 - 150, rotorAngle(booster.rotorView), 0);
        assertEquals(41 * 80, BoosterService.loudnessEnhancer.getTargetGain(), 0);
    }

    @Test
    public void warningShowsUntilAccepted() {
        prefs.edit().putBoolean("bstart", false).commit();
        Booster first = openBooster();
        first.findViewById(R.id.switch_boost).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
        assertFalse(prefs.getBoolean("bboost", true));
        assertFalse(prefs.getBoolean("bstart", false));

        Booster second = openBooster();
        second.findViewById(R.id.switch_boost).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("bstart", false));
        // accepting keeps the boost on
        assertTrue(((Switch) second.findViewById(R.id.switch_boost)).isChecked());
        assertTrue(prefs.getBoolean("bboost", false));

        Booster third = openBooster();
        third.findViewById(R.id.switch_boost).performClick();
        // Only the warnings from the first and second screens were shown; the third press shows
        // none because bstart is now true.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void switchingOffStopsBoostAndService() {
        prefs.edit().putInt("boost", 30).putBoolean("bboost", true).commit();
        Booster booster = openBooster();
        ServiceController<BoosterService> service = runStartedService();

        booster.findViewById(R.id.switch_boost).performClick();
        // Switching off drops the enhancer at once, before the service itself is destroyed.
        assertNull(BoosterService.loudnessEnhancer);
        assertFalse(prefs.getBoolean("bboost", true));
        assertEquals(BoosterService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());

        service.destroy();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Destroying the service removes the notification with id 131.
        assertNull(shadowOf(manager).getNotification(131));
        // the notification's buttons no longer reach the stopped service
        app.sendBroadcast(new Intent(InfoWidget.actionBoosterP));
        shadowOf(Looper.getMainLooper()).idle();
        // The level stays at 30 because the stopped service no longer handles the step broadcast.
        assertEquals(30, prefs.getInt("boost", 0));
    }
}
