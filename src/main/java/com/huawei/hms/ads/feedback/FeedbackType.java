/*
 * Fixed set of four feedback kinds carried by FeedbackOption.
 */
package com.huawei.hms.ads.feedback;

public enum FeedbackType {
    HIDE_AD,
    WHY_THIS_AD,
    NOT_INTEREST,
    CLOSE_AD
}
