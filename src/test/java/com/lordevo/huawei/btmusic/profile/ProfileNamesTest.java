package com.lordevo.huawei.btmusic.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.ParcelUuid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Service UUIDs to profile ids to the names the device list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileNamesTest {

    private static String nameOf(String uuid) {
        return ProfileNames.getProfileName(ProfileUuids.getProfileId(ParcelUuid.fromString(uuid)));
    }

    @Test
    public void uuidsNameTheirProfiles() {
        // a device's own side and the phone's (audio gateway) side name the same profile
        assertEquals("Hands-Free (HFP)", nameOf("0000111e-0000-1000-8000-00805f9b34fb"));
        assertEquals("Hands-Free (HFP)", nameOf("0000111F-0000-1000-8000-00805F9B34FB"));
        assertEquals("Headset (HSP)", nameOf("00001108-0000-1000-8000-00805F9B34FB"));
        assertEquals("Headset (HSP)", nameOf("00001112-0000-1000-8000-00805F9B34FB"));
        assertEquals("Advanced Audio Distribution (A2DP)", nameOf("0000110B-0000-1000-8000-00805F9B34FB"));
        // an unknown service has no name; an id outside the table has the fallback one
        assertEquals(-1, ProfileUuids.getProfileId(ParcelUuid.fromString("0000FEED-0000-1000-8000-00805F9B34FB")));
        assertNull(nameOf("0000FEED-0000-1000-8000-00805F9B34FB"));
        assertEquals("Wrong Profile Name", ProfileNames.getProfileName(0));
    }
}
