/*
 * Launches each launcher activity of the app under Robolectric with native graphics, one after
 * another, and lets each settle. It then draws each activity's window into a bitmap, saves it as a
 * PNG in target/start, and tears the activity down before the next one starts. While each screen
 * settles, the ServiceHost runs and binds the services the screen asks for. The media host is
 * reached through the HTTP proxy properties.
 */
package com.mivorio.dev887273.app1064086;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import mediahost.MediaHost;

/**
 * The start: launches each launcher activity of the manifest as Android would, with the host's part
 * done (the app's services started and bound as it asks, the stand-in media host serving its
 * addresses), and writes a screenshot of each screen to target/start/.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (MediaHost media = new MediaHost(new File("stubs/media"))) {
            media.proxyHttp();
            // Each data source is treated as a 60,000 ms track.
            ServiceHost host = ServiceHost.forScreens(60000);
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            File folder = new File("target/start");
            folder.mkdirs();
            for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
                Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
                // Setting the class name gives each activity the launcher intent with its own
                // component. setup() takes it through create, start, resume and visible.
                ActivityController<? extends Activity> controller = Robolectric.buildActivity(type,
                        new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name)).setup();
                long settle = System.currentTimeMillis() + 3000;
                // The condition stays false until three seconds have passed, so await spends that
                // time pumping the looper and started services. This is well below its 20-second
                // timeout.
                host.await(() -> System.currentTimeMillis() > settle);
                View screen = controller.get().getWindow().getDecorView();
                // The bitmap takes the size of the laid-out decor view. A view with zero width or
                // height would make createBitmap throw.
                Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                screen.draw(new Canvas(bitmap));
                File shot = new File(folder, type.getSimpleName() + ".png");
                try (OutputStream out = new FileOutputStream(shot)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Started " + type.getSimpleName() + ": " + shot);
                // The activity is taken through pause, stop and destroy before the next one
                // launches.
                controller.pause().stop().destroy();
            }
        }
    }
}
