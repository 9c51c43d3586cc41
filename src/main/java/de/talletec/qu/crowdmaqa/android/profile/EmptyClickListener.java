/*
 * Dialog button listener that keeps a reference to a transaction fragment, but whose click handler
 * performs no action of its own.
 */
package de.talletec.qu.crowdmaqa.android.profile;

import android.content.DialogInterface;

/*
 * Click on the button "OK"
 */
final class EmptyClickListener implements DialogInterface.OnClickListener {
    final TransactionFragment fragment;

    EmptyClickListener(TransactionFragment transactionFragment) {
        this.fragment = transactionFragment;
    }

    /**
     * Both the dialog and the which index are ignored.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
