/*
 * Checks the TWS_permiss screen. With coarse location not granted, location switched off and
 * overlay drawing not allowed, all three rows show, and the location button requests
 * ACCESS_COARSE_LOCATION. Each pause and resume makes the screen check again. Once the permission
 * and location hold, the location row hides but the screen stays open while the overlay is still
 * missing. It finishes only when all three conditions hold.
 */
package com.lordevo.huawei.btmusic.tws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import com.lordevo.huawei.btmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class TWS_permissTest {

    @Test
    public void asksForWhatIsMissingAndClosesWhenAllHolds() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(false);
        // The network provider is on while location is off, yet the location row is still
        // expected, so the row follows the overall location switch.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<TWS_permiss> controller = Robolectric.buildActivity(TWS_permiss.class).setup();
        TWS_permiss screen = controller.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rowPermLocation).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rowLocationOn).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rowOverlay).getVisibility());
        screen.findViewById(R.id.btnPermLocation).performClick();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(lm).setLocationEnabled(true);
        // Pausing and resuming makes the screen check its conditions again.
        controller.pause().resume();
        // Overlay drawing is still not allowed, so the screen must stay open.
        assertFalse(screen.isFinishing());
        assertEquals(View.GONE, screen.findViewById(R.id.rowLocationOn).getVisibility());

        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        // With the overlay allowed as well, every condition holds and the screen finishes itself.
        assertTrue(screen.isFinishing());
    }
}
