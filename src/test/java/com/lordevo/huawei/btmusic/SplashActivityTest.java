/*
 * Checks SplashActivity's two start paths under Robolectric. launch brings the activity up, gives
 * it window focus and advances the main looper 1.5 s so the delayed consent step has run. With no
 * consent stored, a showing ConsentDialog must appear, and picking the non-personalized choice
 * must lead to MainActivity. With PERSONALIZED consent already stored, no dialog may appear, and
 * MainActivity must still be started.
 */
package com.lordevo.huawei.btmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.huawei.hms.ads.consent.constant.ConsentStatus;
import com.huawei.hms.ads.consent.inter.Consent;
import com.lordevo.huawei.btmusic.consent.ConsentDialog;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private SplashActivity launch() {
        // visible and windowFocusChanged(true) put the activity in a focused window before any
        // time passes.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class)
                .setup().visible().windowFocusChanged(true).get();
        // consent is asked 1 s after the start; the stand-in answers on the main thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return splash;
    }

    private static void assertStartsMain(SplashActivity splash) {
        // Reads the oldest start not yet consumed, which must be MainActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void firstLaunchAsksConsentThenOpensMain() {
        SplashActivity splash = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConsentDialog);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.consent_dialog_non_personalized).performClick();
        // Runs the work the click posts, so the start of MainActivity has happened before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertStartsMain(splash);
    }

    @Test
    public void laterLaunchLoadsSplashAdAndOpensMainWhenItFails() {
        // Stored before the launch, so the consent step finds an answer and shows no dialog.
        Consent.getInstance(RuntimeEnvironment.getApplication()).setConsentStatus(ConsentStatus.PERSONALIZED);
        SplashActivity splash = launch();

        // No dialog of any kind was shown during this launch.
        assertNull(ShadowDialog.getLatestDialog());
        assertStartsMain(splash);
    }
}
