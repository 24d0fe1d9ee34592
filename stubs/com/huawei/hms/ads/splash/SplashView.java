// Stand-in for the HUAWEI Ads SDK class com.huawei.hms.ads.splash.SplashView; this stand-in serves no ads.
package com.huawei.hms.ads.splash;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.huawei.hms.ads.AdParam;

/**
 * Empty splash ad container: every load reports ERROR_CODE_NO_AD, later, on the main thread.
 */
public class SplashView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SplashAdDisplayListener displayListener;

    /**
     * Splash ad load callbacks. With this stand-in only onAdFailedToLoad is ever called.
     */
    public abstract static class SplashAdLoadListener {
        public void onAdLoaded() {
        }

        public void onAdFailedToLoad(int errorCode) {
        }

        public void onAdDismissed() {
        }
    }

    public SplashView(Context context) {
        super(context);
    }

    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdDisplayListener(SplashAdDisplayListener listener) {
        this.displayListener = listener;
    }

    public void setLogo(View logo) {
    }

    public void setLogoResId(int resId) {
    }

    public void setMediaNameResId(int resId) {
    }

    public void setAudioFocusType(int type) {
    }

    /**
     * Reports the failure to the given listener after this call returns.
     */
    public void load(String adId, int orientation, AdParam adParam, final SplashAdLoadListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(AdParam.ERROR_CODE_NO_AD);
                }
            }
        });
    }

    public void pauseView() {
    }

    public void resumeView() {
    }

    /**
     * Drops any failure report not yet delivered.
     */
    public void destroyView() {
        mainHandler.removeCallbacksAndMessages(null);
        displayListener = null;
    }
}
