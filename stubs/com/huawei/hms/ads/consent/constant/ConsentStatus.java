// Stand-in for the HUAWEI Ads SDK class com.huawei.hms.ads.consent.constant.ConsentStatus; this stand-in serves no ads.
package com.huawei.hms.ads.consent.constant;

/**
 * The user's ad consent choice; UNKNOWN until one is recorded.
 */
public enum ConsentStatus {
    PERSONALIZED,
    NON_PERSONALIZED,
    UNKNOWN
}
