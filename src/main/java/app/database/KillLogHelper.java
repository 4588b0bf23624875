/*
 * Opens the SQLite file that holds kill log rows and defines its one kill_log table, indexed on
 * created. getWritableDatabase stores the first opened connection in a static field, so every
 * later helper instance returns that same connection.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class KillLogHelper extends SQLiteOpenHelper {
    /**
     * Static, so every helper instance hands out the same connection.
     */
    public static SQLiteDatabase sharedDatabase;

    public KillLogHelper(Context context) {
        // Version 1 with a null cursor factory; the superclass calls onCreate only when the
        // database has no schema yet.
        super(context, "taskkiller.db", null, 1);
    }

    @Override
    public synchronized SQLiteDatabase getWritableDatabase() {
        // Opened on the first call and reused afterwards; it is never reopened here.
        if (sharedDatabase == null) {
            // On this first call the superclass may run onCreate or onUpgrade before the
            // connection is stored.
            sharedDatabase = super.getWritableDatabase();
        }
        return sharedDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        Log.d(KillLogHelper.class.getName(), "create");
        database.execSQL("CREATE TABLE IF NOT EXISTS kill_log(total_mem INTEGER,before_mem INTEGER,after_mem INTEGER,mode INTEGER,created INTEGER)");
        database.execSQL("CREATE INDEX kill_log_created_idx ON kill_log(created)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Schema version is 1. An upgrade only logs and changes no tables.
        if (oldVersion < newVersion) {
            Log.d(KillLogHelper.class.getName(), "upgrade");
        }
    }
}
