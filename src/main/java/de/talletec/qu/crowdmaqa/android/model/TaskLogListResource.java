/*
 * Wrapper for a list of task log entries together with a kind string and an eTag, each passed
 * through unchanged by its getter and setter.
 */
package de.talletec.qu.crowdmaqa.android.model;

import java.util.List;

public class TaskLogListResource {

  /**
   * Entries are kept in the order they were set, and getItems returns the same list reference.
   */
  private List<TaskLogEntry> items;
  private String kind;
  private String eTag;

  public List<TaskLogEntry> getItems() {
    return items;
  }

  public String getKind() {
    return kind;
  }

  public String geteTag() {
    return eTag;
  }

  public void setItems(List<TaskLogEntry> items) {
    this.items = items;
  }

  public void setKind(String kind) {
    this.kind = kind;
  }

  public void seteTag(String eTag) {
    this.eTag = eTag;
  }
}
