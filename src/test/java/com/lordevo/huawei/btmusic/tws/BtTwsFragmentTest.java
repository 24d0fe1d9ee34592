/*
 * Drives the TWS tab of MainActivity under Robolectric. setUp stores "keystart" 3 so the activity
 * opens on that tab. One test toggles the start switch and checks both the service start or stop
 * and the saved "startLEService" flag. The other checks that the tab's status receiver reacts only
 * to a broadcast sent from this app's own package, not to the same intent from another package.
 */
package com.lordevo.huawei.btmusic.tws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.Switch;

import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.MainActivity;
import com.lordevo.huawei.btmusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The TWS tab (fourth page of MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class BtTwsFragmentTest {
    private Application app;
    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // running is a static flag; clearing it keeps a value left by another test out of this
        // one.
        TWSService.running = false;
        // The tab is built with the BLE feature reported as present and coarse location already
        // granted.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putInt("keystart", 3).commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Forgets services started while the activity was built, so getNextStartedService in a
        // test sees only what that test causes.
        shadowOf(app).clearStartedServices();
    }

    @Test
    public void startSwitchStartsAndStopsTheScanService() {
        Switch start = main.findViewById(R.id.switStartScan);
        start.performClick();
        assertEquals(TWSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs.getBoolean("startLEService", false));

        while (shadowOf(app).getNextStoppedService() != null) ;
        start.performClick();
        assertEquals(TWSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The default is true, so this passes only if the flag was really written as false.
        assertFalse(prefs.getBoolean("startLEService", true));
    }

    @Test
    public void onlyTheAppsOwnStatusBroadcastReachesTheTab() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app.getPackageManager()).installPackage(other);
        Context otherApp = app.createPackageContext("com.example.other", 0);
        // Both sends use this one intent, so only the sending package differs and the sender check
        // alone decides the visibility.
        Intent status = new Intent("mag.com.battery.tws").putExtra("btTWSMessage", 4576)
                .putExtra("leAddress", "11:22:33:44:55:66").putExtra("pairDev", true);
        otherApp.sendBroadcast(status);
        // Runs the main looper so any matching receiver would already have been called before the
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.btnPair_remov).getVisibility());

        app.sendBroadcast(status);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnPair_remov).getVisibility());
    }
}
