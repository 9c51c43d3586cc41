/*
 * Handles the report button of a transfer detail dialog. It builds an e-mail whose subject joins a
 * title, a random tag and the transfer id, and whose HTML body carries device details, then hands
 * it to a chooser of mail apps.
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

/*
 * Click on the Report E-mail button, a new email with a report ID is generated and offered to the
 * E-mail clients through a chooser
 */
final class ReportClickListener implements DialogInterface.OnClickListener {
    final TransactionFragment fragment;
    final String id;

    ReportClickListener(TransactionFragment transactionFragment, String id) {
        this.fragment = transactionFragment;
        this.id = id;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Fifteen bytes encode to exactly 20 Base64 characters with no padding, because 15 is a
        // multiple of 3; NO_WRAP keeps a line break out of the subject.
        byte[] raw = new byte[15];
        Random rand = new Random();
        rand.nextBytes(raw);
        String random_id = Base64.encodeToString(raw, Base64.NO_WRAP).toUpperCase();
        String subject = fragment.getString(R.string.transactionfragment_report_email_title) + random_id + "_" + id;

        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String SDK = Build.VERSION.SDK_INT + "";
        String body = fragment.getString(R.string.your_message) + "<br><br><br><small><p>" + fragment.getString(R.string.mail_info) + ":<br>" + "Device: " + manufacturer + " " + model + "<br>" + "SDK Version: " + SDK + "</p></small>";
        String to = "report@taskapp.example";

        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle e-mail. The HTML
        // body is turned into styled text before it is attached as EXTRA_TEXT.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
        fragment.startActivity(Intent.createChooser(intent, fragment.getString(R.string.transactionfragment_report_dialog_report)));
    }
}
