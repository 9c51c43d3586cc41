/*
 * Uploadable file kinds, referred to by their exact constant names.
 */
package de.talletec.qu.crowdmaqa.android.model.util;

public enum UploadFileType {
  VIDEO,
  AUDIO,
  IMAGE;
}
