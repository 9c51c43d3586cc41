package de.talletec.qu.crowdmaqa.android.model;

import de.talletec.qu.crowdmaqa.android.model.util.ExternalTransferStatus;

/**
 * Request for transferring money from the system to an external account, such as a bank account, a web wallet,
 * etc.
 *
 */
@SuppressWarnings("ALL")
public class ExternalTransfer {
    public ExternalTransferStatus status;

    public void setStatus(ExternalTransferStatus status) {
        this.status = status;
    }
}
