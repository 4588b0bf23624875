package app.model;

import android.os.Process;

import java.util.LinkedHashMap;
import java.util.List;

public class ProcessGroup {

    public long rxBytes;
    public int uid;
    public long txBytes;
    public LinkedHashMap<String, AppInfo> apps;
    public long firstInstallSec;
    public long lastUpdateSec;
    public boolean killTarget;

    public ProcessGroup(int uid) {
        this.rxBytes = 0L;
        this.txBytes = 0L;
        this.uid = uid;
        // Insertion order decides which app supplies the group's package name and title.
        apps = new LinkedHashMap<>();
        killTarget = true;
    }

    public interface ProcessGroupSource {
        List<ProcessGroup> getRunningGroups();

        List<ProcessGroup> getAllGroups();

        List<ProcessGroup> getGroups(boolean killTargetsOnly);
    }

    public String getPackageName() {
        // Android's system uid gets a fixed name instead of an app's.
        if (uid == Process.SYSTEM_UID) {
            return "system";
        }
        // The first app with a package name wins. Returns an empty string when no app has one.
        for (AppInfo app : apps.values()) {
            if (app.packageName != null) {
                return app.packageName;
            }
        }
        return "";
    }

    public String getTitle() {
        if (uid == Process.SYSTEM_UID) {
            return "Android System";
        }
        for (AppInfo app : apps.values()) {
            if (app.title != null) {
                return app.title;
            }
        }
        return "";
    }
    public boolean isSingleApp() {
        // Requires exactly one app and a uid from the start of the application uid range up.
        return apps != null && apps.size() == 1 && uid >= Process.FIRST_APPLICATION_UID;
    }
}
