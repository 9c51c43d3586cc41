/*
 * Request to pay an amount in a given currency to an external account, with its status, reference
 * and creation and update times. All fields are public, and only a few have accessors, so most
 * reads go straight to the fields.
 */
package de.talletec.qu.crowdmaqa.android.model;

import de.talletec.qu.crowdmaqa.android.model.util.Currency;
import de.talletec.qu.crowdmaqa.android.model.util.TransferRequestStatus;

public class TransferRequest {
  /**
   * Stored as a float, so a decimal amount such as 0.1 is held only approximately.
   */
  public float amount;
  public String created;
  public Currency currency;
  public ExternalAccount externalAccount;
  public ExternalTransfer externalTranfer;
  public String id;
  public String lastUpdate;
  public String reference;
  public TransferRequestStatus status;
  
  public Currency getCurrency() {
    return currency;
  }
  
  public void setCreated(String created) {
    this.created = created;
  }
  
  public void setExternalTranfer(ExternalTransfer externalTranfer) {
    this.externalTranfer = externalTranfer;
  }
  
  public void setId(String id) {
    this.id = id;
  }

  public void setLastUpdate(String lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  public void setStatus(TransferRequestStatus status) {
    this.status = status;
  }
  
  
}
