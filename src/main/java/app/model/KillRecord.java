/*
 * Holds one kill log entry: total memory, memory before and after a kill, the mode, and a creation
 * time in seconds. toContentValues turns it into a kill_log row, and KillRecordSource is how a
 * page gets the list of records to show.
 */
package app.model;

import android.content.ContentValues;

import java.util.List;

public class KillRecord {

    /**
     * Implemented by the activity hosting KillLogPage, which calls load() both to fill its adapter
     * and again on each row click.
     */
    public interface KillRecordSource {
        List<KillRecord> load();
    }

    public KillRecord(long total, long before, long after, int mode) {
        this.totalMem = total;
        this.beforeMem = before;
        this.afterMem = after;
        this.mode = mode;
        // The created column holds seconds: 5999 ms becomes 5.
        this.created = System.currentTimeMillis() / 1000L;
    }

    /**
     * Used when restoring a row; created must already be in seconds.
     */
    public KillRecord(long total, long before, long after, int mode, long created) {
        this.totalMem = total;
        this.beforeMem = before;
        this.afterMem = after;
        this.mode = mode;
        this.created = created;
    }

    public long totalMem;
    public long beforeMem;
    public long afterMem;
    public long created;

    public int mode;

    /**
     * Keys must match the kill_log column names created in KillLogHelper.
     */
    public ContentValues toContentValues() {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("total_mem", totalMem);
        contentvalues.put("before_mem", beforeMem);
        contentvalues.put("after_mem", afterMem);
        contentvalues.put("mode", mode);
        contentvalues.put("created", created);
        return contentvalues;
    }
}
