/*
 * Gathers the three conditions the TWS tab depends on: the coarse location permission, location
 * services turned on, and, from Android Q, the overlay permission. Each condition that still fails
 * gets a row with a button. A button opens either the permission request or the matching system
 * settings screen. On return, onResume or the permission callback reruns updateChecks, and the
 * activity finishes as soon as that returns true. No state is kept between runs; every check reads
 * permissions, location mode and providers afresh.
 */
package com.lordevo.huawei.btmusic.tws;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lordevo.huawei.btmusic.R;

/**
 * Asks for what the TWS tab needs: coarse location, location switched on and, from Android Q,
 * the overlay permission. The checks mirror MainActivity.checkPermissions; the screen closes once
 * all of them hold.
 */
public class TWS_permiss extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tws_permiss);
        // All three buttons share the one onClick, which tells them apart by view id.
        findViewById(R.id.btnPermLocation).setOnClickListener(this);
        findViewById(R.id.btnLocationOn).setOnClickListener(this);
        findViewById(R.id.btnOverlay).setOnClickListener(this);
    }

    /**
     * Shows a row for each failing check only. Returns true when none fails.
     */
    private boolean updateChecks() {
        // Runtime permissions exist only from API 23, so below M the permission counts as held.
        boolean permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean locationOn;
        // isLocationEnabled is only available from API 28, so older releases read the secure
        // LOCATION_MODE setting instead.
        if (Build.VERSION.SDK_INT >= 28) {
            locationOn = lm != null && lm.isLocationEnabled();
        } else {
            // An unreadable mode stays 0, LOCATION_MODE_OFF.
            int mode = 0;
            try {
                mode = Settings.Secure.getInt(getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Throwable ignore) {
            }
            locationOn = mode != Settings.Secure.LOCATION_MODE_OFF;
        }
        // MainActivity's provider check as well: network on, or GPS off.
        locationOn = locationOn && lm != null
                && (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) | !lm.isProviderEnabled(LocationManager.GPS_PROVIDER));

        // canDrawOverlays is consulted only from Q; below that the overlay condition is treated as
        // met.
        boolean overlay = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(this);

        // A row is hidden once its check passes, so the screen lists only what is still missing.
        findViewById(R.id.rowPermLocation).setVisibility(permission ? View.GONE : View.VISIBLE);
        findViewById(R.id.rowLocationOn).setVisibility(locationOn ? View.GONE : View.VISIBLE);
        findViewById(R.id.rowOverlay).setVisibility(overlay ? View.GONE : View.VISIBLE);
        // True only when all three hold; both callers finish the activity on true.
        return permission & locationOn & overlay;
    }

    /**
     * Runs again after returning from the settings screens.
     */
    @Override
    protected void onResume() {
        // onResume also runs on the first showing, so if every check already passes the screen
        // closes before the user does anything.
        super.onResume();
        if (updateChecks())
            finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and grant arrays are not inspected; the checks are simply rerun, so a
        // denial leaves the location row visible.
        if (updateChecks())
            finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // If no activity handles an action on the device, startActivity throws; the catch turns
        // the click into a no-op.
        try {
            // Request code 1 is not read back in onRequestPermissionsResult.
            if (id == R.id.btnPermLocation) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
            if (id == R.id.btnLocationOn) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
            // The overlay screen is opened for this package through a package: URI, and only from
            // M, where that settings action exists.
            if (id == R.id.btnOverlay && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
        } catch (Exception ignored) {
        }
    }
}
