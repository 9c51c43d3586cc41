/*
 * Fixed set of answer kinds, referred to by their exact constant names.
 */
package de.talletec.qu.crowdmaqa.android.model.util;

public enum AnswerType {
  FREETEXT,
  SELECTION,
  FILEUPLOAD,
  EXTERNAL_ACTIVITY,
  SLIDER,
  INFO;
}
