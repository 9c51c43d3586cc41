/*
 * Selection presentation styles, referred to by their exact constant names.
 */
package de.talletec.qu.crowdmaqa.android.model.util;

public enum SelectionStyle {
  CHECKBOX,
  RADIOBUTTON,
  DROPDOWN,
  RANKLIST;
}
