/*
 * Holds an app's ApplicationInfo, package name, and install and update times in seconds.
 */
package app.model;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

public class AppInfo {
    public ApplicationInfo appInfo;
    public String packageName;
    /**
     * Not set by the constructor, so it stays null until assigned.
     */
    public String title;
    public long installSec;
    public long updateSec;
    public Drawable icon;

    public AppInfo(ApplicationInfo appInfo, String packageName, long firstInstallTime, long lastUpdateTime, int versionCode, String versionName, int uid, String processName, int targetSdkVersion) {
        this.appInfo = appInfo;
        this.packageName = packageName;
        // Integer division turns milliseconds into whole seconds, so 1500 becomes 1.
        installSec = firstInstallTime / 1000L;
        updateSec = lastUpdateTime / 1000L;
    }
}
