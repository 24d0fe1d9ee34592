/*
 * Checks that startTwsServiceIfEnabled starts TWSService only when the "startLEService" preference
 * is true and TWSService.running is false; with the preference unset, or with running set, nothing
 * is started.
 */
package com.lordevo.huawei.btmusic.tws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwsServiceLauncherTest {

    @Test
    public void startsOnlyWhenEnabledAndNotRunning() {
        Application app = RuntimeEnvironment.getApplication();
        TWSService.running = false;
        TwsServiceLauncher.startTwsServiceIfEnabled(app);
        // No preference is saved yet, so the default leaves the service off.
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("startLEService", true).commit();
        // The setting is on but running is true, so no second start is expected.
        TWSService.running = true;
        TwsServiceLauncher.startTwsServiceIfEnabled(app);
        assertNull(shadowOf(app).getNextStartedService());

        TWSService.running = false;
        TwsServiceLauncher.startTwsServiceIfEnabled(app);
        assertEquals(TWSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
