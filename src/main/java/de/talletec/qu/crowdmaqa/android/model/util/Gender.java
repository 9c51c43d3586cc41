/*
 * Honorific choices with bilingual labels, where SELECT is a prompt entry and not an actual
 * honorific.
 */
package de.talletec.qu.crowdmaqa.android.model.util;

public enum Gender {
  SELECT("Anrede wählen / Select honorific"),
  MALE("Herr / Mr."),
  FEMALE("Frau / Ms.");
  
  private String fullName;
  
  Gender(String fullName) {
    this.fullName = fullName;
  }

  public final String getFullName() {
    return fullName;
  }

  @Override
  public final String toString() {
    return fullName;
  }
}
