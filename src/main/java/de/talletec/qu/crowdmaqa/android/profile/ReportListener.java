/*
 * Opens a mail app to report a job-history entry. The subject combines a localized title, a random
 * id and the entry's report id, and the HTML body adds the device maker, model and SDK level below
 * space for the user's message. Intent.createChooser lets the user pick the app that handles the
 * mailto intent.
 */
package de.talletec.qu.crowdmaqa.android.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.Base64;

import de.talletec.qu.crowdmaqa.android.R;

import java.util.Random;

final class ReportListener implements DialogInterface.OnClickListener {
    final String reportId;
    final JobHistoryFragment fragment;

    ReportListener(JobHistoryFragment jobHistoryFragment, String reportId) {
        this.fragment = jobHistoryFragment;
        this.reportId = reportId;
    }

    public final void onClick(DialogInterface dialogInterface, int which) {
        // random prefix for the report mail subject
        byte[] randomBytes = new byte[15];
        new Random().nextBytes(randomBytes);
        // 15 random bytes encode to exactly 20 Base64 characters with no padding or line break,
        // and are then upper-cased; the subject becomes title + those 20 characters + "_" + report
        // id, e.g. ending in "_42_7".
        String randomId = Base64.encodeToString(randomBytes, Base64.NO_WRAP).toUpperCase();
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "report@feedback.example", null));
        intent.putExtra(Intent.EXTRA_SUBJECT,  fragment.getString(R.string.jobhistoryfragment_report_email_title) + randomId + "_" + this.reportId);
        // Html.fromHtml turns the markup into styled text, so EXTRA_TEXT carries a CharSequence
        // instead of raw tags.
        CharSequence body = Html.fromHtml(fragment.getString(R.string.your_message) + "<br><br><br><small><p>" + fragment.getString( R.string.mail_info) + ":" + "<br>" + "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "<br>" + "SDK Version: " + Build.VERSION.SDK_INT + "</p></small>");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.jobhistoryfragment_report_dialog_report)));
    }
}
