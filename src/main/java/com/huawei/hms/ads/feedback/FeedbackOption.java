/*
 * Immutable pairing of a display label with a FeedbackType, read back through two getters.
 */
package com.huawei.hms.ads.feedback;

public class FeedbackOption {
    private String label;
    private FeedbackType type;

    /**
     * Both values are stored as given, without null checks, and no setter changes them later.
     */
    public FeedbackOption(String str, FeedbackType feedbackType) {
        this.label = str;
        this.type = feedbackType;
    }

    public String getLabel() {
        return this.label;
    }

    public FeedbackType getType() {
        return this.type;
    }
}
