// Stand-in for the HUAWEI Ads SDK class com.huawei.hms.ads.consent.bean.AdProvider; this stand-in serves no ads.
package com.huawei.hms.ads.consent.bean;

/**
 * An ad technology provider named in the consent request.
 */
public class AdProvider {
    private final String name;

    public AdProvider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
