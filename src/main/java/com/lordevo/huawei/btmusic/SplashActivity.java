package com.lordevo.huawei.btmusic;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.huawei.hms.ads.AdParam;
import com.huawei.hms.ads.consent.bean.AdProvider;
import com.huawei.hms.ads.consent.constant.ConsentStatus;
import com.huawei.hms.ads.consent.inter.Consent;
import com.huawei.hms.ads.consent.inter.ConsentUpdateListener;
import com.huawei.hms.ads.splash.SplashAdDisplayListener;
import com.huawei.hms.ads.splash.SplashView;
import com.lordevo.huawei.btmusic.consent.ConsentDialog;

import java.util.ArrayList;
import java.util.List;

/**
 *  Splash screen that requests ad consent, shows a splash ad and then opens the main screen.
 */
public class SplashActivity extends Activity {
    /**
     * Log tag
     */
    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Opening ad view
     */
    private SplashView splashView;

    /**
     * Whether the jump to the main screen is blocked (already done or the screen is stopped)
     */
    private boolean hasPaused = false;

    /**
     * Jumps to the main screen when the splash ad times out.
     */
    private Handler jumpHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only jump while this window has focus
            if (!hasWindowFocus()) {
                // Returning false lets the message fall through; without focus the timeout simply
                // does nothing, so the jump relies on the ad listener or the dialog instead.
                return false;
            }
            // If the user is still on the screen, proceed to the home page
            jumpToMain();
            return false;
        }
    });

    /**
     * Jump to the home page delay
     */
    private static final int JUMP_DELAY_TIME = 7000;

    /**
     * Listener of listening ad loading
     */
    private SplashView.SplashAdLoadListener adLoadListener = new SplashView.SplashAdLoadListener() {
        @Override
        public void onAdLoaded() {
            Log.i(TAG, "SplashAdLoadListener onAdLoaded.");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            Log.i(TAG, "SplashAdLoadListener onAdFailedToLoad, errorCode: " + errorCode);
            jumpToMain();
        }

        @Override
        public void onAdDismissed() {
            Log.i(TAG, "SplashAdLoadListener onAdDismissed.");
            jumpToMain();
        }
    };

    /**
     * Logs ad display events.
     */
    private SplashAdDisplayListener adDisplayListener = new SplashAdDisplayListener() {
        @Override
        public void onAdShowed() {
            Log.i(TAG, "SplashAdDisplayListener onAdShowed.");
        }

        @Override
        public void onAdClick() {
            Log.i(TAG, "SplashAdDisplayListener onAdClick.");
        }
    };

    /**
     * Requests consent once the delayed start message arrives.
     */
    private Handler delayHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only continue while this window has focus
            if (!hasWindowFocus()) {
                // Without focus the consent request is dropped, not retried, so the screen can
                // stay on the splash until the user leaves and returns (onRestart then jumps).
                return false;
            }

            // Get consent
            if (msg.what == 200) {
                requestConsent();
            }
            return false;
        }
    });

    /**
     *  Sends a message to the delay handler after the given time.
     *
     * @param what -  message code
     * @param delay -  delay in milliseconds
     */
    private void sendDelayedMessage(int what, int delay) {
        // Message.obtain reuses a pooled message instead of allocating a new one.
        Message message = Message.obtain();
        message.what = what;
        delayHandler.sendMessageDelayed(message, delay);
    }

    /**
     *  Shows the consent dialog
     *
     * @param adProviderList - List of advertisement providers
     */
    private void showConsentDialog(List<AdProvider> adProviderList) {
        Log.i("dialog", "Show consent dialog.");

        Dialog consentDlg = new ConsentDialog(SplashActivity.this, adProviderList);
        // Touching outside must not close the dialog, because closing it is what moves on to the
        // main screen.
        consentDlg.setCanceledOnTouchOutside(false);
        consentDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Continue to the main screen once the dialog is closed
                Log.i("dialog", "Dismiss");
                // Any dismissal, whatever the choice made, leads to the main screen; no ad is
                // loaded on this path.
                jumpToMain();
            }
        });
        consentDlg.show();
    }

    /**
     * Requests the consent status; shows the consent dialog when it is unknown, otherwise loads the ad
     */
    private void requestConsent() {
        // Filled only when the status is unknown and the provider list is non-empty; an empty list
        // still shows the dialog.
        List<AdProvider> adProviders = new ArrayList<AdProvider>();

        // Get consent instance
        Consent consentInfo = Consent.getInstance(this);

        // Register this device as a test device
        consentInfo.addTestDeviceId(consentInfo.getTestDeviceId());

        // Request users for consent information update
        consentInfo.requestConsentUpdate(new ConsentUpdateListener() {
            @Override
            /**
             * When consent was obtained successfully.
             */
            public void onSuccess(ConsentStatus status, boolean isNeedConsent, List<AdProvider> adProviderList) {
                Log.i("dialog", "ConsentStatus: " + status + ", isNeedConsent: " + isNeedConsent);
                // Only UNKNOWN asks the user; any known status goes straight to loading the ad.
                if (status == ConsentStatus.UNKNOWN) {
                    if (adProviderList != null && adProviderList.size() > 0) {
                        adProviders.addAll(adProviderList);
                    }
                    showConsentDialog(adProviders);
                }else{
                    loadAd();
                }
            }

            @Override
            /**
             * When consent failed to be obtained
             */
            public void onFail(String errorDescription) {
                // A failed consent lookup skips both the dialog and the ad.
                jumpToMain();
            }
        });
    }

    /**
     *  Jump to the home page
     */
    private void jumpToMain() {
        Log.i(TAG,"jump hasPaused: " + hasPaused);
        // The flag makes the jump happen at most once per visible session, since the timeout, ad
        // dismissal, load failure and dialog can each call this.
        if (!hasPaused) {
            this.hasPaused = true;
            Log.i(TAG, "jump into application");
            Intent intent = new Intent(SplashActivity.this, MainActivity.class);
            startActivity(intent);
            // Finish the splash screen a little after the home page has been started
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SplashActivity.this.finish();
                }
            },1000);
        }
    }

    /**
     * Start loading advertisements
     */
    private void loadAd() {
        Log.i(TAG,"Start to load ad");
        AdParam adParam = new AdParam.Builder().build();
        splashView = findViewById(R.id.splash_ad_view);
        splashView.setAdDisplayListener(adDisplayListener);
        //Set the logo area
        splashView.setLogo(findViewById(R.id.logo_area));
        //Set up the ad icon
        splashView.setLogoResId(R.mipmap.ic_launcher);
        //Set up your media name string
        splashView.setMediaNameResId(R.string.media_name);
        //Set the audio focus type
        splashView.setAudioFocusType(1);
        // The ad listener may jump earlier; the 7000 ms timeout below is the fallback if neither
        // dismissal nor failure is reported.
        splashView.load(getString(R.string.ad_id_splash), 1, adParam, adLoadListener);
        Log.i(TAG,"End to load ad");
        // Removing first leaves only one pending timeout even if loadAd runs again.
        jumpHandler.removeMessages(1001);
        jumpHandler.sendEmptyMessageDelayed(1001, JUMP_DELAY_TIME);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Consent is requested 1000 ms after creation, through the delay handler.
        sendDelayedMessage(200, 1000);
    }

    /**
     * Destroy the open ad
     */
    @Override
    protected void onDestroy() {
        Log.i(TAG,"SplashActivity onDestroy.");
        super.onDestroy();
        if (splashView != null) {
            splashView.destroyView();
        }
    }

    /**
     *   Pause the opening ad
     */
    @Override
    protected void onPause() {
        Log.i(TAG,"SplashActivity onPause.");
        super.onPause();
        if (splashView != null) {
            splashView.pauseView();
        }
    }

    /**
     *   Allow the jump again and go to the main screen
     */
    @Override
    protected void onRestart() {
        Log.i(TAG,"SplashActivity onRestart.");
        super.onRestart();
        // Set to false so the jump to the main screen can happen
        hasPaused = false;
        jumpToMain();
    }

    /**
     *   Resume the opening ad
     */
    @Override
    protected void onResume() {
        Log.i(TAG,"SplashActivity onResume.");
        super.onResume();
        if (splashView != null) {
            splashView.resumeView();
        }
    }

    /**
     *   Cancel the timeout message and block further jumps
     */
    @Override
    protected void onStop() {
        Log.i(TAG,"SplashActivity onStop.");
        // A timeout firing after the screen is hidden would start the main screen in the
        // background.
        jumpHandler.removeMessages(1001);
        hasPaused = true;
        super.onStop();
    }
}
