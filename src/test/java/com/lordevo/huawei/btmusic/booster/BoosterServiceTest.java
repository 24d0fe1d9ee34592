/*
 * Tests the booster service's notification controls, its level range, its choice of audio session
 * and its effect cleanup. ShadowSessionAudioEffect records every effect created and the session it
 * was made for. The level lives in the "boost" preference; the notification buttons and the
 * InfoWidget step broadcasts change it. The tests read the level back from preferences, from a
 * freshly inflated notification view and from the enhancer's target gain.
 */
package com.lordevo.huawei.btmusic.booster;

import static com.lordevo.huawei.btmusic.ShadowSessionAudioEffect.sessionOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.InfoWidget;
import com.lordevo.huawei.btmusic.R;
import com.lordevo.huawei.btmusic.ShadowSessionAudioEffect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSessionAudioEffect.class)
public class BoosterServiceTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the service keeps its state in static fields; a new process starts without it
        BoosterService.instance = null;
        BoosterService.loudnessEnhancer = null;
        // created is static in the shadow, so it is cleared to hold only this test's effects.
        ShadowSessionAudioEffect.created.clear();
    }

    private ServiceController<BoosterService> startService() {
        return Robolectric.buildService(BoosterService.class).create().startCommand(0, 1);
    }

    /** The big view of the booster notification as the shade would show it. */
    private View notificationView() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Inflates the big view into a throwaway parent, so each call shows the notification as it
        // was last posted.
        return shadowOf(manager).getNotification(131).bigContentView.apply(app, new FrameLayout(app));
    }

    private String shownLevel() {
        return ((TextView) notificationView().findViewById(R.id.textBoosterVol)).getText().toString();
    }

    @Test
    public void notificationButtonsStepAndStoreLevel() {
        prefs.edit().putInt("boost", 37).commit();
        startService();
        assertEquals("37", shownLevel());

        notificationView().findViewById(R.id.buttonBoostP).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Plus from 37 goes to the next multiple of 5, 40, not to 42.
        assertEquals(40, prefs.getInt("boost", 0));
        assertEquals("40", shownLevel());
        // Target gain is the level times 80: 40 gives 3200.
        assertEquals(40 * 80, BoosterService.loudnessEnhancer.getTargetGain(), 0);

        notificationView().findViewById(R.id.buttonBoostM).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Minus from 40 goes down one step of 5, to 35.
        assertEquals(35, prefs.getInt("boost", 0));
        assertEquals("35", shownLevel());
    }

    private int step(String action, int from) {
        prefs.edit().putInt("boost", from).commit();
        // Broadcasts the action and idles the main looper so the service's receiver has handled it
        // before the preference is read.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return prefs.getInt("boost", -1);
    }

    @Test
    public void stepsStayWithinZeroToHundred() {
        startService();
        // 97 plus a step would pass 100, so it stops at 100, and 100 stays there; going down, 3
        // and 0 both end at 0.
        assertEquals(100, step(InfoWidget.actionBoosterP, 97));
        assertEquals(100, step(InfoWidget.actionBoosterP, 100));
        assertEquals(0, step(InfoWidget.actionBoosterM, 3));
        assertEquals(0, step(InfoWidget.actionBoosterM, 0));
    }

    @Test
    public void globalModeUsesSessionZeroWithBassBoostMixerModeThePlayerSession() {
        // The saved player session 77 is used only when bmixser is true.
        prefs.edit().putInt("boost", 50).putInt("audioSession", 77).putBoolean("bmixser", false).commit();
        ServiceController<BoosterService> service = startService();
        assertEquals(0, sessionOf(BoosterService.loudnessEnhancer));
        BassBoost bass = null;
        for (AudioEffect effect : ShadowSessionAudioEffect.created)
            if (effect instanceof BassBoost) bass = (BassBoost) effect;
        assertEquals(0, sessionOf(bass));
        assertTrue(bass.getEnabled());

        prefs.edit().putBoolean("bmixser", true).commit();
        service.startCommand(0, 2);
        // A second start command picks up the changed preference and puts the enhancer on session
        // 77.
        assertEquals(77, sessionOf(BoosterService.loudnessEnhancer));
        // Gain still follows the level on the new session: 50 * 80 = 4000.
        assertEquals(50 * 80, BoosterService.loudnessEnhancer.getTargetGain(), 0);
    }

    private static boolean released(AudioEffect effect) {
        // An IllegalStateException from getEnabled is taken as the sign that the effect was
        // released.
        try {
            effect.getEnabled();
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    @Test
    public void replacedEffectsAndTheBassBoostAreReleased() {
        prefs.edit().putInt("boost", 50).putBoolean("bmixser", false).commit();
        ServiceController<BoosterService> service = startService();
        // The second start replaces the effects the first one made; those must be released and not
        // left live.
        service.startCommand(0, 2);
        int live = 0;
        for (AudioEffect effect : ShadowSessionAudioEffect.created)
            if (!released(effect)) live++;
        // only the current enhancer and bass boost
        assertEquals(2, live);

        service.destroy();
        for (AudioEffect effect : ShadowSessionAudioEffect.created)
            assertTrue(released(effect));
    }
}
