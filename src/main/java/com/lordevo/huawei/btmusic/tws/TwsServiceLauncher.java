package com.lordevo.huawei.btmusic.tws;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.preference.PreferenceManager;

/**
 * Starts the TWS scanning service when its start setting is on.
 */
public class TwsServiceLauncher {

    /**
     * Starts TWSService when "startLEService" is on and TWSService.running is false. API 26+ uses
     * startForegroundService; a refused start is ignored.
     */
    public static void startTwsServiceIfEnabled(Context context) {
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("startLEService", false);
        if (!enabled || TWSService.running)
            return;
        Intent intent = new Intent(context, TWSService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Exception ignored) {
        }
    }
}
