// Stand-in for the HUAWEI Ads SDK class com.huawei.hms.ads.InterstitialAd; this stand-in serves no ads.
package com.huawei.hms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Full-screen ad that never loads: every load reports ERROR_CODE_NO_AD, later, on the main thread.
 */
public class InterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdId(String adId) {
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Reports the failure to the listener set when the message runs, not when load was called.
     */
    public void loadAd(AdParam adParam) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = adListener;
                if (listener != null) {
                    listener.onAdFailed(AdParam.ERROR_CODE_NO_AD);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    /**
     * Nothing is ever loaded, so there is nothing to show.
     */
    public void show() {
    }
}
