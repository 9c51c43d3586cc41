/*
 * Uploads one local file to the API as a multipart/form-data POST on a background thread, then
 * attaches the server's file id to a pending answer. The public constructor stores the Uri, the
 * answer id and a shared map of upload states. The first argument to execute must be the bearer
 * token. uploadFiles builds a part header for each readable file and sums the exact body length
 * for fixed-length streaming. It then streams the headers, file bytes and closing boundary,
 * publishing the byte count as it goes. A 200 response is parsed by Gson into File objects, and
 * onPostExecute copies the first one's urlHash into the matching UploadState.
 */
package de.talletec.qu.crowdmaqa.android.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;

import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.model.File;
import de.talletec.qu.crowdmaqa.android.model.UploadState;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.TlsSocketFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class FileUploadTask extends AsyncTask<String, Integer, List<File>> {

    /**
     * Exact request body size in bytes, computed before any byte is sent; callers can compare
     * progress against it to get a fraction.
     */
    public int totalBytes = 0;
    /**
     * Length of the CRLF that ends each file part, added to both the size sum and the progress
     * count.
     */
    private int crlfLength = "\r\n".getBytes().length;
    /**
     * Last byte count published from the upload loop, stored on the UI thread by onProgressUpdate.
     */
    public int progress = 0;
    private List<Uri> uris;
    /**
     * Shared map from answer id to its upload state; onPostExecute writes into the entry for
     * answerId.
     */
    private Map<Long, UploadState> uploadStates;
    private long answerId;

    /**
     * Wraps the single Uri in a list, so the upload loop below handles one file per task.
     */
    private FileUploadTask(Uri uri) {
        this.uris = Arrays.asList(new Uri[]{uri});
    }

    public FileUploadTask(Uri uri, long answerId, Map<Long, UploadState> uploadStates) {
        this(uri);
        this.answerId = answerId;
        this.uploadStates = uploadStates;
    }

    /**
     * Joins all lines of the response body, ending each with '\n'. An IOException stops reading
     * and returns whatever was collected, so a broken stream yields a partial or empty string
     * instead of an error.
     */
    private static String readStream(InputStream is) {
        BufferedReader r = new BufferedReader(new InputStreamReader(is));
        StringBuilder total = new StringBuilder();
        String line;
        try {
            while ((line = r.readLine()) != null) {
                total.append(line + '\n');
            }
        } catch (IOException e) {

        } finally {
            try {
                is.close();
                r.close();
            } catch (IOException e) {

            }
        }
        return total.toString();
    }

    /**
     * Returns null when the task is cancelled, the server answers with anything but 200, or an
     * IOException occurs; otherwise it returns the parsed list of uploaded files.
     */
    private List<File> uploadFiles(String... params) {
        DataOutputStream outputStream = null;

        HttpsURLConnection connection = null;
        String CRLF = "\r\n";
        java.io.File sourceFile;
        List<File> resultFiles = null;

        String attachmentName;
        try {
            URL url = new URL("https://api.microtask.example/v1/files");
            connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(new TlsSocketFactory(ApiClient.createTlsSocketFactory()));
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            // params[0] is the access token passed to execute.
            connection.setRequestProperty("Authorization", "Bearer " + params[0]);
            connection.setRequestProperty("Device", GlobalState.deviceId);
            // This boundary must appear identically in the header, in every part header and in the
            // closing line, or the server cannot split the body.
            String attachmentBoundary = "-------UploadBoundary";
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + attachmentBoundary);
            // An empty Accept-Encoding asks for an uncompressed response, so readStream can read
            // the JSON as plain text.
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setRequestProperty("Accept", "application/json");

            // The map is keyed by file, so parts are written in the map's iteration order, and a
            // file listed twice is sent only once.
            Map<java.io.File, String> files = new HashMap<java.io.File, String>();
            for (Uri uri : uris) {
                // Cancellation is checked before each file, before the output stream is opened and
                // after each buffer read; every one of these returns null without sending a
                // complete body.
                if (isCancelled()) {
                    return resultFiles;
                }

                sourceFile = new java.io.File(uri.getPath());

                // skip files that cannot be read
                if (!sourceFile.exists() || !sourceFile.isFile()) {
                    continue;
                }
                if (!sourceFile.canRead()) {
                    continue;
                }
                attachmentName = uri.getLastPathSegment();

                // The name decides the part's MIME type, and the order of checks matters:
                // "SND_a.mp4" becomes audio/mp4, "VID_a.mp4" becomes video/mp4, "x.jpg" becomes
                // image/jpeg, and an unmatched name such as "x.mp4" stays text/plain.
                String contentType = "text/plain";
                if (attachmentName.startsWith("SND_") && attachmentName.endsWith(".3gp")) {
                    contentType = "audio/3gpp";
                }
                else if (attachmentName.startsWith("SND_") && attachmentName.endsWith(".mp4")) {
                    contentType = "audio/mp4";
                }
                else if (attachmentName.endsWith(".jpg")) {
                    contentType = "image/jpeg";
                }
                else if (attachmentName.startsWith("VID_") && attachmentName.endsWith(".mp4")) {
                    contentType = "video/mp4";
                } 
                else if (attachmentName.endsWith(".aac")) {
                    contentType = "audio/aac";
                }
                // Each part is the boundary line, a Content-Disposition naming the form field
                // "file" and the original file name, a Content-Type line and a blank line,
                // followed by the raw file bytes.
                String partHeader = "--" + attachmentBoundary + CRLF + "Content-Disposition: form-data; name=\"file\"; filename=\""
                        + attachmentName + "\"" + CRLF + "Content-Type: " + contentType + CRLF + CRLF;
                files.put(sourceFile,partHeader);
            }
            
            for (Map.Entry<java.io.File, String> entry : files.entrySet()) {
                // The size of each part is its header bytes plus the file length plus the trailing
                // CRLF. For example, a 120-byte header and a 1000-byte file add 1122.
                totalBytes = (int) (totalBytes+(long)entry.getValue().getBytes().length+entry.getKey().length()+(long)crlfLength);
            }
            
            // The closing line "--" + boundary + "--\r\n" adds 27 bytes, so the example above
            // totals 1149.
            totalBytes += ("--" + attachmentBoundary + "--\r\n").getBytes().length;
            // In fixed-length mode the connection expects exactly totalBytes bytes, so the write
            // loop below must send precisely what was summed above.
            connection.setFixedLengthStreamingMode(totalBytes);

            if (isCancelled()) {
                return resultFiles;
            } else {
                outputStream = new DataOutputStream(connection.getOutputStream());
            }

            // This local progress shadows the field and counts bytes sent so far, including part
            // headers; bytesWritten holds the count at the end of the previous part.
            int bytesRead, bytesWritten = 0, progress = 0;

            byte[] buffer;
            FileInputStream fileInputStream;

            for (Map.Entry<java.io.File, String> entry : files.entrySet()) {
                fileInputStream = new FileInputStream(entry.getKey());
                outputStream.writeBytes(entry.getValue());
                // The header bytes count as sent as soon as they are written, before any file
                // content.
                progress = bytesWritten + entry.getValue().getBytes().length;
                // create buffer of 8 kB
                buffer = new byte[8192];

                // copy the file contents into the request body
                while ((bytesRead = fileInputStream.read(buffer)) > 0) {
                    // if uploading data is canceled: return..
                    if (isCancelled()) {
                        fileInputStream.close();
                        outputStream.flush();
                        outputStream.close();
                        outputStream = null;
                        return resultFiles;
                    }
                    outputStream.write(buffer, 0, bytesRead);
                    progress += bytesRead;
                    // Progress is published after every buffer of up to 8192 bytes, so for large
                    // files the UI sees steady increments.
                    publishProgress(progress);
                }
                outputStream.writeBytes(CRLF);
                // The trailing CRLF is counted here so that the next part's progress starts from
                // the true offset.
                bytesWritten = progress + crlfLength;
                fileInputStream.close();
            }
            
            // closing boundary
            outputStream.writeBytes("--" + attachmentBoundary + "--" + CRLF);
            // The final published value equals totalBytes when every file was read to its summed
            // length.
            publishProgress(("--" + attachmentBoundary + "--" + CRLF).getBytes().length + bytesWritten);
            // flush and close streams
            outputStream.flush();
            outputStream.close();
            outputStream = null;

            // http-response-code 200 means the file was uploaded
            int responseCode = connection.getResponseCode();
            // Only a 200 response is parsed; any other status leaves resultFiles null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream is = connection.getInputStream();
                String fileJsons = readStream(is);
                Type fileListType = new TypeToken<ArrayList<File>>() {
                }.getType();
                resultFiles = GlobalState.gson.fromJson(fileJsons, fileListType);
            }

        } catch (MalformedURLException ex) {

        } catch (IOException ioe) {

        }
        return resultFiles;
    }

    /**
     * Runs on the worker thread; params[0] must be the bearer token.
     */
    protected final List<File> doInBackground(String... params) {
        return uploadFiles(params);
    }

    /**
     * Runs on the UI thread with the value passed to publishProgress and records it in the public
     * field.
     */
    protected final void onProgressUpdate(Integer... params) {
        // update progress..
        this.progress = params[0];
    }

    /**
     * Nothing is stored when the upload failed, returned no files, has no positive answer id or
     * has no state map; otherwise the map must hold an entry for answerId.
     */
    protected final void onPostExecute(List<File> result) {
        // store the id of the uploaded file on the answer
        if (result != null && !result.isEmpty() && this.answerId > 0 && this.uploadStates != null) {
            // Only the first returned file is used, since each task uploads a single file.
            this.uploadStates.get(this.answerId).getAnswer().setFileId(result.get(0).urlHash);
            this.uploadStates.get(this.answerId).setUploadFinished(true);
        }
    }

    protected final void onCancelled() {

    }
}
