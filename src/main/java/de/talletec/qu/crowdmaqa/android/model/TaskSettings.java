/*
 * Serializable settings attached to a Task, holding a log type string and a flag for showing a
 * timer, which defaults to false.
 */
package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;

public class TaskSettings implements Serializable {

  private String logType;
  private boolean showTimer;

  public String getLogType() {
    return logType;
  }

  public boolean isShowTimer() {
    return showTimer;
  }

  public void setLogType(String logType) {
    this.logType = logType;
  }

  public void setShowTimer(boolean showTimer) {
    this.showTimer = showTimer;
  }
}
