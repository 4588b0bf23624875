/*
 * Builds, once per process, an in-memory catalogue of installed packages and groups them by uid,
 * then hands those same maps to AppLoadTask, started on the thread pool. It also loads the set of
 * packages to leave alone from shared preferences. On the first run it seeds that set with
 * defaults and every home-screen app, then marks the matching groups as not to be killed. Other
 * code gets groups through getGroups, which returns single-app groups with the most recently
 * updated first. Check changes from the app list update the exclusion set and save it.
 */
package com.dalnoto.smarttaskkiller;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import app.receiver.ScreenReceiver;
import app.receiver.BatteryReceiver;
import app.model.AppInfo;
import app.model.ProcessGroup;
import app.task.AppLoadTask;
import app.ui.fragments.AppListPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide state. appInfos is keyed by package name and processGroups by uid. notKillTargets
 * holds the packages excluded from killing: onItemChecked(true) removes a package from it.
 */
public class MainApplication extends Application implements ProcessGroup.ProcessGroupSource, AppListPage.KillTargetListener {

    public ScreenReceiver screenReceiver;
    public BatteryReceiver batteryReceiver;
    /**
     * These stay null until onCreate fills them.
     */
    public LinkedHashMap<String, AppInfo> appInfos = null;
    public Set<String> notKillTargets = null;
    public AppLoadTask appLoadTask;
    public LinkedHashMap<Integer, ProcessGroup> processGroups = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(MainApplication.class.getName(), "onCreate()");
        PackageManager packageManager;
        // Both maps being null means the catalogue was not built yet; the whole block, including
        // the background load, runs only then.
        if (appInfos == null && processGroups == null) {
            appInfos = new LinkedHashMap<String, AppInfo>();
            processGroups = new LinkedHashMap<Integer, ProcessGroup>();

            Log.d(MainApplication.class.getCanonicalName(), "this.getPackageManager()");

            packageManager = this.getPackageManager();
            // GET_UNINSTALLED_PACKAGES also lists packages that were uninstalled with their data
            // kept, so those are catalogued too.
            List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            for (PackageInfo packageInfo : packageInfoList) {
                // The prefix test also skips any other package whose name begins with the same
                // text.
                if (packageInfo.packageName.startsWith("com.dalnoto.smarttaskkiller"))
                    continue; // 自分自身はパス

                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                // appInfos
                AppInfo info = new AppInfo(
                        applicationInfo,
                        packageInfo.packageName, packageInfo.firstInstallTime, packageInfo.lastUpdateTime, packageInfo.versionCode, packageInfo.versionName,
                        applicationInfo.uid,
                        applicationInfo.processName, applicationInfo.targetSdkVersion);
                appInfos.put(packageInfo.packageName, info);

                // processGroups
                ProcessGroup processGroup = processGroups.get(applicationInfo.uid);
                if (processGroup == null) {
                    processGroup = new ProcessGroup(applicationInfo.uid);
                    processGroups.put(applicationInfo.uid, processGroup);

                }
                // Keyed by package name, so a repeated name replaces the earlier entry in the
                // group.
                processGroup.apps.put(applicationInfo.packageName, info);

                // firstInstallSec keeps the smallest value seen so far and lastUpdateSec the
                // largest; 0 counts as unset.
                if (processGroup.firstInstallSec == 0 || processGroup.firstInstallSec > info.installSec) {
                    processGroup.firstInstallSec = info.installSec;
                }
                if (processGroup.lastUpdateSec == 0 || processGroup.lastUpdateSec < info.updateSec) {
                    processGroup.lastUpdateSec = info.updateSec;
                }
            }
            Log.d(MainApplication.class.getCanonicalName(), "not_kill_targets");
            // null means the set was never stored. The defaults are then built and saved once;
            // after that, a copy of the stored set is used, as the returned set must not be changed.
            notKillTargets = PreferenceManager.getDefaultSharedPreferences(this).getStringSet("not_kill_targets", null);
            if (notKillTargets != null) notKillTargets = new LinkedHashSet<String>(notKillTargets);
            if (notKillTargets == null) {
                notKillTargets = new LinkedHashSet<String>();

                // デフォルト終了対象外
                notKillTargets.add("jp.naver.line.android");
                notKillTargets.add("com.android.smspush");
                notKillTargets.add("com.google.android.launcher");

                // リストにホームアプリを追加
                List<String> slist = new ArrayList<String>();
                packageManager = getPackageManager();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // Every activity that answers the home intent counts as a home app, so all
                // installed launchers are excluded by default, not only the current one.
                List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
                for (ResolveInfo resolveInfo : list) {
                    ActivityInfo ai = resolveInfo.activityInfo;
                    if (ai != null) {
                        slist.add(ai.packageName);
                    }
                }
                for (String packageName : slist) {
                    // A LinkedHashSet ignores duplicates anyway; the check only skips a redundant
                    // add.
                    if (!notKillTargets.contains(packageName)) {
                        notKillTargets.add(packageName);
                    }
                    Log.d(MainApplication.class.getName(), "home:" + packageName);
                }

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putStringSet("not_kill_targets", notKillTargets);
                // commit writes synchronously, so the seeded defaults are stored before the
                // background task is started below.
                editor.commit();

            }
            for (ProcessGroup processGroup : processGroups.values()) {
                String packageName = processGroup.getPackageName();
                // Groups whose package is in the exclusion set start as no kill target, which keeps
                // them out of getGroups(true).
                if (notKillTargets.contains(packageName)) {
                    processGroup.killTarget = false;
                }
            }

            Log.d(MainApplication.class.getName(), "LoadHeavyDataAsyncTask");
            appLoadTask = new AppLoadTask(this, appInfos, processGroups);
            // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
            // queuing on the default serial executor.
            appLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        screenReceiver = new ScreenReceiver();
        batteryReceiver = new BatteryReceiver();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, ?> prefs = sharedPreferences.getAll();
        // Below Lollipop, a run with no stored notification_design stores "2" for it; once the key
        // exists, later runs change nothing.
        if (prefs != null && !prefs.containsKey("notification_design") && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("notification_design", "2");
            editor.commit();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v(MainApplication.class.getName(), "onConfigurationChanged()");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.v(MainApplication.class.getName(), "onLowMemory()");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Stops MainService along with the application; Android calls onTerminate only in emulated
        // process environments.
        this.stopService(new Intent(this, MainService.class));
        Log.v(MainApplication.class.getName(), "onTerminate()");
    }

    @Override
    public List<ProcessGroup> getAllGroups() {

        // Passing false turns off the kill-target filter, so every single-app group is included.
        return getGroups(false);
    }

    @Override
    public List<ProcessGroup> getGroups(boolean killTargetsOnly) {
        // getRunningGroups returns a new empty synchronized list, so the result holds only the
        // single-app groups added below.
        List<ProcessGroup> groups = getRunningGroups();
        for (ProcessGroup group : this.processGroups.values()) {
            if (!group.isSingleApp()) continue;
            // With killTargetsOnly false every single-app group is kept; with true only those
            // whose killTarget flag is still set.
            if (!killTargetsOnly || group.killTarget) {
                groups.add(group);
            }
        }
        Collections.sort(groups, new Comparator<ProcessGroup>() {
            @Override
            public int compare(ProcessGroup lhs, ProcessGroup rhs) {
                // Sorted by descending lastUpdateSec: a group with 200 comes before one with 100.
                return Long.compare(rhs.lastUpdateSec, lhs.lastUpdateSec);
            }
        });
        return groups;
    }

    @Override
    public List<ProcessGroup> getRunningGroups() {
        return Collections.synchronizedList(new ArrayList<ProcessGroup>());
    }

    @Override
    public void onItemChecked(String packageName, boolean isKillTarget) {
        Log.d(MainApplication.class.getName(), packageName + ":target=" + isKillTarget);
        // Calling twice with the same value leaves the set as it was after the first call, because
        // each branch checks membership first.
        if (isKillTarget) {
            if (notKillTargets.contains(packageName)) {
                notKillTargets.remove(packageName);
            }
        } else {
            if (!notKillTargets.contains(packageName)) {
                notKillTargets.add(packageName);
            }
        }

        // The whole set is rewritten on each change and commit writes synchronously on the calling
        // thread. This method updates only the set, not the killTarget flag of the matching
        // ProcessGroup.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("not_kill_targets", notKillTargets);
        editor.commit();
    }
}
