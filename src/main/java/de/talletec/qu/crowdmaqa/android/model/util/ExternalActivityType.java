/*
 * Kinds of external activity, referred to by their exact constant names.
 */
package de.talletec.qu.crowdmaqa.android.model.util;

public enum ExternalActivityType {
  CALL,
  OPEN_URL;
}
