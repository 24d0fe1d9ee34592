// Stand-in for the HUAWEI Ads SDK class com.huawei.hms.ads.consent.inter.ConsentUpdateListener; this stand-in serves no ads.
package com.huawei.hms.ads.consent.inter;

import com.huawei.hms.ads.consent.bean.AdProvider;
import com.huawei.hms.ads.consent.constant.ConsentStatus;

import java.util.List;

/**
 * Result of Consent.requestConsentUpdate, delivered on the main thread.
 */
public interface ConsentUpdateListener {
    void onSuccess(ConsentStatus status, boolean isNeedConsent, List<AdProvider> adProviders);

    void onFail(String errorDescription);
}
