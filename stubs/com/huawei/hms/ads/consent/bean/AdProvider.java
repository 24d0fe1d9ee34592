// Stand-in for the HUAWEI Ads SDK class com.huawei.hms.ads.consent.bean.AdProvider; this stand-in serves no ads.
package com.huawei.hms.ads.consent.bean;

/**
 * An ad technology provider named in the consent request.
 */
public class AdProvider {
    private final String id;
    private final String name;
    private final String serviceArea;
    private final String privacyPolicyUrl;

    public AdProvider(String id, String name, String serviceArea, String privacyPolicyUrl) {
        this.id = id;
        this.name = name;
        this.serviceArea = serviceArea;
        this.privacyPolicyUrl = privacyPolicyUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getServiceArea() {
        return serviceArea;
    }

    public String getPrivacyPolicyUrl() {
        return privacyPolicyUrl;
    }
}
