/*
 * Shows a dialog that reports progress while a KillTask runs over the application's groups, then
 * closes the activity. onCreate builds the dialog and starts the task, which reports through
 * setProgressSize, onProgress, onFinished and onResult to fill the progress bar and text views.
 * Between onResume and onPause a daemon Timer samples the free memory ratio every 100 ms into
 * memHistory. That history is restored from and saved to the "last_memList" preference as
 * colon-separated integer percentages. onResult refreshes the widget and notification and finishes
 * two seconds later, while cancelling the dialog finishes at once.
 */
package com.dalnoto.smarttaskkiller.view;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import support.util.Utils;
import app.model.KillRecord;
import app.model.MemoryStatus;
import app.task.KillTask;

import com.dalnoto.smarttaskkiller.MainApplication;
import com.dalnoto.smarttaskkiller.MainService;
import com.dalnoto.smarttaskkiller.MainWidgetProvider;
import com.dalnoto.smarttaskkiller.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 快速结束进程的专用Activity
 */
public class QuickKillActivity extends Activity implements KillTask.ResultListener, DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, KillTask.ProgressListener {

    public ActivityManager activityManager;
    /**
     * Free memory ratios, rebuilt on each onResume; synchronized because the Timer thread appends
     * while the main thread reads it in onPause.
     */
    public List<Float> memHistory;
    public KillTask killTask;
    public Dialog dialog = null;
    public AlertDialog.Builder dialogBuilder = null;
    public View dialogView;
    public ProgressBar progressBar;
    public TextView packageText;
    public TextView numText;
    public TextView percentText;
    public TextView mainText;
    /**
     * Starts at 1 until setProgressSize reports the real count; it is the denominator of the
     * "n/max" text and the progress bar maximum.
     */
    public int progressMax = 1;
    /**
     * Non-null only between onResume and onPause.
     */
    public Timer timer = null;

    /**
     * Periodically samples the free memory ratio into the memory history.
     */
    public class MemorySamplerTask extends TimerTask {

        public MemoryStatus snapshot;
        /**
         * Set by cancel so that a run starting after cancellation returns without adding a sample.
         */
        public boolean cancelled = false;

        public MemorySamplerTask() {
            // One snapshot is created here and refreshed on every run instead of allocating a new
            // one each tick.
            this.snapshot = new MemoryStatus(QuickKillActivity.this.activityManager);
        }

        @Override
        public boolean cancel() {
            this.cancelled = true;
            return super.cancel();
        }

        @Override
        public void run() {
            if (this.cancelled) {
                return;
            }
            this.snapshot.refresh(QuickKillActivity.this.activityManager);

            QuickKillActivity.this.memHistory.add(this.snapshot.freeRatio);
            // Drops the oldest samples from the front, so the list never exceeds
            // MemGraphView.maxSamples + 1 entries after a run; adding one more sample than that
            // removes exactly one.
            while (QuickKillActivity.this.memHistory.size() > (MemGraphView.maxSamples + 1))
                QuickKillActivity.this.memHistory.remove(0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(QuickKillActivity.class.getName(), "onCreate()");

        this.activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

        this.dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dialogView = inflater.inflate(R.layout.quick_kill_dialog, null);

        Typeface typeFaceLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");

        percentText = (TextView) this.dialogView.findViewById(R.id.main_num_text);
        percentText.setTypeface(typeFaceLight);

        mainText = (TextView) this.dialogView.findViewById(R.id.main_text);
        mainText.setTypeface(typeFaceLight);

        progressBar = (ProgressBar) this.dialogView.findViewById(R.id.progressbar);

        packageText = (TextView) this.dialogView.findViewById(R.id.package_text);
        packageText.setTypeface(typeFaceLight);

        numText = (TextView) this.dialogView.findViewById(R.id.num_text);
        numText.setTypeface(typeFaceLight);
        dialogBuilder.setPositiveButton(R.string.quickkill_openapp, this);
        dialogBuilder.setOnCancelListener(this);
        dialogBuilder.setView(this.dialogView);
        dialog = dialogBuilder.create();
        dialog.show();

        this.killTask = new KillTask(this, ((MainApplication) getApplication()).getGroups(true), 2);
        // Both listeners are attached here, before the delayed start below, so no callback arrives
        // unhandled.
        killTask.progressListener = this;
        killTask.resultListener = this;
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
            // The thread pool executor lets the task run alongside other AsyncTasks instead of
            // queueing behind them on the serial executor.
            killTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, 100);

        startService(new Intent(this, MainService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(QuickKillActivity.class.getName(), "onDestroy()");
        dialog.dismiss();
        // Only the progress listener is detached here; resultListener stays set.
        if (this.killTask != null)
            this.killTask.progressListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(QuickKillActivity.class.getName(), "onPause()");
        // Relies on onResume having created the timer, which the lifecycle guarantees before any
        // onPause.
        this.timer.cancel();
        this.timer = null;

        String memory_hist_string = "";
        for (int i = 0; i < this.memHistory.size(); i++) {
            if (memory_hist_string.length() > 0)
                memory_hist_string = memory_hist_string + ":";
            // Each ratio is stored as a truncated integer percent, e.g. [0.5, 1.0, 0.437] becomes
            // "50:100:43".
            memory_hist_string = memory_hist_string + (int) (this.memHistory.get(i) * 100.0f);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("last_memList", memory_hist_string);
        // commit writes synchronously, so the history is on disk before the pause completes.
        editor.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(QuickKillActivity.class.getName(), "onResume()");

        this.memHistory = Collections.synchronizedList(new LinkedList<Float>());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String memory_hist_string = prefs.getString("last_memList", "");
        if (memory_hist_string.length() > 0) {
            String[] memory_hist_arrays = memory_hist_string.split(":");
            for (String num : memory_hist_arrays) {
                try {
                    // Reverses the encoding, e.g. "43" becomes 0.43; empty or non-numeric pieces
                    // are skipped by the catch.
                    this.memHistory.add(Integer.parseInt(num) / 100.0f);
                } catch (Exception e) {
                    // malformed entries are skipped
                }
            }
        }

        // Appends a full ratio of 1.0 after any restored samples, before the first live sample
        // arrives.
        this.memHistory.add(1.0f);

        this.timer = new Timer(true);
        // First sample after 100 ms, then every 100 ms on the daemon timer thread.
        this.timer.schedule(new MemorySamplerTask(), 100, 100);

    }

    @Override
    public void onProgress(int appProgress, String appName) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        this.activityManager.getMemoryInfo(memoryInfo);
        // The 1.0f factor forces float division, e.g. 1.5 GB available of 4 GB gives 0.375.
        float freeRatio = 1.0f * memoryInfo.availMem / memoryInfo.totalMem;

        if (progressBar != null) {
            progressBar.setProgress(appProgress);
        }
        if (packageText != null)
            packageText.setText(getString(R.string.kill_progress_doing) + appName);
        if (numText != null) {
            // Until setProgressSize runs this reads as "n/1", since progressMax starts at 1.
            numText.setText(appProgress + "/" + progressMax);
        }

        String numTextType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("numtext_type", "used");

        String percentChar;
        if (numTextType.equals("used")) {
            // Truncation toward zero: a free ratio of 0.375 shows "62%" used here, or "37%" free
            // in the other branch; "used" is the default when the preference is unset.
            percentChar = (int) (100 - 100 * freeRatio) + "%";
            percentChar = getString(R.string.mem_usedPercent) + " " + percentChar;
        } else {
            percentChar = (int) (100 * freeRatio) + "%";
            percentChar = getString(R.string.mem_freePercent) + " " + percentChar;
        }
        if (percentText != null)
            percentText.setText(percentChar);

        if (mainText != null)
            mainText.setText(R.string.kill_btn_optimizing);
    }

    @Override
    public void setProgressSize(int progressMax) {
        Log.d(QuickKillActivity.class.getName(), "setProgressSize");
        this.progressMax = progressMax;
        if (this.progressBar != null)
            this.progressBar.setMax(progressMax);
    }

    @Override
    public void onFinished() {
        Log.d(QuickKillActivity.class.getName(), "endProgress");
        MemoryStatus memoryStatus = new MemoryStatus(this.activityManager);

        if (progressBar != null) {
            // The max is set again before the progress so the bar ends full even if
            // setProgressSize was never called.
            progressBar.setMax(progressMax);
        }
        if (progressBar != null) {
            progressBar.setProgress(progressMax);
        }
        if (packageText != null)
            packageText.setText(R.string.kill_progress_done);
        if (numText != null) {
            numText.setText(progressMax + "/" + progressMax);
        }


        String numTextType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("numtext_type", "used");

        String percentChar;
        if (numTextType.equals("used")) {
            percentChar = (int) (100 - 100 * memoryStatus.freeRatio) + "%";
            percentChar = getString(R.string.mem_usedPercent) + " " + percentChar;
        } else {
            percentChar = (int) (100 * memoryStatus.freeRatio) + "%";
            percentChar = getString(R.string.mem_freePercent) + " " + percentChar;
        }
        if (percentText != null)
            percentText.setText(percentChar);

        if (mainText != null)
            mainText.setText(memoryStatus.describe(this));
    }

    @Override
    public void onResult(KillRecord record) {
        String numTextType = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("numtext_type", "used");

        String percentChar;
        if (numTextType.equals("used")) {
            long beforeUsed = record.beforeMem;
            // Long arithmetic keeps byte counts from overflowing, and multiplying by 100 before
            // dividing keeps the percent, e.g. beforeMem 1000 of totalMem 4000 gives 25, shown as
            // 75% used; beforeMem is treated as free memory, hence the subtraction from 100.
            String beforeUsedChar = (int) (100L - beforeUsed * 100L / record.totalMem) + "%";
            percentChar = getString(R.string.mem_usedPercent) + " " + beforeUsedChar + " -> " + (int) (100L - record.afterMem * 100L / record.totalMem) + "%";
        } else {
            long beforeFree = record.beforeMem;
            String beforeFreeChar = (int) (beforeFree * 100L / record.totalMem) + "%";
            percentChar = getString(R.string.mem_freePercent) + " " + beforeFreeChar + " -> " + (int) (record.afterMem * 100L / record.totalMem) + "%";
        }

        // The widget and notification are refreshed with the post-kill memory state.
        MainWidgetProvider.updateWidget(this);
        MainService.updateNotification(this);

        if (percentText != null)
            percentText.setText(percentChar);

        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The two-second delay leaves the before and after percentages visible before the
                // activity closes.
                finish();
            }
        }, 2000);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or a touch outside the dialog closes the activity without waiting for the task.
        finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The positive button starts the activity built by Utils.createIntent for the
        // "quickkill_dialog" source.
        Intent intent = Utils.createIntent("quickkill_dialog", this);
        startActivity(intent);
    }
}
