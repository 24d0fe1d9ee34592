package com.lordevo.huawei.btmusic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/**
 * Application class named in the manifest. It keeps the running instance so that screens and
 * services can reach the application context without a reference of their own.
 */
public class App extends Application {

    private static App instance;
    /**
     * Cleared by Booster when it opens; nothing else reads or sets it.
     */
    public static boolean launchFlag;
    /**
     * Context handed over by init; dpToPx takes the display density from it.
     */
    private Context context;
    /**
     * The last activity passed to register; MainActivity registers itself in onStart.
     */
    private Activity activity;

    /**
     * Returns the instance set in onCreate, or null before the application has been created.
     */
    public static App getInstance() {
        return instance;
    }

    /**
     * Returns the application context, or null when no instance exists yet.
     */
    public static Context getContext() {
        if (instance == null) return null;
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void register(Activity activity) {
        this.activity = activity;
    }

    /**
     * Converts dp to pixels with the density of the context given to init, or of the application
     * when init has not been called. For example, 350 dp at density 2.0 gives 700 px.
     */
    public int dpToPx(int dp) {
        Context c = (context != null) ? context : this;
        float density = c.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }
}
