/*
 * Downloads one media file on a background thread into the app's private files directory,
 * registers it in MediaCache, and coordinates a batch of such tasks through a shared progress
 * dialog and a static completion counter. Each file is named by the MD5 of its URL, so the same
 * URL always maps to the same cache file. Each success advances the dialog; a failure closes it
 * and offers only to leave the activity. When the counter reaches MediaCache.preloadCount, the
 * dialog is dismissed and the fragment shows its current question.
 */
package de.talletec.qu.crowdmaqa.android.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.webkit.URLUtil;

import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.profile.TaskFragment;
import de.talletec.qu.crowdmaqa.android.util.AppUtils;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;
import de.talletec.qu.crowdmaqa.android.util.MediaCache;
import de.talletec.qu.crowdmaqa.android.util.TlsSocketFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

public final class MediaDownloadTask extends AsyncTask<String, Void, String> {

    String url;
    Activity activity;
    /**
     * The fragment supplies the job and task ids for the cache entry and shows the question once
     * the batch finishes.
     */
    TaskFragment navigator;
    boolean required;
    
    public MediaDownloadTask(boolean required, Activity mainActivity, TaskFragment mainFragment) {
        this.required = required;
        this.activity = mainActivity;
        this.navigator = mainFragment;
    }
    
    /**
     * Returns true only after the whole response body has been copied into destinationFile. An
     * invalid URL, an IOException or any exception while reading returns false, and the file keeps
     * whatever was written before the error.
     */
    private static boolean downloadFile(String downloadUrl, File destinationFile) {
        InputStream input = null;
        OutputStream output = null;
        boolean result = false;
        URLConnection baseConnection;
        try {
            if (!URLUtil.isValidUrl(downloadUrl)) {
                return result;
            }
            URL url = new URL(downloadUrl);
            HashMap<String,String> headers = new HashMap<String, String>();
            // The token and device id are sent only when the host is the API host, and only that
            // host gets the custom TLS socket factory.
            if (url.getHost().equalsIgnoreCase(new URL("https://api.microtask.example/v1").getHost())) {
                headers.put("Authorization", "Bearer " + AuthTokens.getToken());
                headers.put("Device", GlobalState.deviceId);
            }
            if (URLUtil.isHttpsUrl(downloadUrl)) {
                HttpsURLConnection _httpsConnection = (HttpsURLConnection) url.openConnection();
                if (url.getHost().equalsIgnoreCase(new URL("https://api.microtask.example/v1").getHost())) {
                    _httpsConnection.setSSLSocketFactory(new TlsSocketFactory(ApiClient.createTlsSocketFactory()));
                }
                _httpsConnection.setRequestMethod("GET");
                baseConnection = _httpsConnection;
            } else {
                HttpURLConnection _httpConnection = (HttpURLConnection) url.openConnection();
                _httpConnection.setRequestMethod("GET");
                baseConnection = _httpConnection;
            }

            for (String key : headers.keySet()) {
                baseConnection.setRequestProperty(key, headers.get(key));
            }

            // connect
            baseConnection.connect();
            
            
            // Opening the stream truncates the file, so downloading the same URL again replaces
            // the earlier content.
            output = new FileOutputStream(destinationFile);

            try {
                input = new BufferedInputStream(baseConnection.getInputStream());
                byte data[] = new byte[1024];
                int count;

                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                }
                result = true;
            } catch (Exception e) {
                return result;
            } finally {
                if (input != null) {
                    input.close();
                }
                output.close();
            }
        } catch (IOException e) {
            result = false;
        }
        finally {
            
        }

        return result;
    }
    
    /**
     * Static, so it counts successes across all tasks of the current batch; it is reset to 0 when
     * the batch completes.
     */
    public static int completedCount = 0;
    
    protected final String doInBackground(String... strUrl) {
        String status = null;
        url = strUrl[0];
        Boolean result = false;
        // The MD5 of the URL serves both as the file name and as the cache key stored with the
        // entry.
        String md5 = AppUtils.md5(url);
        File downloadedFile;
        try {
            downloadedFile = new File(activity.getFilesDir(), md5);
            // createNewFile has no effect when the file already exists; downloadFile then
            // overwrites it.
            downloadedFile.createNewFile();
            result = MediaDownloadTask.downloadFile(url, downloadedFile);
            if (result) {
                // Six columns are stored: the source URL, its hash, the local path, the insert
                // time, and the job and task ids of the fragment's current task.
                ContentValues values = new ContentValues(6);
                values.put("source", url);
                values.put("md5", md5);
                values.put("file", downloadedFile.getPath());
                values.put("inserted", System.currentTimeMillis());
                values.put("jobid", this.navigator.task.getJobId());
                values.put("taskid", this.navigator.task.getId());
                MediaCache.insertCacheEntry(activity, values);
    
                // The bare file name is returned; a null status tells onPostExecute that the
                // download failed.
                status = downloadedFile.getName();
            }
        } catch (IOException e){
            
        }
        // return name of cache file
        return status;
    }

    // count the finished download or report the failure
    protected final void onPostExecute(String result) {
        if (result != null) {
            completedCount++;
            MediaCache.progressDialog.incrementProgressBy(1);
        } else {
            // progress dialog.. dismiss..
            MediaCache.progressDialog.dismiss();
            // Resetting the current task id marks that no task is active any more, because the
            // activity is about to close.
            GlobalState.currentTaskId = -1;
            // show an error and close the activity
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("Oops!").setCancelable(false).setPositiveButton(activity.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // return to list of jobs
                            activity.setResult(Activity.RESULT_CANCELED);
                            activity.finish();
                        }
                    }
            );
            builder.setMessage("Unfortunately not all needed files could be loaded. Please try again later.").show();
        }
        // only show the question once every preloaded file is available
        if (MediaCache.preloadCount == completedCount && MediaCache.progressDialog != null) {
            MediaCache.progressDialog.dismiss();
            completedCount = 0;
            // The question gets stored answer details only when answeredNames has an entry at
            // currentIndex. For example, a size of 2 with currentIndex 1 passes the details of the
            // name at index 1, while currentIndex 2 passes null.
            navigator.showQuestion(navigator.currentIndex, navigator.answeredNames.size() > navigator.currentIndex ? navigator.answerDetails.get(navigator.answeredNames.get(navigator.currentIndex)):null);
        }
    }
}
