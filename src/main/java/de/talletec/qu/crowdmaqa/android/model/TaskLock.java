/*
 * Serializable lock record of a task that holds a numeric swymer value and a timeout kept as an
 * unparsed string.
 */
package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;

public class TaskLock implements Serializable {

  private long swymer;
  private String timeout;

  public long getSwymer() {
    return swymer;
  }

  public String getTimeout() {
    return timeout;
  }

  public void setSwymer(long swymer) {
    this.swymer = swymer;
  }

  public void setTimeout(String timeout) {
    this.timeout = timeout;
  }
}
