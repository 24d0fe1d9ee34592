/*
 * Checks, under Robolectric, how MainActivity reacts when the user turns the pager to its fourth
 * page with only the coarse-location permission missing. The test grants every other condition
 * first: the Bluetooth LE feature, location enabled with the network provider on, and the overlay
 * permission. The first switch must start TWS_permiss and reset TWSService.running. After the
 * permission is granted, the same page must start nothing.
 */
package com.lordevo.huawei.btmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.viewpager.widget.ViewPager;

import com.lordevo.huawei.btmusic.tws.TWSService;
import com.lordevo.huawei.btmusic.tws.TWS_permiss;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTwsPermissTest {

    @Test
    public void twsTabWithoutLocationPermissionOpensThePermissionScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // The feature is declared true, so a missing LE feature cannot be why the permission
        // screen appears.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // everything but the coarse-location permission holds
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowSettings.setCanDrawOverlays(true);
        // Set to true here so the later assertFalse shows that turning to the page reset it.
        TWSService.running = true;
        // each resume sets the pager up again
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().pause().resume().get();
        while (shadowOf(main).getNextStartedActivity() != null) ;

        ViewPager pager = main.findViewById(R.id.container);
        pager.setCurrentItem(3);
        // The setup's own starts were drained just above, so this is the activity the page change
        // started.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TWS_permiss.class.getName(), next.getComponent().getClassName());
        assertFalse(TWSService.running);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // ViewPager dispatches no page selection when the current item is set again, so the test
        // leaves page 3 first and then comes back.
        pager.setCurrentItem(2);
        pager.setCurrentItem(3);
        // Null means no permission screen was opened once the permission was held.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
