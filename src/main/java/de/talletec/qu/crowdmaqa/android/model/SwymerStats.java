/*
 * Holds seven per-user task and answer counters as a serializable bean with a getter and setter
 * for each; nothing here computes or checks the counts, so every value comes from whoever fills
 * the object.
 */
package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;

public class SwymerStats implements Serializable {
  /**
   * Each counter is 0 in a new object and keeps whatever int is set, negatives included.
   */
  private int acceptedAnswers;
  private int canceledTasks;
  private int pendingAnswers;
  private int rejectedAnswers;
  private int startedTasks;
  private int submittedAnswers;
  private int timedOutTasks;
 
  public int getAcceptedAnswers() {
    return acceptedAnswers;
  }
  public int getCanceledTasks() {
    return canceledTasks;
  }
  public int getPendingAnswers() {
    return pendingAnswers;
  }
  public int getRejectedAnswers() {
    return rejectedAnswers;
  }
  public int getStartedTasks() {
    return startedTasks;
  }
  public int getSubmittedAnswers() {
    return submittedAnswers;
  }
  public int getTimedOutTasks() {
    return timedOutTasks;
  }
  /**
   * Each setter stores its value as given and touches no other counter, so totals across counters
   * are not kept consistent here.
   */
  public void setAcceptedAnswers(int acceptedAnswers) {
    this.acceptedAnswers = acceptedAnswers;
  }
  public void setCanceledTasks(int canceledTasks) {
    this.canceledTasks = canceledTasks;
  }
  public void setPendingAnswers(int pendingAnswers) {
    this.pendingAnswers = pendingAnswers;
  }
  public void setRejectedAnswers(int rejectedAnswers) {
    this.rejectedAnswers = rejectedAnswers;
  }
  public void setStartedTasks(int startedTasks) {
    this.startedTasks = startedTasks;
  }
  public void setSubmittedAnswers(int submittedAnswers) {
    this.submittedAnswers = submittedAnswers;
  }
  public void setTimedOutTasks(int timedOutTasks) {
    this.timedOutTasks = timedOutTasks;
  }
}
