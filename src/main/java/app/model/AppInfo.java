package app.model;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

public class AppInfo {
    public ApplicationInfo appInfo;
    public String label;
    public String title;
    public long startSec;
    public long endSec;
    public Drawable icon;

    public AppInfo(ApplicationInfo appInfo, String l, long min, long max, int taskCount, String description, int importance, String serviceb, int childCount) {
        this.appInfo = appInfo;
        label = l;
        // Milliseconds are stored as whole seconds, truncated: 1999 ms becomes 1.
        startSec = min / 1000L;
        endSec = max / 1000L;
    }
}
