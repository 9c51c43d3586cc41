/*
 * Recording abilities, referred to by their exact constant names.
 */
package de.talletec.qu.crowdmaqa.android.model.util;

public enum RecordingAbilityType {
  VIDEO,
  AUDIO, 
  IMAGE;
}
