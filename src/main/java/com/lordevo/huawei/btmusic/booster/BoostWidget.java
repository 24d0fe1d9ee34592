/*
 * A home-screen widget that shows whether boost is on and opens the Booster screen when tapped.
 * System updates and the widget's own tap broadcast both lead to refreshWidgets. That method
 * builds one RemoteViews from the saved theme and BoosterService.isBoostOn() and pushes it to
 * every placed instance of this provider. A tap fires a PendingIntent that broadcasts
 * showBoosterAction back to this same provider, and onReceive then starts the activity.
 */
package com.lordevo.huawei.btmusic.booster;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.MainActivity;
import com.lordevo.huawei.btmusic.R;

public class BoostWidget extends AppWidgetProvider {

    /**
     * The action of the tap broadcast: refreshWidgets puts it on the click intent and onReceive
     * matches it.
     */
    private static String showBoosterAction = "ActionShowBooster";

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the widget's own tap is handled here; every intent still reaches super, which
        // dispatches update, enable and delete broadcasts to the callbacks above.
        if (showBoosterAction.equals(intent.getAction())) {
            Intent boosterIntent = new Intent();
            boosterIntent.setClass(context, Booster.class);
            // NEW_TASK is needed because a receiver's context is not an activity, so there is no
            // task to launch into.
            boosterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(boosterIntent);
            refreshWidgets(context);
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        refreshWidgets(context);
    }

    /**
     * Static so the Booster activity can redraw the widgets after the user changes settings.
     */
    public static void refreshWidgets(Context context) {

        try {
            ComponentName componentName = new ComponentName(context, BoostWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // With no widget placed this array is empty, so the updates below touch nothing.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_boost);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // This also overwrites the shared static MainActivity.themeIndex as a side effect.
            MainActivity.themeIndex = sp.getInt("mytheme", 0);
            // Themes 0 and 3 get the dark background with a light icon tint; any other value, for
            // example 1 or 2, gets the light background with a dark tint.
            boolean darkBackground = (MainActivity.themeIndex == 0 | MainActivity.themeIndex == 3);

            if (darkBackground) {
                views.setInt(R.id.img_boost_widget, "setBackgroundResource", R.drawable.custom_dwidget);
                views.setInt(R.id.img_boost_widget, "setColorFilter", Color.argb(250, 240, 240, 240));
            } else {
                views.setInt(R.id.img_boost_widget, "setColorFilter", Color.argb(250, 80, 80, 80));
                views.setInt(R.id.img_boost_widget, "setBackgroundResource", R.drawable.custom_button_wd);
            }

            if (BoosterService.isBoostOn()) {
                views.setImageViewResource(R.id.img_boost_widget, R.mipmap.ic_boost_on_widget_round);
            } else {
                views.setImageViewResource(R.id.img_boost_widget, R.mipmap.ic_boost_widget_round);
            }

            try {
                for (int appWidgetId : appWidgetIds) {

                    try {
                        // The first push happens before the click handler is attached; a failure
                        // on one id is swallowed so the remaining ids still update.
                        appWidgetManager.updateAppWidget(appWidgetId, views);

                    } catch (Exception ex) {
                    }

                }
            } catch (Exception e) {
            }
            // The intent is addressed explicitly to this provider class, so a tap comes back to
            // onReceive above.
            Intent clickIntent = new Intent(context, BoostWidget.class);
            clickIntent.setAction(showBoosterAction);

            PendingIntent pendingIntentBooster = PendingIntent.getBroadcast(
                    context, 0, clickIntent, 0);
            views.setOnClickPendingIntent(R.id.img_boost_widget, pendingIntentBooster);

            // The second push carries the click handler to all ids at once; any exception anywhere
            // in this method is swallowed and leaves the widgets as they were.
            appWidgetManager.updateAppWidget(appWidgetIds, views);
        } catch (Exception e) {
        }

    }
}
