package app.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import app.model.AppInfo;
import app.model.ProcessGroup;

import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Fills in app titles and icons, then stores package name/title pairs under temp_typical_name.
 * AppListPage.onCreate reads these pairs back.
 */
public class AppLoadTask extends AsyncTask<Void, Integer, Long> implements DialogInterface.OnCancelListener {
    public LinkedHashMap<String, AppInfo> appInfos = null;
    public Context context;
    public LinkedHashMap<Integer, ProcessGroup> processes = null;
    public PackageManager packageManager;

    @Override
    public Long doInBackground(Void... params) {
        try {
            // Waits a fixed 2 s before starting. An interrupt, such as one from cancel(true), is
            // only printed. The loops below never check isCancelled, so they always run to
            // completion.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        for (AppInfo appInfo : appInfos.values()) {
            // Only entries with a package name and neither a title nor an icon are loaded. The title is
            // set first, so an entry whose icon failed is not retried later.
            if(appInfo.packageName != null && appInfo.title == null && appInfo.icon == null) {
                appInfo.title = packageManager.getApplicationLabel(appInfo.appInfo).toString();
                try {
                    appInfo.icon = packageManager.getApplicationIcon(appInfo.appInfo);
                } catch (OutOfMemoryError e) {
                    appInfo.icon = null;
                }
            }
        }

        for(ProcessGroup pg : processes.values()) {
            pg.rxBytes = TrafficStats.getUidRxBytes(pg.uid);
            pg.txBytes = TrafficStats.getUidTxBytes(pg.uid);
        }

        HashSet<String> typical = new HashSet<>();
        for(ProcessGroup pg : processes.values()) {
            if(pg.isSingleApp()) {
                // The reader splits on the first "<:>" with a limit of 2. A package name containing "<:>"
                // would therefore be split in the wrong place, while a title containing it is
                // fine.
                typical.add(pg.getPackageName() + "<:>" + pg.getTitle());
            }
        }

        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putStringSet("temp_typical_name", typical);
        edit.commit();

        return 0L;
    }

    @Override
    public void onPostExecute(Long aLong) {
        Log.d(AppLoadTask.class.getName(), "onPostExecute() - " + aLong);
    }

    @Override
    public void onProgressUpdate(Integer... values) {
        Log.d(AppLoadTask.class.getName(), "onProgressUpdate - " + values[0]);
    }

    public AppLoadTask(Context context, LinkedHashMap<String, AppInfo> appInfos,
                       LinkedHashMap<Integer, ProcessGroup> processes) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.appInfos = appInfos;
        this.processes = processes;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d(AppLoadTask.class.getName(), "onCancel()");
        cancel(true);
    }

    @Override
    public void onCancelled() {
        Log.d(AppLoadTask.class.getName(), "onCancelled");
    }

    @Override
    public void onPreExecute() {
        Log.d(AppLoadTask.class.getName(), "onPreExecute");
    }

}
