/*
 * Sets up the phone side of Robolectric tests: installed packages, the home activity, memory
 * figures, a captured widget and paused or inline background work. Each test calls reset first. It
 * then launches screens through launch, which records each one so that closeAll can pause them
 * afterwards. The static widget, held and launched fields are shared by every test in the JVM, so
 * they carry over unless reset, holdBackgroundWork or closeAll clear them.
 */
package com.dalnoto.smarttaskkiller;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import app.database.KillLogHelper;

import com.android.internal.appwidget.IAppWidgetService;

import com.dalnoto.smarttaskkiller.view.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The phone's part in the tests, done through Robolectric's shadows. */
public final class Phone {

    /** The phone itself, usable before the app process starts. */
    public static Context system() {
        return ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
    }

    /**
     * Registers the package with the shadow package manager. Because nonLocalizedLabel is set,
     * loadLabel returns the title directly, with no resource lookup.
     */
    public static void install(String packageName, String title, int uid, long lastUpdateTime) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.lastUpdateTime = lastUpdateTime;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = title;
        shadowOf(system().getPackageManager()).installPackage(info);
    }

    /**
     * Makes ACTION_MAIN with CATEGORY_HOME resolve to this package. The activity name is derived
     * from the package, so "com.x" gives "com.x.Home".
     */
    public static void home(String packageName) {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = packageName;
        home.activityInfo.name = packageName + ".Home";
        shadowOf(system().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    }

    /**
     * Both values are in bytes; ActivityManager.getMemoryInfo then reports them.
     */
    public static void memory(long total, long avail) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = total;
        info.availMem = avail;
        shadowOf((ActivityManager) system().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    }

    /** The last views the app sent to its home-screen widget. */
    public static RemoteViews widget;

    /** The home screen's part: it keeps the views the app sends for its widget provider. */
    public static void homeScreen() {
        // Replaces the AppWidgetManager's private mService with a dynamic proxy. Every service
        // call then returns null instead of reaching the shadow service.
        ReflectionHelpers.setField(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()), "mService",
                Proxy.newProxyInstance(IAppWidgetService.class.getClassLoader(), new Class<?>[]{IAppWidgetService.class},
                        (proxy, method, args) -> {
                            // In updateAppWidgetProvider(provider, views), the second argument is
                            // the views. Each call overwrites the previous one, so only the latest
                            // is kept.
                            if (method.getName().equals("updateAppWidgetProvider")) widget = (RemoteViews) args[1];
                            return null;
                        }));
    }

    /** A fresh phone: 4 GB with 1.5 GB free, background work run in place, no open database. */
    public static void reset() {
        // 4L << 30 is 4,294,967,296 bytes and 3L << 29 is 1,610,612,736 bytes, so 37.5% is free.
        memory(4L << 30, 3L << 29);
        // AsyncTask work then runs synchronously on the thread that submits it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Closes and drops the static database left by an earlier test, so no open handle carries
        // over.
        if (KillLogHelper.sharedDatabase != null) KillLogHelper.sharedDatabase.close();
        KillLogHelper.sharedDatabase = null;
        widget = null;
    }

    /**
     * Filled by the executor that holdBackgroundWork installs; runHeldWork empties it.
     */
    static final List<Runnable> held = new ArrayList<>();

    /** Holds the app's background work until {@link #runHeldWork()}. */
    public static void holdBackgroundWork() {
        // Drops work from any earlier hold, so it is not run later by mistake.
        held.clear();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    public static void runHeldWork() {
        // Iterates over a copy because the running work may submit more, and that goes into held.
        // Such new work is not run in this pass and is removed by the clear below.
        for (Runnable work : new ArrayList<>(held)) work.run();
        held.clear();
        // Runs what the finished work posted to the main looper, such as onPostExecute.
        idle();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The app's preferences file, where the app keeps its settings between starts. */
    public static Path prefsFile() throws IOException {
        // Builds the app's default preferences file name, package plus "_preferences.xml", under
        // Robolectric's temp directory. The parent is created so a test can write the file before
        // the app does.
        Path file = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.dalnoto.smarttaskkiller-dataDir")
                .resolve("shared_prefs/com.dalnoto.smarttaskkiller_preferences.xml");
        Files.createDirectories(file.getParent());
        return file;
    }

    public static long logRows() {
        // Opens a new helper's writable database and counts the kill_log rows.
        return DatabaseUtils.queryNumEntries(
                new KillLogHelper(RuntimeEnvironment.getApplication()).getWritableDatabase(), "kill_log");
    }

    public static void idle() {
        // Runs only tasks that are due now; delayed posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real time pass for the app's timers, running what they post. */
    public static void wait(int millis) throws InterruptedException {
        // Advances in 50 ms steps and rounds up, so 120 waits for i = 0, 50 and 100, which is 150
        // ms. Real sleep and the looper clock advance together.
        for (int i = 0; i < millis; i += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    public static ActivityController<MainActivity> launch(Intent intent) {
        // setup() drives the activity through create, start and resume. The idle then runs what
        // those steps posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(controller);
        idle();
        return controller;
    }

    /** Leaves the screens a test opened, so their refresh timers stop before the next test. */
    public static void closeAll() {
        for (ActivityController<MainActivity> controller : launched) {
            // Pauses only live activities that have a timer; destroyed ones are skipped.
            if (!controller.get().isDestroyed() && controller.get().refreshTimer != null) controller.pause();
        }
        // The list is static, so clearing it keeps controllers from leaking into the next test.
        launched.clear();
    }

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }
}
