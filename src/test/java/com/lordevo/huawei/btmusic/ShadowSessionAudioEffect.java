package com.lordevo.huawei.btmusic;

import android.media.audiofx.AudioEffect;
import android.os.Parcel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

/**
 * Robolectric's ShadowAudioEffect keeps the audio session only up to API 29. This one keeps, under
 * the API 35 native setup, the session each effect is created on and every effect created. The
 * setup is static, so effects whose shadow an earlier test made are served too.
 */
@Implements(AudioEffect.class)
public class ShadowSessionAudioEffect extends ShadowAudioEffect {

    public static final List<AudioEffect> created = new ArrayList<>();
    private static final Map<AudioEffect, Integer> sessions = new IdentityHashMap<>();

    @Implementation
    protected static int native_setup(Object effect, String type, String uuid, int priority,
            int audioSession, int deviceType, String deviceAddress, int[] id, Object[] desc,
            Parcel attributionSource, boolean probe) {
        AudioEffect audioEffect = (AudioEffect) ((WeakReference<?>) effect).get();
        created.add(audioEffect);
        sessions.put(audioEffect, audioSession);
        return 0;
    }

    public static int sessionOf(AudioEffect effect) {
        return sessions.get(effect);
    }
}
