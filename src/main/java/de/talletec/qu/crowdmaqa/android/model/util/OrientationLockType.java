/*
 * Screen orientation lock options, including NOT_LOCKED for no lock.
 */
package de.talletec.qu.crowdmaqa.android.model.util;

public enum OrientationLockType {
  LANDSCAPE,
  PORTRAIT,
  OPTIMAL,
  NOT_LOCKED;
}
