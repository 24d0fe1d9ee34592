// Stand-in for the HUAWEI Ads SDK class com.huawei.hms.ads.AdListener; this stand-in serves no ads.
package com.huawei.hms.ads;

/**
 * Ad event callbacks; every method is empty so callers override only what they need.
 * With this stand-in only onAdFailed is ever called.
 */
public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailed(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdLeave() {
    }

    public void onAdClosed() {
    }
}
