/*
 * Hosts the app's two home-screen widgets through ShadowAppWidgetManager and checks what each one
 * shows and starts. setUp seeds the preferences the widgets read: the headset address and name,
 * and a level of 65. click performs a click on a widget view, takes the newest broadcast that
 * Robolectric recorded and hands it to a fresh provider. The tests then read the started
 * activities, with their keystart extra, and the started services, with the device extra. A final
 * cold start of MainActivity from the timer intent checks which page it opens.
 */
package com.lordevo.huawei.btmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.lordevo.huawei.btmusic.batt.service.BatteryBTService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * The address saved for the headset, which every battery-service start must carry as its
     * device.
     */
    private static final String ADDRESS = "00:11:67:12:08:3B";
    private Application app;
    private ShadowAppWidgetManager launcher;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The level 65 must show as "65%" and the name as "Device: WH-1000".
        prefs.edit().putString("btHeadAddress", ADDRESS).putString("btHeadName", "WH-1000")
                .putInt("levelBT", 65).putBoolean("flagPower", false).commit();
        launcher = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** Clicks a widget view and hands the broadcast it fires to a new provider, as Android does. */
    private void click(View widget, int id, AppWidgetProvider provider) {
        widget.findViewById(id).performClick();
        // The click's PendingIntent is recorded as a broadcast; taking the last entry gives the
        // provider this click's intent.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        provider.onReceive(app, sent.get(sent.size() - 1));
        // Runs whatever onReceive posted to the main thread before the test reads the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private Intent awaitStartedService() throws InterruptedException {
        Intent started = shadowOf(app).getNextStartedService();
        // Polls up to 150 × 20 ms = 3 s, since a start can be recorded after onReceive has
        // returned. Starts are returned in the order they were recorded.
        for (int i = 0; i < 150 && started == null; i++) {
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        return started;
    }

    @Test
    public void smallWidgetShowsTheLevelAndItsClicksStartWhatTheyName() throws Exception {
        // createWidget inflates the layout through the provider and returns the widget id, whose
        // view getViewFor gives back.
        View widget = launcher.getViewFor(launcher.createWidget(InfoWidgetBatsmall.class, R.layout.widgetsmall));
        assertEquals("65%", text(widget, R.id.textProcent));
        // enabling the first widget registers it for the levels a check reports
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent("mag.com.battery.Level")).size());

        click(widget, R.id.textTimer, new InfoWidgetBatsmall());
        Intent timer = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), timer.getComponent().getClassName());
        // The timer view opens MainActivity with keystart 2, and the cold start below shows that
        // this selects page 2.
        assertEquals(2, timer.getIntExtra("keystart", -1));

        click(widget, R.id.relativclick, new InfoWidgetBatsmall());
        // The widget's outer area opens MainActivity with keystart 0.
        assertEquals(0, shadowOf(app).getNextStartedActivity().getIntExtra("keystart", -1));

        click(widget, R.id.txtNotifBat, new InfoWidgetBatsmall());
        // This click yields two service starts: the first is checked by its class, the second
        // below by its device extra.
        assertEquals(BatteryBTService.class.getName(), awaitStartedService().getComponent().getClassName());
        Intent withDevice = awaitStartedService();
        assertEquals(ADDRESS, withDevice.<BluetoothDevice>getParcelableExtra("device.extra").getAddress());

        // a cold start from the timer's intent opens the settings page
        TestWorkManager.install(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, timer).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // keystart 2 from the timer intent becomes the pager's current item.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void mainWidgetShowsTheHeadsetAndItsClicksStartWhatTheyName() throws Exception {
        View widget = launcher.getViewFor(launcher.createWidget(InfoWidget.class, R.layout.widgetmain));
        // The stored name is shown with its prefix.
        assertEquals("Device: WH-1000", text(widget, R.id.textWidget));

        click(widget, R.id.textWidget, new InfoWidget());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(0, settings.getIntExtra("keystart", -1));

        click(widget, R.id.imagePow, new InfoWidget());
        // The power image starts the BluetoothMusic service.
        assertEquals(BluetoothMusic.class.getName(), awaitStartedService().getComponent().getClassName());

        click(widget, R.id.txtNotifBat, new InfoWidget());
        // Unlike the small widget, a single start here carries both the class and the device.
        Intent battery = awaitStartedService();
        assertEquals(BatteryBTService.class.getName(), battery.getComponent().getClassName());
        assertEquals(ADDRESS, battery.<BluetoothDevice>getParcelableExtra("device.extra").getAddress());
    }
}
