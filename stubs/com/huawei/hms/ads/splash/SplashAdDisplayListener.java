// Stand-in for the HUAWEI Ads SDK class com.huawei.hms.ads.splash.SplashAdDisplayListener; this stand-in serves no ads.
package com.huawei.hms.ads.splash;

/**
 * Splash ad display callbacks. With this stand-in neither is ever called.
 */
public abstract class SplashAdDisplayListener {
    public void onAdShowed() {
    }

    public void onAdClick() {
    }
}
