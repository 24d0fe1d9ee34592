/*
 * Checks the voice-command path end to end. Before anything is set, no activity resolves
 * VOICE_COMMAND. Turning on the switch in SettingSpeak must make an alias of MainActivity resolve
 * it. A MainActivity created with that intent must then start BatteryBTService for the headset
 * address saved in preferences, and finish.
 */
package com.lordevo.huawei.btmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.widget.Switch;

import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.batt.service.BatteryBTService;
import com.lordevo.huawei.btmusic.batt.speak.SettingSpeak;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityVoiceCommandTest {

    @Test
    public void voiceCommandRestartsTheBatteryCheck() {
        Application app = RuntimeEnvironment.getApplication();
        // The stored address is the one the service's device extra must carry at the end.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("btHeadAddress", "00:11:67:12:08:3B").commit();
        Intent voiceCommand = new Intent("android.intent.action.VOICE_COMMAND");
        PackageManager pm = app.getPackageManager();
        // With nothing resolving at first, the later resolution can only come from the switch.
        assertNull(pm.resolveActivity(voiceCommand, 0));

        // the user makes the app the voice-command handler in the speech settings
        SettingSpeak settings = Robolectric.buildActivity(SettingSpeak.class).setup().get();
        ((Switch) settings.findViewById(R.id.switchVolice)).setChecked(true);
        // The intent is resolved again after the switch and must now match an activity.
        ActivityInfo handler = pm.resolveActivity(voiceCommand, 0).activityInfo;
        // targetActivity is set only for an activity-alias, so this shows that an alias pointing
        // at MainActivity took the intent.
        assertEquals(MainActivity.class.getName(), handler.targetActivity);

        // Only create is driven, so the service start and the finish must both happen in onCreate.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, voiceCommand).create().get();
        Intent started = shadowOf(app).getNextStartedService();
        // Other services may be started first; they are skipped in start order until
        // BatteryBTService. If the list runs out, started is null and the next assertion fails.
        while (started != null && !BatteryBTService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        // The extra is a BluetoothDevice built for the saved headset.
        BluetoothDevice headset = started.getParcelableExtra("device.extra");
        assertEquals("00:11:67:12:08:3B", headset.getAddress());
        assertTrue(main.isFinishing());
    }
}
