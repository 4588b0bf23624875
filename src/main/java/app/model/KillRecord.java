package app.model;

import android.content.ContentValues;

import java.util.List;

public class KillRecord {

    public interface KillRecordSource {
        List<KillRecord> load();
    }

    public KillRecord(long total, long before, long after, int mode) {
        long l = System.currentTimeMillis();
        this.totalMem = total;
        this.beforeMem = before;
        this.afterMem = after;
        this.mode = mode;
        // The created column holds seconds: 5999 ms becomes 5.
        this.created = l / 1000L;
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
        contentvalues.put("total_mem", Long.valueOf(totalMem));
        contentvalues.put("before_mem", Long.valueOf(beforeMem));
        contentvalues.put("after_mem", Long.valueOf(afterMem));
        contentvalues.put("mode", Integer.valueOf(mode));
        contentvalues.put("created", Long.valueOf(created));
        return contentvalues;
    }
}
