package com.lordevo.huawei.btmusic.tws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lordevo.huawei.btmusic.R;

/**
 * Dialog-styled popup that TWSService opens when earbuds are found, showing the left, right and
 * case levels from the "mag.com.battery.tws" broadcast.
 */
public class TwsWin extends AppCompatActivity {

    /**
     * Set when the popup opens. Only TWSService's reset clears it, once packets stop, so a
     * dismissed popup is not reopened for the same case opening.
     */
    public static boolean isShowing = false;

    private BroadcastReceiver statusReceiver;

    private void showLevel(int textId, int imageId, int level, boolean charging, boolean known) {
        TextView text = findViewById(textId);
        ImageView image = findViewById(imageId);
        if (!known) {
            text.setText(" ");
            image.setImageResource(R.drawable.ic_battery_unknown);
            return;
        }
        text.setText(level != 127 ? level + "%" : "?");
        image.setImageDrawable(BtTwsFragment.getBatteryDrawable(getResources(), level, charging));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isShowing = true;
        setContentView(R.layout.tws_win);
    }

    /**
     * Listens only while the popup is on screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("btTWSMessage", 0) != 4576)
                    return;
                boolean statL = intent.getBooleanExtra("statL", false);
                boolean statR = intent.getBooleanExtra("statR", false);
                // Without caseStat the levels are stale, so they are blanked as on the TWS tab.
                boolean caseStat = intent.getBooleanExtra("caseStat", false);
                showLevel(R.id.winLeft, R.id.winLeftImg, intent.getIntExtra("levelL", 0), statL, caseStat);
                showLevel(R.id.winRight, R.id.winRightImg, intent.getIntExtra("levelR", 0), statR, caseStat);
                showLevel(R.id.winCase, R.id.winCaseImg, intent.getIntExtra("levelC", 0),
                        intent.getBooleanExtra("statC", false), caseStat);

                // Same case picture rule as the TWS tab and notification: bits 0 and 3 of
                // caseParam.
                ImageView casePic = findViewById(R.id.winCasePic);
                int caseVal = intent.getIntExtra("caseParam", 0) & 0x09;
                if (caseVal == 0x08) {
                    if (statL & statR)
                        casePic.setImageResource(R.drawable.case1);
                    else if (statL)
                        casePic.setImageResource(R.drawable.case2);
                    else if (statR)
                        casePic.setImageResource(R.drawable.case3);
                    else
                        casePic.setImageResource(R.drawable.case4);
                } else if (caseVal == 0x09) {
                    casePic.setImageResource(R.drawable.case0);
                }
            }
        };
        // The signature permission keeps out broadcasts from other apps.
        registerReceiver(statusReceiver, new IntentFilter("mag.com.battery.tws"),
                getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
    }

    @Override
    protected void onStop() {
        try {
            unregisterReceiver(statusReceiver);
        } catch (Exception ignored) {
        }
        statusReceiver = null;
        super.onStop();
    }
}
