package com.lordevo.huawei.btmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;

import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.booster.BoosterService;

/**
 * Tracks the player's audio session for the booster's mixer mode. Disabled in the manifest;
 * Booster enables it from Android P on.
 */
public class AudioEffectReceiver extends BroadcastReceiver {

    /**
     * Stores the opened session as "audioSession" and resets it to 0, the global mix, when that
     * session closes. While boost is on and the service runs, the enhancer is rebuilt on the new
     * session.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int session = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
        String action = intent.getAction();
        if (AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION.equals(action)) {
            prefs.edit().putInt("audioSession", session).apply();
        } else if (AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION.equals(action)) {
            // A player may close its old session after opening a new one, so only the stored
            // session is cleared.
            if (session != prefs.getInt("audioSession", 0))
                return;
            prefs.edit().putInt("audioSession", 0).apply();
        } else {
            return;
        }

        // applyGain creates the enhancer through createLoudnessEnhancer, which reads the new
        // session. It needs the service's prefs, so only a running service is re-applied.
        if (prefs.getBoolean("bboost", false) && BoosterService.isRunning()) {
            BoosterService.stopBoost();
            BoosterService.applyGain(prefs.getInt("boost", 0));
        }
    }
}
