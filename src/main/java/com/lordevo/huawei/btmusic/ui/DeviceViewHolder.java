/*
 * Looks up the views of one device card once, so BtDeviceAdapter can fill them on each bind
 * without searching again.
 */
package com.lordevo.huawei.btmusic.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordevo.huawei.btmusic.R;

public class DeviceViewHolder extends RecyclerView.ViewHolder {
    TextView nameView;
    TextView timeView;
    LinearLayout container;
    ImageView iconView;

    /**
     * The fields stay package-private so the adapter can read them directly.
     */
    public DeviceViewHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.textName);
        timeView = itemView.findViewById(R.id.textTime);
        // The click target is the film_l1 layout, not the whole item view.
        container = itemView.findViewById(R.id.film_l1);
        iconView = itemView.findViewById(R.id.btIcon);
    }
}
