package de.talletec.qu.crowdmaqa.android.util;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.internal.af;
import com.facebook.internal.y;
import com.facebook.internal.z;
import com.facebook.share.a.m;
import com.facebook.share.internal.q$1;
import com.facebook.share.internal.r;
import com.google.a.b.a.n;
import com.google.a.d.a;
import com.google.a.l;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.internal.zzaa;
import com.google.android.gms.common.internal.zzac;
import com.google.android.gms.common.util.zzo;
import com.google.android.gms.internal.zzacx;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.tasks.zzh;

import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class AppUtils {

    /**
     * Splits a description into text segments (type 2) and media tag ids (type 1)
     */
    public static ArrayList<MediaSegment> parseMediaTags(String description) {
        ArrayList<MediaSegment> segments = new ArrayList<>();
        Pattern mediaTagPattern = Pattern.compile("<media (?:[^>]* )?id=\"([^\"]*)\"[^>]*>");
        Matcher matcher = mediaTagPattern.matcher(description);

        int lastFoundTagEnd = 0;

        while (matcher.find()) {
            if (matcher.start() > lastFoundTagEnd) {
                MediaSegment preTagSegment = new MediaSegment(2, description.substring(lastFoundTagEnd, matcher.start()));
                segments.add(preTagSegment);
            }
            lastFoundTagEnd = matcher.end();

            MediaSegment mediaSegment = new MediaSegment(1, matcher.group(1));
            segments.add(mediaSegment);
        }

        if (lastFoundTagEnd < description.length()) {
            MediaSegment textSegment = new MediaSegment(2, description.substring(lastFoundTagEnd, description.length()));
            segments.add(textSegment);
        }

        return segments;
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {}

        return "";
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        zzh<TResult> task = new zzh<>();
        task.setResult(result);
        return task;
    }

    public static long copyStream(InputStream inputStream, OutputStream outputStream, boolean closeStreams) throws IOException {
        return zzo.zza(inputStream, outputStream, closeStreams, 1024);
    }

    public static Intent newAccountPickerIntent(Account selectedAccount, ArrayList<Account> allowableAccounts_orNull, String[] allowableAccountTypes_orNull, boolean alwaysPromptForAccount, String descriptionTextOverride_orNull, String authTokenTypeOverride_orNull, String[] addAccountRequiredFeatures_orNull, Bundle addAccountOptions_orNull, boolean setGmsCoreAccount) {
        return AppUtils.newAccountPickerIntentWithOptions(selectedAccount, allowableAccounts_orNull, allowableAccountTypes_orNull, alwaysPromptForAccount, descriptionTextOverride_orNull, authTokenTypeOverride_orNull, addAccountRequiredFeatures_orNull, addAccountOptions_orNull, setGmsCoreAccount, 0, 0);
    }

    public static Intent newAccountPickerIntentWithOptions(Account selectedAccount_orNull, ArrayList<Account> allowableAccounts_orNull, String[] allowableAccountTypes_orNull, boolean alwaysPromptForAccount, String descriptionTextOverride_orNull, String authTokenTypeOverride_orNull, String[] addAccountRequiredFeatures_orNull, Bundle addAccountOptions_orNull, boolean setGmsCoreAccount, int titleId, int titleColor) {
        return AccountPicker.zza(selectedAccount_orNull, allowableAccounts_orNull, allowableAccountTypes_orNull, alwaysPromptForAccount, descriptionTextOverride_orNull, authTokenTypeOverride_orNull, addAccountRequiredFeatures_orNull, addAccountOptions_orNull, setGmsCoreAccount, titleId, titleColor, null, false);
    }

    public static void addCompletionListener(Task<?> task, Tasks.zzb completionListener) {
        task.addOnSuccessListener(TaskExecutors.zzbLG, completionListener);
        task.addOnFailureListener(TaskExecutors.zzbLG, completionListener);
    }

    @TargetApi(19)
    public static boolean checkPackagePermission(Context context, int uid, String permission) {
        return zzacx.zzaQ(context).zzg(uid, permission);
    }

    public static zzaa.zza wrapValue(Object value) {
        return new zzaa.zza(value);
    }

    public static void ensureNotMainThread() {
        zzac.zzdo("Must not be called on the main application thread");
    }

    public static boolean handleShareResult(final int requestCode, Intent data, final com.facebook.share.internal.m callback) {

        final UUID callId = z.a(data);
        final com.facebook.internal.a appCall = (callId == null ? null : com.facebook.internal.a.a(callId, requestCode));

        if (appCall == null) {
            return false;
        }

        File tempFile = y.a(appCall.a, false);
        if (tempFile != null) {
            af.a(tempFile);
        }

        com.facebook.j e = z.a(z.e(data));
        if (e != null) {
            if (e instanceof com.facebook.l) {
                callback.a(appCall);
            } else {
                callback.a(appCall, e);
            }
        } else {
            callback.a(appCall, z.c(data));
        }

        return true;
    }

    public static Uri getDialogFallbackUri(com.facebook.internal.g dialog) {
        String dialogName = dialog.name();
        String actionName = dialog.a();
        com.facebook.internal.m.a action = com.facebook.internal.m.a(com.facebook.n.j(), actionName, dialogName);
        return action == null ? null : action.c;
    }

    public static boolean isDialogSupported(com.facebook.internal.g dialog) {
        return com.facebook.internal.h.c(dialog) != -1;
    }

    public static List<String> createAttachments(final com.facebook.share.a.l content, final UUID callId) {
        if (content == null || content.a == null) {
            return null;
        }
        List<y.a> attachments = af.a(content.a, new af.b() {
            @Override
            public Object a(Object photo) {
                return AppUtils.createPhotoAttachment(callId, (com.facebook.share.a.k) photo);
            }
        });

        List<String> attachmentUrls = af.a(attachments, new af.b() {
            @Override
            public Object a(Object attachment) {
                return ((y.a) attachment).b;
            }
        });

        y.a(attachments);
        return attachmentUrls;
    }

    public static y.a createPhotoAttachment(UUID callId, com.facebook.share.a.d media) {
        Bitmap bitmap = null;
        Uri uri = null;

        if (media instanceof com.facebook.share.a.k) {
            com.facebook.share.a.k photo = (com.facebook.share.a.k) media;
            bitmap = photo.b_3;
            uri = photo.c;
        } else if (media instanceof m) {
            uri = ((m) media).b_3;
        }

        y.a attachment = null;

        if (bitmap != null) {
            attachment = y.a(callId, bitmap);
        } else if (uri != null) {
            attachment = y.a(callId, uri);
        }

        return attachment;
    }

    public static void registerShareCallback(final int requestCode) {
        com.facebook.internal.e.a(requestCode, new com.facebook.internal.e.a() {
            @Override
            public boolean a(int resultCode, Intent data) {
                return handleShareResult(requestCode, data, new q$1());
            }
        });
    }

    public static Bundle createShareParams(com.facebook.share.a.c content) {
        Bundle params = r.a(content);

        af.a(params, "href", content.h);
        af.a(params, "quote", content.d);

        return params;
    }

    public static com.google.a.k parseJsonElement(a reader) {
        boolean isEmpty = true;
        try {
            reader.f();
            isEmpty = false;
            return n.X.a(reader);
        } catch (EOFException e) {
            // An empty document yields the null element; a truncated one is an error
            if (!isEmpty) {
                throw new com.google.a.r(e);
            }
            return com.google.a.m.a;
        } catch (com.google.a.d.d e) {
            throw new com.google.a.r(e);
        } catch (IOException e) {
            throw new l(e);
        } catch (NumberFormatException e) {
            throw new com.google.a.r(e);
        }
    }

    public static <T> T fetchJson(String url, ApiClient.HttpMethod method, String params, Class<T> cls) throws ErrorHelper.ResponseException {
        return ApiClient.requestJson(url, method, params, cls, true);
    }

    public static HttpsURLConnection openConnection(String url, ApiClient.HttpMethod method, HashMap<String, String> params, String jwt) throws IOException {
        return ApiClient.connect(url, method, params, jwt, true);
    }

    public static void writeJsonElement(com.google.a.k jsonElement, com.google.a.d.c writer) throws IOException {
        n.X.a(writer, jsonElement);
    }

    @SuppressLint("SimpleDateFormat")
    public static int daysFromNow(String secondDateStr) {
        int daysRemaining = 0;

        Calendar currentDate = Calendar.getInstance();
        Calendar secondDate = Calendar.getInstance();
        try {
            secondDate.setTime(GlobalState.parseDate(secondDateStr));

            // The second date needs to be after the current date to get the difference
            if (secondDate.after(currentDate)) {
                daysRemaining = Math.round((secondDate.getTimeInMillis() - currentDate.getTimeInMillis()) / 1000 / 60 / 60 / 24);
            }
        } catch (ParseException e) {}
        return daysRemaining;

    }

}
