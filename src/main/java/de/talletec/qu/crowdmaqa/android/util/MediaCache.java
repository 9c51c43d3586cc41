/*
 * Manages a CACHE table that maps a media source URL to the md5 name of a downloaded file in
 * app-private storage, and starts preloading of uncached task media. preloadMedia checks each
 * candidate with findCachedMd5. For each missing URL it runs a MediaDownloadTask, using
 * AppUtils.md5 of the URL as the file name, while a progress dialog is shown. The file count and
 * the dialog live in public static fields, next to MediaDownloadTask.completedCount, which is
 * reset before downloads start; insertCacheEntry adds entries and clearCache removes them.
 */
package de.talletec.qu.crowdmaqa.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.talletec.qu.crowdmaqa.android.database.CacheDatabaseHelper;
import de.talletec.qu.crowdmaqa.android.model.Question;
import de.talletec.qu.crowdmaqa.android.model.QuestionMedia;
import de.talletec.qu.crowdmaqa.android.model.Task;
import de.talletec.qu.crowdmaqa.android.profile.TaskFragment;
import de.talletec.qu.crowdmaqa.android.tasks.MediaDownloadTask;

import java.util.HashMap;

public final class MediaCache {
    public static String findCachedMd5(String url, Context context) {
        CacheDatabaseHelper databaseHelper = CacheDatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String selectQuery = "source = ?";
        Cursor cursor = db.query("CACHE", new String[] {"md5"}, selectQuery, new String[] {url}, null, null, null);
        String md5 = null;

        // Only the first matching row is used; null means the URL is not cached.
        if (cursor.moveToFirst()) {
            md5 = cursor.getString(0);
        }
        cursor.close();
        return md5;
    }

    public static void clearCache(Context context) {
        CacheDatabaseHelper databaseHelper = CacheDatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Cursor c = db.query("CACHE", new String[]{"md5"}, null, null, null, null, null);

        if (c.moveToFirst()) {
            do {
                // Delete all files that are cached
                context.deleteFile(c.getString(0));

                // Remove the associated table entry
                db.delete("CACHE", "md5 = ?", new String[] {c.getString(0)});
            } while (c.moveToNext());
        }

        c.close();
    }

    public static void insertCacheEntry(Context context, ContentValues values) {
        CacheDatabaseHelper databaseHelper = CacheDatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // For findCachedMd5 and clearCache to see the entry, values must include the source URL
        // and md5 columns.
        long rowid = db.insert("CACHE", null, values);
        Cursor c = db.query("CACHE", new String[] {"md5"}, "rowid = " + rowid, null, null, null, null);
        c.moveToFirst();
        c.close();
    }

    public static boolean preloadMedia(Activity activity, Task task, TaskFragment fragment) {
        // A null task returns false without touching preloadCount or the dialog.
        if (task == null) {
            return false;
        } else {
            // Collect the audio and video files that need to be preloaded and are not cached yet
            HashMap<String, Boolean> preloadUrls = new HashMap<>();

            for (Question q : task.getQuestions()) {
                if (q.getMedia() != null) {
                    for (QuestionMedia media: q.getMedia()) {
                        if (media.isPreload()
                                && (media.getType().equalsIgnoreCase("audio")
                                || media.getType().equalsIgnoreCase("video"))
                                && findCachedMd5(media.getUrl(), activity) == null) {
                            // The map drops duplicate URLs; if two media share a URL, the
                            // loading-time flag of the last one seen is kept.
                            preloadUrls.put(media.getUrl(), media.isLogLoadingTime());
                        }
                    }
                }
            }

            if (preloadUrls.size() > 0) {
                // preloadCount and the dialog maximum equal the number of distinct URLs, e.g.
                // three uncached videos give a bar from 0 to 3.
                preloadCount = preloadUrls.size();
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMax(preloadCount);
                progressDialog.setMessage(String.format("Preloading %d media file(s).", preloadUrls.size()));
                progressDialog.setTitle("Loading...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Reset before any task starts, so the count of finished downloads begins at zero
                // for this batch.
                MediaDownloadTask.completedCount = 0;
                for (String url : preloadUrls.keySet()) {
                    // Use a hash of the url as a file name
                    String md5 = AppUtils.md5(url);
                    // Each download gets the loading-time flag, the activity and the fragment; the
                    // URL and its md5 file name go to execute.
                    MediaDownloadTask mediaDownloadTask = new MediaDownloadTask(preloadUrls.get(url), activity, fragment);
                    mediaDownloadTask.execute(url, md5);
                }
                return true;
            } else {
                // With nothing to fetch, the count is cleared and the caller learns that no dialog
                // was shown.
                preloadCount = 0;
                return false;
            }
        }
    }

    public static int preloadCount = 0;
    public static ProgressDialog progressDialog;
}
