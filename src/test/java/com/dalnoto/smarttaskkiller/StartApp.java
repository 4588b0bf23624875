/*
 * Runs the app once as a standalone demonstration rather than an assertion test. It installs four
 * packages and sets the memory figures on the system context before the lazily created app process
 * exists. It then launches MainActivity with a launcher intent and lets about a second of real and
 * looper time pass. Finally it prints every visible text and draws the window into a PNG. print
 * walks the view tree on its own and shares no state with start.
 */
package com.dalnoto.smarttaskkiller;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnoto.smarttaskkiller.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: does the phone's part (installed apps, memory figures) before the app process
 * starts, then starts the app as the launcher does, prints the texts the screen shows and saves it
 * as target/screen.png. Run it with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The system context works before the app exists, because @LazyApplication defers the app.
        Context phone = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
        String[][] apps = {{"com.example.mail", "Mail"}, {"com.example.camera", "Camera"},
                {"com.example.music", "Music"}, {"com.android.smspush", "SMS Push"}};
        for (int i = 0; i < apps.length; i++) {
            PackageInfo info = new PackageInfo();
            info.packageName = apps[i][0];
            // One day in milliseconds per index: app 0 gets 86,400,000 and app 3 gets 345,600,000.
            info.lastUpdateTime = (i + 1) * 86_400_000L;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = apps[i][0];
            // Distinct uids 10100 through 10103.
            info.applicationInfo.uid = 10_100 + i;
            info.applicationInfo.nonLocalizedLabel = apps[i][1];
            shadowOf(phone.getPackageManager()).installPackage(info);
        }
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Gives 4 GiB in total with 1.5 GiB free, the same figures Phone.reset uses.
        memory.totalMem = 4L << 30;
        memory.availMem = 3L << 29;
        shadowOf((ActivityManager) phone.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Ten steps of 100 ms give timers about one second of both real and looper time.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The height comes from the h640dp qualifier. NATIVE graphics mode makes draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
    }

    /**
     * Walks depth first and skips a whole subtree when its root is not shown. It prints every
     * non-empty TextView text, in layout order.
     */
    static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
