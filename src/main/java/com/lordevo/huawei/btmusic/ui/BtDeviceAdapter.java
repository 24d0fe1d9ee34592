/*
 * Shows a list of Bluetooth devices as cards and turns a tap on a card into a saved device choice.
 * onCreateViewHolder inflates each card and onBindViewHolder fills it from the BtDeviceItem at
 * that position. A tap saves the device's name, address and profile flags to the default shared
 * preferences. It then recreates the main activity if BluetoothReceiver holds one, selects the
 * first tab of MainActivity.tabLayout and refreshes the InfoWidget widgets.
 */
package com.lordevo.huawei.btmusic.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lordevo.huawei.btmusic.BluetoothReceiver;
import com.lordevo.huawei.btmusic.InfoWidget;
import com.lordevo.huawei.btmusic.MainActivity;
import com.lordevo.huawei.btmusic.R;

import java.util.List;

public class BtDeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> {
    private List<BtDeviceItem> items;
    private Context context;
    public static MainActivity activity;

    public BtDeviceAdapter(Context context, List<BtDeviceItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        BtDeviceItem item = items.get(position);
        holder.nameView.setText(item.name);
        holder.timeView.setText(item.description);
        holder.iconView.setImageResource(item.iconRes);
        // Only theme index 2 gets dark text and a dark tint on the icon; other themes keep the
        // layout's own colours.
        if (MainActivity.themeIndex == 2) {
             holder.nameView.setTextColor(0xdd000000);
             holder.timeView.setTextColor(0xdd000000);
             holder.iconView.setColorFilter(0xdd000000, PorterDuff.Mode.MULTIPLY);
        }
             holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                // The click listener captures this position's item, so each card saves its own
                // device.
                SharedPreferences.Editor editor = androidx.preference.PreferenceManager.getDefaultSharedPreferences(BtDeviceAdapter.this.context).edit();
                editor.putString("btHeadName", item.name);
                editor.putString("btHeadAddress", item.address);
                boolean hs = false;
                boolean a2dp = false;
                // Profile codes map to flags as follows: 1 sets headset only, 2 sets both headset
                // and A2DP, 3 sets A2DP only, and any other value leaves both false. The raw code
                // is also saved as profileConnect.
                if (item.profile == 1) {
                    hs = true;
                }
                if (item.profile == 2) {
                    a2dp = true;
                    hs = true;
                }
                if (item.profile == 3) {
                    a2dp = true;
                }
                editor.putBoolean("blPROFILE_HEADSET", hs);
                editor.putBoolean("blPROFILE_A2DP", a2dp);
                editor.putBoolean("blPROFILE_HEADSET", hs);
                editor.putBoolean("blPROFILE_A2DP", a2dp);
                editor.putInt("profileConnect", item.profile);
                // commit writes synchronously, so the new values are already stored when the
                // activity is recreated and the widgets read them.
                editor.commit();
                try {
    			if (BluetoothReceiver.mainActivity != null)
    				BluetoothReceiver.mainActivity.recreate();
                } catch (Exception e) {}
                // This assumes MainActivity.tabLayout is set and has a tab at index 0; otherwise
                // the click throws.
                MainActivity.tabLayout.getTabAt(0).select();
                InfoWidget.updateWidgets(context);
                }
             });
        
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_dev_list, parent, false);
        return new DeviceViewHolder(view);
    }
}
