/*
 * Runs as a JUnit test only to launch one activity and save a picture of it. The activity is the
 * one named by the activity property, or else the package's launcher activity. It installs
 * AppHost, sets the activity up as visible and runs the hosted services. Then it lets one second
 * of main-looper time pass, lays the window out at a fixed 720 by 1280 pixels and draws it into a
 * bitmap. The bitmap is written as a PNG to the screenshot path.
 */
package com.zenritec.ringtone.dj.gagak.salahapaaku;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric from its launcher activity, or from the activity named by
 * -Dactivity=ClassName, and saves what the screen shows to -Dscreenshot (target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "");
        Activity activity;
        if (name.isEmpty()) {
            // This activity is built but never set up; it only provides a package manager and
            // package name to look up the launch intent.
            Activity launcher = Robolectric.buildActivity(Activity.class).get();
            Intent main = launcher.getPackageManager()
                    .getLaunchIntentForPackage(launcher.getPackageName());
            // If the package declares no launcher activity, main is null and this throws
            // NullPointerException.
            name = main.getComponent().getClassName();
        }
        // A name without a dot is taken to be a simple class name in this test's own package, so
        // "StartActivity" becomes the full name.
        if (!name.contains(".")) {
            name = StartApp.class.getPackage().getName() + "." + name;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        AppHost.install();
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type).setup().visible();
        activity = controller.get();
        AppHost.runServices();
        // Delayed work posted within the first second, including callbacks from the hosted
        // services, runs before the screen is captured.
        Shadows.shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        View root = activity.getWindow().getDecorView().getRootView();
        int width = 720;
        int height = 1280;
        // EXACTLY specs force the root to 720 by 1280 whatever size the window had, so every
        // capture has the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String out = System.getProperty("screenshot", "target/screenshot.png");
        try (OutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Started " + name + "; screenshot saved to " + out);
    }
}
