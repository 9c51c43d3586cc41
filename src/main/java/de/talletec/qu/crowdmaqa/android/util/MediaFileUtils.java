package de.talletec.qu.crowdmaqa.android.util;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class MediaFileUtils {

    /**
     * Creates a Uri for a new, timestamped media file in the public DCIM folder
     *
     * @param type 1 for a picture, 2 for a video
     * @return the URI to the file, or null if the media directory cannot be created
     */
    public static Uri createMediaFileUri(int type) {
        File mediaFile = null;

        // The directory is created on demand; if creation fails, null is returned.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "CrowdeeAnswers");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                Log.d("CameraUtils", "failed to create media directory");
                return null;
            }
        }

        // Names have one-second resolution, so two files of the same type created within the same
        // second get the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if (type == 1) {
            mediaFile = new File(dir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == 2) {
            mediaFile = new File(dir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        }

        return Uri.fromFile(mediaFile);
    }
}
