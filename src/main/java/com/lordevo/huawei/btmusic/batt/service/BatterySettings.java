/*
 * Reads the app's settings from the default shared preferences of the given context. Each getter
 * queries the preferences again, so nothing is cached.
 */
package com.lordevo.huawei.btmusic.batt.service;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Class providing access to the application saved settings from preferences.
 */
public class BatterySettings {

    private Context context;

    public BatterySettings(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stored as a string and parsed here, defaulting to "180"; a non-numeric value throws
     * NumberFormatException.
     */
    public int getSyncFrequencyMinutes() {
        return Integer.parseInt(
                getPreferences().getString("sync_frequency", "180"));
    }

    /**
     * Returns the stored address set, or a new empty set when the key is absent.
     */
    public Set<String> getIgnoredDevices() {
        return getPreferences().getStringSet("devices.ignored", new HashSet<String>());
    }

    public Set<String> getLesmDevices() {
        return getPreferences().getStringSet("devices.lesm", new HashSet<String>());
    }
}
