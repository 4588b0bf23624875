/*
 * Kills the background processes of a list of process groups and records how available memory
 * changed. Callers build it with a context, the groups and a mode, may then set the public
 * listener fields, and execute it. The KillRecord built before the kills is shared across the
 * callbacks and handed to resultListener once its after-kill memory is saved.
 */
package app.task;

import android.app.ActivityManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import app.database.KillLogHelper;
import app.model.KillRecord;
import app.model.ProcessGroup;

import java.util.List;

/**
 * onPreExecute records the free memory and inserts a kill_log row. doInBackground kills each group
 * by its package name. onPostExecute stores the free memory afterwards into that same row.
 */
public class KillTask extends AsyncTask<Void, String, Void> {

    public ActivityManager activityManager;
    public ResultListener resultListener;
    public Context context;
    public ProgressListener progressListener;
    public List<ProcessGroup> processes;
    public KillRecord killRecord;
    public long startAvailMem;
    public int mode;

    @Override
    public Void doInBackground(Void... params) {
        // Zero-based position of the current group, sent with each progress update.
        int i = 0;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for(ProcessGroup process : processes) {
            String packageName = process.getPackageName();
            am.killBackgroundProcesses(packageName);
            Log.d(KillTask.class.getName(), packageName);
            if (progressListener != null) {
                // The task's progress type is String, so the index is turned into text here and
                // parsed back in onProgressUpdate.
                publishProgress(i + "", packageName);
            }
            i++;
        }
        return null;
    }

    @Override
    public void onPostExecute(Void v) {
        Log.d(KillTask.class.getName(), "onPostExecute(Void v)");
        if(progressListener != null) {
            progressListener.onFinished();
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        killRecord.afterMem = mi.availMem;
        KillLogHelper helper = new KillLogHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // The row is matched only by its created value, so every kill_log row sharing that value
        // is overwritten, and none is if created changed since the insert.
        db.update("kill_log", killRecord.toContentValues(), "created=" + killRecord.created, null);
        Log.d(KillTask.class.getName(), "db.update(kill_log)");
        if(resultListener != null) {
            resultListener.onResult(killRecord);
        }
    }

    @Override
    public void onPreExecute() {
        Log.d(KillTask.class.getName(), "onPreExecute()");

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        long availMem = mi.availMem;
        long totalMem = mi.totalMem;
        startAvailMem = availMem;
        // The -1L sits in the inserted row until onPostExecute measures memory and overwrites
        // afterMem.
        killRecord = new KillRecord(totalMem, availMem, -1L, mode);

        KillLogHelper helper = new KillLogHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insert("kill_log", "", killRecord.toContentValues());
        Log.d(KillTask.class.getName(), "db.insert(kill_log)");

        if(progressListener != null) {
            // Runs before any onProgress call, so a listener can size itself for positions 0 to
            // size minus 1.
            progressListener.setProgressSize(processes.size());
        }
    }

    @Override
    public void onProgressUpdate(String... values) {
        if (progressListener != null) {
            progressListener.onProgress(Integer.parseInt(values[0]), values[1]);
        }
    }

    /**
     * Listeners are not set here; assign the public fields before execute, or progress and results
     * go unreported.
     */
    public KillTask(Context context, List<ProcessGroup> processes, int mode) {
        this.context = context;
        this.processes = processes;
        this.mode = mode;
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    public interface ResultListener {
        public void onResult(KillRecord record);
    }

    public interface ProgressListener {
        public void setProgressSize(int size);
        public void onProgress(int position, String packageName);
        public void onFinished();
    }
}
