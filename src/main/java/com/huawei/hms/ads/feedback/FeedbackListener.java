/*
 * Callback contract for feedback: trigger, reason selection, reason list supply, dismissal.
 */
package com.huawei.hms.ads.feedback;

import java.util.List;

public interface FeedbackListener {
    void onFeedback();

    void onReasonSelected(String str);

    List<String> getReasons();

    void onDismiss();
}
