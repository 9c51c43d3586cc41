/*
 * Loads a bitmap for an ImageView from a URL on a background thread, using a process-wide LRU
 * memory cache keyed by URL. doInBackground returns a cached bitmap directly. Otherwise
 * downloadBitmap fetches and decodes the image, sending the bearer token and device id only to the
 * API host, and logs the loading time as an agent event. A progress dialog created in onPreExecute
 * stays up until onPostExecute sets the bitmap and dismisses it. For that reason the task needs a
 * live activity and, like any AsyncTask, must be executed from the UI thread.
 */
package de.talletec.qu.crowdmaqa.android.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageView;

import de.talletec.qu.agent.AgentLogger;
import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.R;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.AuthTokens;
import de.talletec.qu.crowdmaqa.android.util.TlsSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    // Use 1/8th of the available memory for this memory cache.
    final static int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final static int cacheSizeKb = maxMemoryKb / 8;
    
    /**
     * The cache is static, so every task in the process shares it, and the least recently used
     * bitmaps are evicted once the summed sizes pass cacheSizeKb.
     */
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(cacheSizeKb) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // The cache size will be measured in kilobytes rather than
            // number of items.
            return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
        }
    };
    
    Boolean cached;
    
    ImageView imageView;
    boolean logLoadingTime;
    private ProgressDialog progressDialog;
    String notificationId;
    
    Activity activity;
    
    public ImageLoadTask(ImageView imageView, boolean logLoadingTime, Activity activity, String notificationId) {
        this.imageView = imageView;
        this.logLoadingTime = logLoadingTime;
        this.activity = activity;
        this.notificationId = notificationId;
    }
    
    /**
     * Returns null for an invalid URL, an IOException or data BitmapFactory cannot decode; a
     * RuntimeException from the event logging is swallowed so it cannot discard an already decoded
     * bitmap.
     */
    private Bitmap downloadBitmap(String url) {

        Bitmap bmp = null;
        try {
            if (!URLUtil.isValidUrl(url)) {
                return bmp;
            }
            URL downloadUrl = new URL(url);
            // The timestamp makes each timer name unique, so concurrent loads do not share a
            // timer.
            String traceName = "TIME_MEDIA_LOADING"+System.currentTimeMillis();
            AgentLogger.startTimer(traceName);
            HashMap<String,String> headers = new HashMap<String, String>();
            // Credentials are attached only when the host matches the API host, so third-party
            // media URLs never receive the token.
            if (downloadUrl.getHost().equalsIgnoreCase(new URL("https://api.microtask.example/v1").getHost())) {
                headers.put("Authorization", "Bearer " + AuthTokens.getToken());
                headers.put("Device", GlobalState.deviceId);
            }
            URLConnection baseConnection;
            if (URLUtil.isHttpsUrl(url)) {
                HttpsURLConnection _httpsConnection = (HttpsURLConnection) downloadUrl.openConnection();
                // The custom TLS socket factory is used only for the API host; other HTTPS hosts
                // use the connection's default.
                if (downloadUrl.getHost().equalsIgnoreCase(new URL("https://api.microtask.example/v1").getHost())) {
                    _httpsConnection.setSSLSocketFactory(new TlsSocketFactory(ApiClient.createTlsSocketFactory()));
                }
                _httpsConnection.setRequestMethod("GET");
                baseConnection = _httpsConnection;
            } else {
                HttpURLConnection _httpConnection = (HttpURLConnection) downloadUrl.openConnection();
                _httpConnection.setRequestMethod("GET");
                baseConnection = _httpConnection;
            }
            for (String key : headers.keySet()) {
                baseConnection.setRequestProperty(key, headers.get(key));
            }
            baseConnection.connect();
            InputStream in = baseConnection.getInputStream();
            bmp = BitmapFactory.decodeStream(in);
            in.close();
            try {
                Map<String,String> params = new HashMap<String, String>();
                // The event carries the loading duration together with the current task, session
                // and job ids read from GlobalState, plus the notification id when one is set.
                params.put("TASK_ID", Long.toString(GlobalState.currentTaskId)); 
                params.put("MEDIA_LOADING_URL", url);
                params.put("MEDIA_LOADING_DURATION", ""+AgentLogger.elapsedSince(traceName));
                params.put("SESSION_ID", GlobalState.sessionId);
                params.put("JOB_ID", Long.toString(GlobalState.jobId)); 
                if (notificationId != null && !notificationId.isEmpty()) {
                    params.put("NOTIFICATION_ID", notificationId);
                }
                AgentLogger.logEventWithParams("MEDIA_LOADING", params);
            } catch (RuntimeException e) {

            }
        } catch (IOException imageException) {
            Log.w("ImageLoadTask", "image not loaded: " + url, imageException);
        } finally {

        }
        return bmp;
    }
    
    private static Bitmap getCachedBitmap(String url) {
        return bitmapCache.get(url);
    }
    
    /**
     * Runs on the worker thread with the URL as params[0]; the cache is checked first, so a hit
     * skips the network and publishProgress.
     */
    protected final Bitmap doInBackground(String... params) {
        String urldisplay = params[0];
        Bitmap bitmap = getCachedBitmap(urldisplay);
        if (bitmap != null) {
            this.cached = true;
            // return bitmap
            return bitmap;
        }
        this.cached = false;
        publishProgress();
        bitmap = downloadBitmap(urldisplay);
        // The cache is checked again before the put, so a bitmap another task stored for the same
        // URL in the meantime is kept.
        if (bitmap != null && getCachedBitmap(urldisplay) == null) {
            bitmapCache.put(urldisplay, bitmap);
        }
        return bitmap;
      }

      protected final void onProgressUpdate(Void... values) {
        // a download starts: the wait dialog is shown on the UI thread
        this.progressDialog.show();
      }

      protected final void onPostExecute(Bitmap result) {
        Log.i("Async-Example", "onPostExecute Called");
        // The view is cleared before the new bitmap is set; a null result leaves the view empty.
        this.imageView.setImageResource(0);
        this.imageView.setImageBitmap(result);
        // The dialog is dismissed whether or not a bitmap was loaded.
        progressDialog.dismiss();
      }

      protected final void onPreExecute() {
          this.progressDialog = new ProgressDialog(activity);
          this.progressDialog.setTitle(activity.getResources().getString(R.string.fragment_task_sample_dialog_image_download_wait_title));
          this.progressDialog.setMessage(activity.getResources().getString(R.string.fragment_task_sample_dialog_image_download_wait_message));
          // The field is replaced by the dialog that ProgressDialog.show creates and displays;
          // onProgressUpdate and onPostExecute act on this instance.
          this.progressDialog = ProgressDialog.show(activity, activity.getResources().getString(R.string.fragment_task_sample_image_loading_title), activity.getResources().getString(R.string.fragment_task_sample_image_loading_message));
        Log.i("Async-Example", "onPreExecute Called");
      }
}
