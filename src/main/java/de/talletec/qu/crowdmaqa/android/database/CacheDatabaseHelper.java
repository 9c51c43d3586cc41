/*
 * Keeps one shared SQLite database with two tables: GUI, which holds a show-next-time flag for
 * each page id, and CACHE, which is keyed by an md5 string and records a source, a file, an
 * insertion time and optional job and task ids. getInstance lazily builds a single helper, and the
 * SQLiteOpenHelper base calls onCreate on first open or onUpgrade when the stored version is
 * older.
 */
package de.talletec.qu.crowdmaqa.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CacheDatabaseHelper
        extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "CROWDEE";

    /**
     * Raising this number makes existing installs run onUpgrade, which drops both tables.
     */
    private static final int DATABASE_VERSION = 2;

    private static final String GUI_CREATE = "CREATE TABLE GUI(PAGE_ID INTEGER PRIMARY KEY, SHOW_NEXT_TIME INTEGER )";
    
    private static final String CACHE_CREATE = "CREATE TABLE CACHE (source TEXT NOT NULL, md5 TEXT NOT NULL PRIMARY KEY, file TEXT NOT NULL, inserted INTEGER NOT NULL, jobid INTEGER, taskid INTEGER);";

    private static CacheDatabaseHelper instance;

    /**
     * Synchronized so that concurrent first calls build only one helper, and the application
     * context keeps the static field from holding an Activity.
     */
    public static synchronized CacheDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CacheDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private CacheDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(GUI_CREATE);
        db.execSQL(CACHE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(CacheDatabaseHelper.class
                .getName(), "Upgrading database from version " + oldVersion +
              " to " + newVersion + ", which will destroy all old data");

        // Both tables are dropped and then rebuilt by onCreate, so every cached row and GUI flag
        // is lost on upgrade.
        db.execSQL("DROP TABLE IF EXISTS GUI");
        db.execSQL("DROP TABLE IF EXISTS CACHE");
        onCreate(db);
    }
}
