package de.talletec.qu.crowdmaqa.android;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import de.talletec.qu.crowdmaqa.android.model.DeviceProperties;
import de.talletec.qu.crowdmaqa.android.model.Job;
import de.talletec.qu.crowdmaqa.android.model.Profile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class GlobalState extends Application {

    public static Gson gson;
    public static String deviceId;
    public static Profile user;
    public static boolean tokenSentToServer;
    public static List<Job> latestJobs;
    public static long timestamp;
    public static String sessionId;
    public static long jobId;
    public static long currentTaskId = -1;
    public static int headsetState;
    public static int secondHeadsetState;

    public Activity currentActivity;
    public DeviceProperties deviceProperties;
    public boolean active;

    @Override
    public void onCreate() {
        super.onCreate();
        gson = new Gson();
        sessionId = UUID.randomUUID().toString();
        tokenSentToServer = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sentTokenToServer", false);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                headsetState = intent.getIntExtra("state", 0);
            }
        }, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public static Profile getLoggedInUser() {
        return (user != null && user.isLoggedIn()) ? user : null;
    }

    // the API sends dates as ISO-8601 in UTC, e.g. 2017-05-31T12:00:00Z (trailing text is ignored)
    public static Date parseDate(String date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date);
    }
}
