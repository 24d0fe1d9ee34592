/*
 * Renders the app headless in Robolectric's native graphics mode, so drawing yields real pixels at
 * a fixed 480x800 mdpi screen. start drives the screens in user order. show forces each window's
 * view tree to exactly 480x800, draws it into a bitmap, saves it as a PNG and prints the texts
 * that collect finds by a depth-first walk of the visible views. Nothing is asserted: the output
 * is the image files and the console lines.
 */
package com.lordevo.huawei.btmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start command (mvn -B test -Dtest=StartApp): launches SplashActivity as a new user
 * would, answers the consent dialog, goes on to the main screen and visits its four tabs, writing
 * a PNG of each screen under target/ and printing its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // a phone with Bluetooth LE, as the TWS tab expects
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The same launch as in SplashActivityTest, including the 1.5 s wait that lets the consent
        // step run.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().windowFocusChanged(true).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // This is null or not showing when consent is already stored, and the if below then skips
        // the dialog.
        Dialog consent = ShadowDialog.getLatestDialog();
        // The dialog has its own window, so this image holds only the splash activity's view tree.
        show("splash", splash.getWindow().getDecorView());
        if (consent != null && consent.isShowing()) {
            show("consent", consent.getWindow().getDecorView());
            consent.findViewById(R.id.consent_dialog_personalized).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash started: " + (next == null ? "nothing" : next.getComponent().getClassName()));
        // The intent the splash started is passed on, so MainActivity gets the same extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        ViewPager pager = main.findViewById(R.id.container);
        // The page count comes from the adapter, so every tab is visited whatever their number.
        for (int tab = 0; tab < pager.getAdapter().getCount(); tab++) {
            // false switches without the scroll animation, so the page is in place before
            // rendering.
            pager.setCurrentItem(tab, false);
            // Runs the work the page change posted before the screen is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            show("main-tab" + tab + "-" + pager.getAdapter().getPageTitle(tab), main.getWindow().getDecorView());
        }
    }

    private static void show(String name, View root) throws Exception {
        // These are the pixel sizes of the configured w480dp-h800dp screen, since at mdpi one dp
        // is one pixel.
        int w = 480, h = 800;
        for (int pass = 0; pass < 2; pass++) { // the pager adds its pages during the first pass
            // EXACTLY specs force the root to 480x800 whatever size its children ask for.
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        // ARGB_8888 takes 4 bytes a pixel: 480 × 800 × 4 = 1,536,000 bytes.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // Every character but letters, digits and hyphens becomes an underscore; a page title "My
        // Tab" gives target/main-tab0-My_Tab.png. FileOutputStream does not create the target
        // folder, so it must already exist.
        String file = "target/" + name.replaceAll("[^A-Za-z0-9-]", "_") + ".png";
        try (FileOutputStream o = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect on the result.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        // Each text found starts on its own indented line after the header.
        System.out.println("== " + name + " (" + file + ")" + texts);
    }

    private static void collect(View v, StringBuilder out) {
        // A view that is hidden or wholly clipped is skipped together with its whole subtree.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        // Empty texts are left out; buttons and edit fields count too, since they are TextViews.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("\n  ").append(((TextView) v).getText());
        }
        // Children are visited in index order, depth first, so texts print in the order of the
        // view tree.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
