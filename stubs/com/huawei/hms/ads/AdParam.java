// Stand-in for the HUAWEI Ads SDK class com.huawei.hms.ads.AdParam; this stand-in serves no ads.
package com.huawei.hms.ads;

/**
 * Ad request parameters. The stand-in carries none.
 */
public class AdParam {
    /**
     * Error code every load reports: no ad is available.
     */
    public static final int ERROR_CODE_NO_AD = 204;

    private AdParam() {
    }

    /**
     * Builds an empty request.
     */
    public static class Builder {
        public AdParam build() {
            return new AdParam();
        }
    }
}
