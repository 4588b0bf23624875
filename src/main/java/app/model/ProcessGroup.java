package app.model;

import java.util.LinkedHashMap;
import java.util.List;

public class ProcessGroup {

    public long freedMem;
    public int uid;
    public long killedMem;
    public LinkedHashMap<String, AppInfo> apps;
    public long firstSeen;
    public long lastSeen;
    public boolean expanded;

    public ProcessGroup(int uid) {
        this.freedMem = 0L;
        this.killedMem = 0L;
        this.uid = 0;
        this.uid = uid;
        // Insertion order decides which app supplies the group's label and title.
        apps = new LinkedHashMap<>();
        expanded = true;
    }

    public interface ProcessGroupSource {
        List<ProcessGroup> getRunningGroups();

        List<ProcessGroup> getAllGroups();

        List<ProcessGroup> getGroups(boolean expanded);
    }

    public String getLabel() {
        // Uid 1000 is Android's system uid, so it gets a fixed label instead of an app's.
        if (uid == 1000) {
            return "system";
        }
        // The first app with a label wins. Returns an empty string when no app has one.
        for (AppInfo app : apps.values()) {
            if (app.label != null) {
                return app.label;
            }
        }
        return "";
    }

    public String getTitle() {
        if (uid == 1000) {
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
        // Requires exactly one app and a uid from 10000, the start of the application uid range, up.
        return apps != null && apps.size() == 1 && uid >= 10000;
    }
}
