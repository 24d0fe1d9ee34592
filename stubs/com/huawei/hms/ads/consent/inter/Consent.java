// Stand-in for the HUAWEI Ads SDK class com.huawei.hms.ads.consent.inter.Consent; this stand-in serves no ads.
package com.huawei.hms.ads.consent.inter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.huawei.hms.ads.consent.bean.AdProvider;
import com.huawei.hms.ads.consent.constant.ConsentStatus;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Keeps the user's ad consent choice on the device, in the preferences file "hms_consent".
 * Until a choice is recorded the status is UNKNOWN and consent is needed; the provider list is
 * always empty.
 */
public class Consent {
    private static final String PREFS_NAME = "hms_consent";
    private static final String KEY_STATUS = "consent_status";
    private static final String KEY_TEST_DEVICE_ID = "test_device_id";

    private final SharedPreferences prefs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Consent(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The state lives in the preferences file, so every instance sees the same choice.
     */
    public static Consent getInstance(Context context) {
        return new Consent(context);
    }

    /**
     * A random id made on first use and kept for this install.
     */
    public synchronized String getTestDeviceId() {
        String id = prefs.getString(KEY_TEST_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TEST_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * No ads are served, so test devices change nothing.
     */
    public void addTestDeviceId(String deviceId) {
    }

    /**
     * Answers the recorded status after this call returns, on the main thread.
     */
    public void requestConsentUpdate(final ConsentUpdateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    ConsentStatus status = getConsentStatus();
                    listener.onSuccess(status, status == ConsentStatus.UNKNOWN,
                            new ArrayList<AdProvider>());
                }
            }
        });
    }

    /**
     * Records the user's choice.
     */
    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString(KEY_STATUS, status.name()).apply();
    }

    private ConsentStatus getConsentStatus() {
        String name = prefs.getString(KEY_STATUS, null);
        if (name == null) {
            return ConsentStatus.UNKNOWN;
        }
        try {
            return ConsentStatus.valueOf(name);
        } catch (IllegalArgumentException e) {
            return ConsentStatus.UNKNOWN;
        }
    }
}
