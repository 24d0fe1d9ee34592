package com.lordevo.huawei.btmusic;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.alarm.AlarmScheduler;
import com.lordevo.huawei.btmusic.batt.speak.SettingSpeak;

/**
 * Settings page, MainActivity's third tab. Each control edits one key of the default
 * SharedPreferences that the services and widgets read: "mytheme", "batt_icon", "batt_time_up",
 * "switchspeak", "conectsound", "eventtreak" and "treak_time". A spinner's position is the stored
 * int value.
 */
public class PageThreeFragment extends Fragment {

    /**
     * Set by MainActivity.onResume; a theme change recreates it.
     */
    public static MainActivity hostActivity;
    /**
     * Null before onCreateView and after onDestroyView, so refresh can tell whether views exist.
     */
    private View rootView;

    /**
     * Controls are filled before the listeners are attached, so loading the page writes nothing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.page_three, container, false);
        refresh();

        setupSpinner(R.id.spinnerTheme, "mytheme");
        setupSpinner(R.id.spinnerBattIcon, "batt_icon");
        setupSpinner(R.id.spinnerBattTimeUp, "batt_time_up");
        setupSpinner(R.id.spinnerEventTreak, "eventtreak");
        setupSpinner(R.id.spinnerTreakTime, "treak_time");
        setupSwitch(R.id.switchSpeak, "switchspeak", false);
        setupSwitch(R.id.switchConnectSound, "conectsound", true);

        Button speakSettings = rootView.findViewById(R.id.buttonSpeakSettings);
        speakSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), SettingSpeak.class));
            }
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        rootView = null;
        super.onDestroyView();
    }

    /**
     * Reloads every control from the settings, with the same defaults the readers use. Does
     * nothing while there is no view, since MainActivity may call it before onCreateView or after
     * onDestroyView.
     */
    public void refresh() {
        View view = rootView;
        if (view == null) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        showSelection(view, R.id.spinnerTheme, prefs.getInt("mytheme", 0));
        showSelection(view, R.id.spinnerBattIcon, prefs.getInt("batt_icon", 2));
        showSelection(view, R.id.spinnerBattTimeUp, prefs.getInt("batt_time_up", 0));
        showSelection(view, R.id.spinnerEventTreak, prefs.getInt("eventtreak", 0));
        showSelection(view, R.id.spinnerTreakTime, prefs.getInt("treak_time", 0));
        Switch sw = view.findViewById(R.id.switchSpeak);
        sw.setChecked(prefs.getBoolean("switchspeak", false));
        sw = view.findViewById(R.id.switchConnectSound);
        sw.setChecked(prefs.getBoolean("conectsound", true));
    }

    /**
     * Out-of-range values leave the spinner where it is. The shown position is kept as the tag,
     * which the listener compares against.
     */
    private static void showSelection(View view, int id, int position) {
        Spinner spinner = view.findViewById(id);
        if (position >= 0 && position < spinner.getCount()) spinner.setSelection(position);
        spinner.setTag(spinner.getSelectedItemPosition());
    }

    /**
     * A Spinner reports its first layout and every setSelection as a selection; only a position
     * different from the tag set by showSelection is a user change and gets stored.
     */
    private void setupSpinner(int id, final String key) {
        Spinner spinner = rootView.findViewById(id);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
                Object shown = parent.getTag();
                if (shown instanceof Integer && (Integer) shown == position) return;
                parent.setTag(position);
                Context context = parent.getContext();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putInt(key, position);
                editor.commit();
                onSettingChanged(context, key);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Stores the switch state only when it differs from the stored one, so refresh writes nothing.
     */
    private void setupSwitch(int id, final String key, final boolean defValue) {
        Switch sw = rootView.findViewById(id);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(buttonView.getContext());
                if (prefs.getBoolean(key, defValue) == isChecked) return;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(key, isChecked);
                editor.apply();
            }
        });
    }

    /**
     * A new theme is applied by recreating the host activity; a new check period restarts the
     * battery check chain, or cancels it for OFF.
     */
    private void onSettingChanged(Context context, String key) {
        if (key.equals("mytheme")) {
            MainActivity host = hostActivity;
            if (host != null) host.recreate();
        }
        if (key.equals("batt_time_up")) {
            new AlarmScheduler(context.getApplicationContext()).reschedule();
        }
    }
}
