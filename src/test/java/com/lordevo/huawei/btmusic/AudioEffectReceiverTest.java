/*
 * Robolectric tests of how a player's audio-effect session broadcasts reach the running
 * BoosterService. Opening a session saves its id under audioSession and moves the loudness
 * enhancer onto it. Closing that same session returns the enhancer to session 0, while closing any
 * other session changes nothing. ShadowSessionAudioEffect lets sessionOf read which session the
 * enhancer was built on.
 */
package com.lordevo.huawei.btmusic;

import static com.lordevo.huawei.btmusic.ShadowSessionAudioEffect.sessionOf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.booster.BoosterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSessionAudioEffect.class)
public class AudioEffectReceiverTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // boost on in mixer mode (the default), with the service running
        prefs.edit().putInt("boost", 50).putBoolean("bboost", true).commit();
        // These static fields outlive a test, so they are cleared before the service is created
        // again and cannot carry one test's enhancer into the next.
        BoosterService.instance = null;
        BoosterService.loudnessEnhancer = null;
        // Creates the service and runs onStartCommand so it is running when the player broadcasts
        // arrive.
        Robolectric.buildService(BoosterService.class).create().startCommand(0, 1);
    }

    /** What a player sends when it opens or closes its audio session. */
    private void playerSends(String action, int session) {
        app.sendBroadcast(new Intent(action).putExtra(AudioEffect.EXTRA_AUDIO_SESSION, session));
        // sendBroadcast only queues delivery; idling the paused main looper runs the receivers
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openedSessionIsKeptAndBoosted() {
        assertEquals(0, sessionOf(BoosterService.loudnessEnhancer));

        playerSends(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, 77);

        assertEquals(77, prefs.getInt("audioSession", 0));
        assertEquals(77, sessionOf(BoosterService.loudnessEnhancer));
        // With boost 50 the expected target gain is 50 × 80 = 4000; LoudnessEnhancer reports
        // target gain in millibels.
        assertEquals(50 * 80, BoosterService.loudnessEnhancer.getTargetGain(), 0);
    }

    @Test
    public void onlyClosingTheKeptSessionFallsBackToTheGlobalMix() {
        playerSends(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, 77);

        // Session 12 was never kept, so closing it must leave the saved session and the enhancer
        // on 77.
        playerSends(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, 12);
        assertEquals(77, prefs.getInt("audioSession", 0));
        assertEquals(77, sessionOf(BoosterService.loudnessEnhancer));

        playerSends(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, 77);
        // The default of -1 proves the key now holds 0 rather than being absent.
        assertEquals(0, prefs.getInt("audioSession", -1));
        assertEquals(0, sessionOf(BoosterService.loudnessEnhancer));
        assertEquals(50 * 80, BoosterService.loudnessEnhancer.getTargetGain(), 0);
    }
}
