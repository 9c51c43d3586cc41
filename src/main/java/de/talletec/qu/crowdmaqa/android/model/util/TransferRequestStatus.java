/*
 * Transfer request states, covering the pending, approved and rejected outcomes.
 */
package de.talletec.qu.crowdmaqa.android.model.util;

public enum TransferRequestStatus {
  APPROVAL_PENDING,
  APPROVED,
  REJECTED,
  AUTOMATICALLY_REJECTED,
  EXTERNAL_TRANSFER_FAILED;
}
