/*
 * Verification modes for external activities, one of which is NONE.
 */
package de.talletec.qu.crowdmaqa.android.model.util;

public enum ExternalActivityVerification {
  CODE,
  NONE;
}
