/*
 * Report categories with display labels, where SELECT is a prompt entry and not a real category.
 */
package de.talletec.qu.crowdmaqa.android.model.util;

public enum ReportCategory {
  SELECT("Report Category"),
  ABUSE("Abuse"),
  CRASH_REPORT("Crash"),
  BUG("Bug"),
  SPELLING_MISTAKE("Spelling Mistake"),
  OTHER_PROBLEM("Other Problem");

  private String value;

  ReportCategory(String value) {
    this.value = value;
  }

  public final String getValue() {
    return value;
  }

  /**
   * Returns the label, so valueOf will not accept this string back.
   */
  @Override
  public final String toString() {
    return value;
  }
}
