/*
 * Drives the speech settings screen under Robolectric and reads back from the shadowed speech
 * engine what it was last told to say and at what volume. The tests check that the test button
 * saves the text and volume and that a later TtsSpeakTask announcement reuses them. They also
 * check that a tap on the volume bar saves its new position, that a second test press keeps its
 * own engine, and that each resume and the final destroy shut an engine down.
 */
package com.lordevo.huawei.btmusic.batt.speak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SettingSpeakTest {

    /** Brings the speech engine up and returns what it was asked to say. */
    private static String spoken() {
        // Takes the newest engine, so call it right after the action that created the engine under
        // test.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    private static float spokenVolume() {
        // Reads the parameters of the last speak call made by any engine, not by one instance.
        return ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME);
    }

    @Test
    public void savesTextAndVolumeAndSpeaksTheTestPhrase() {
        SettingSpeak screen = Robolectric.buildActivity(SettingSpeak.class).setup().get();
        SeekBar volume = screen.findViewById(R.id.seekBar1);
        volume.setProgress(4);
        // The test expects the value 4 set above to be saved once this touch reaches the bar.
        volume.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ((EditText) screen.findViewById(R.id.text_settingsp)).setText("Earbuds at");
        screen.findViewById(R.id.btn_say_settingsp).performClick();

        assertEquals("Earbuds at 50%", spoken());
        // Bar step 4 is spoken at volume 4 / 10 = 0.4.
        assertEquals(0.4f, spokenVolume(), 0.001f);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        assertEquals("Earbuds at", prefs.getString("textspeak", null));
        assertEquals(4, prefs.getInt("volumSpeech", -1));

        // a later battery announcement uses what was saved
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TtsSpeakTask announcement = new TtsSpeakTask();
        // 80 is the level to announce; the phrase takes the saved text and the volume takes the
        // saved step.
        announcement.configure(RuntimeEnvironment.getApplication(), 80);
        announcement.execute();
        assertEquals("Earbuds at 80%", spoken());
        assertEquals(0.4f, spokenVolume(), 0.001f);
    }

    @Test
    public void aTapOnTheVolumeBarSavesWhereItMovedTo() {
        SettingSpeak screen = Robolectric.buildActivity(SettingSpeak.class).setup().get();
        SeekBar volume = screen.findViewById(R.id.seekBar1);   // 10 of 10 at first
        // 30 % of the laid-out width, well left of the bar's starting position at 10.
        float x = volume.getWidth() * 0.3f;
        volume.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(0, 80, MotionEvent.ACTION_UP, x, 5, 0));

        assertNotEquals(10, volume.getProgress());
        assertEquals(volume.getProgress(), PreferenceManager.getDefaultSharedPreferences(screen).getInt("volumSpeech", -1));
    }

    @Test
    public void aSecondTestPressIsNotEndedByTheFirstEngine() {
        SettingSpeak screen = Robolectric.buildActivity(SettingSpeak.class).setup().get();
        View say = screen.findViewById(R.id.btn_say_settingsp);
        say.performClick();
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        spoken();
        say.performClick();                                      // pressed again while it speaks
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();

        // The first engine's completion callback fires after the second engine was made; the
        // second must stay up and still speak.
        shadowOf(first).getUtteranceProgressListener().onDone("done");   // the first phrase ends

        assertFalse(shadowOf(second).isShutdown());
        // Nothing was typed, so the default text is spoken with the test level of 50.
        assertEquals("Headset battery 50%", spoken());
    }

    @Test
    public void eachResumeAndTheEndReleaseTheEngine() {
        ActivityController<SettingSpeak> controller = Robolectric.buildActivity(SettingSpeak.class).setup();
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A pause and resume replaces the engine, so the newest instance afterwards is a different
        // one.
        controller.pause().resume();
        assertTrue(shadowOf(first).isShutdown());
        TextToSpeech second = ShadowTextToSpeech.getLastTextToSpeechInstance();
        controller.pause().stop().destroy();
        assertTrue(shadowOf(second).isShutdown());
    }
}
