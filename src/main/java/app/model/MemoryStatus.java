/*
 * Snapshots system memory from ActivityManager: total, available and used bytes, plus the free
 * ratio. The constructor and refresh compute identical values; refresh reuses the object and
 * returns it for chaining. describe maps the ratio to one of nine comment strings.
 */
package app.model;

import android.app.ActivityManager;
import android.content.Context;

import com.dalnoto.smarttaskkiller.R;

public class MemoryStatus {
    public long totalMem;
    public long availMem;
    public long usedMem;
    public float freeRatio;
    public ActivityManager.MemoryInfo memoryInfo;

    public MemoryStatus(ActivityManager activityManager) {
        // A fresh MemoryInfo is assigned to the field and then filled in by getMemoryInfo.
        activityManager.getMemoryInfo(this.memoryInfo = new ActivityManager.MemoryInfo());
        this.availMem = this.memoryInfo.availMem;
        this.totalMem = this.memoryInfo.totalMem;
        this.usedMem = this.totalMem - this.availMem;
        // This guards the division; with a zero total the ratio is set to 0 instead.
        if (this.totalMem == 0L) {
            this.freeRatio = 0.0F;
        } else {
            // For example, 1 GB available of 4 GB total gives 0.25.
            this.freeRatio = (float) availMem / totalMem;
        }
    }

    public MemoryStatus refresh(ActivityManager activityManager) {
        activityManager.getMemoryInfo(this.memoryInfo = new ActivityManager.MemoryInfo());
        this.availMem = this.memoryInfo.availMem;
        this.totalMem = this.memoryInfo.totalMem;
        this.usedMem = this.totalMem - this.availMem;
        this.freeRatio = this.totalMem == 0L ? 0.0F : (float) availMem / totalMem;
        return this;
    }

    public String describe(Context context) {
        int msg = 0;
        float ratio = freeRatio;
        // Bands are 5% wide with inclusive lower bounds, so a ratio of 0.12 picks mem_comment_3
        // and 0.40 or more picks mem_comment_9.
        if (ratio < 0.05) {
            msg = R.string.mem_comment_1;
        } else if (ratio < 0.10) {
            msg = R.string.mem_comment_2;
        } else if (ratio < 0.15) {
            msg = R.string.mem_comment_3;
        } else if (ratio < 0.20) {
            msg = R.string.mem_comment_4;
        } else if (ratio < 0.25) {
            msg = R.string.mem_comment_5;
        } else if (ratio < 0.30) {
            msg = R.string.mem_comment_6;
        } else if (ratio < 0.35) {
            msg = R.string.mem_comment_7;
        } else if (ratio < 0.40) {
            msg = R.string.mem_comment_8;
        } else {
            msg = R.string.mem_comment_9;
        }
        return context.getString(msg);
    }
}
