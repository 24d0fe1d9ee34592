// Stand-in for the HUAWEI Ads SDK class com.huawei.hms.ads.BannerAdSize; this stand-in serves no ads.
package com.huawei.hms.ads;

/**
 * Banner dimensions. The stand-in only names the size the app asks for (360 x 57 dp).
 */
public class BannerAdSize {
    public static final BannerAdSize BANNER_SIZE_360_57 = new BannerAdSize();

    private BannerAdSize() {
    }
}
