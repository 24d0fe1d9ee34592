/*
 * Checks that the booster widget's icon follows the booster service: the off icon before the
 * service runs, the on icon while it runs, and the off icon again once it is destroyed. Each icon
 * is identified by the drawable resource it was created from in the widget's rendered view.
 */
package com.lordevo.huawei.btmusic.booster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.lordevo.huawei.btmusic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class BoostWidgetTest {

    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A saved level of 60 is in place so the service has one to apply when it starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("boost", 60).commit();
        // the service keeps its state in static fields; a new process starts without it
        BoosterService.instance = null;
        BoosterService.loudnessEnhancer = null;
    }

    private int icon(int widgetId) {
        ImageView image = widgets.getViewFor(widgetId).findViewById(R.id.img_boost_widget);
        // Compares resource ids rather than images, so only which drawable was set matters.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void widgetShowsBoostOnAndOff() {
        int id = widgets.createWidget(BoostWidget.class, R.layout.widget_boost);
        assertEquals(R.mipmap.ic_boost_widget_round, icon(id));

        ServiceController<BoosterService> service =
                Robolectric.buildService(BoosterService.class).create().startCommand(0, 1);
        // Starting the service alone changes the widget; the test sends no broadcast or update
        // call.
        assertEquals(R.mipmap.ic_boost_on_widget_round, icon(id));

        service.destroy();
        assertEquals(R.mipmap.ic_boost_widget_round, icon(id));
    }
}
