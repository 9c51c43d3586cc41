/*
 * Log record of one task attempt with its ids, title, description, status, rewards and a set of
 * lifecycle dates such as start, submitted, accepted, rejected and timeout, all kept as unparsed
 * strings. Several fields are public and have setters but no getters, so readers access them
 * directly. The class enforces no ordering or consistency between the dates and the status. Unlike
 * Task, it does not implement Serializable.
 */
package de.talletec.qu.crowdmaqa.android.model;

import de.talletec.qu.crowdmaqa.android.model.util.TaskLogStatus;

import java.util.List;

public class TaskLogEntry {

  /**
   * Public date fields like this one can be written directly or through their setter, with the
   * same effect, since each setter only assigns.
   */
  public String acceptedDate;
  public String autoApprovalDate;
  private String autoRejectionDate;
  public String cancelDate;
  private String description;
  private long id;
  private long jobId;
  public String markedForRejectionDate;
  public String rejectedDate;
  public String rejectionReason;
  /**
   * A single entry can carry several Fund rewards, and the list reference is stored as passed,
   * with no copy.
   */
  public List<Fund> rewards;
  public String startDate;
  /**
   * Status is typed with the TaskLogStatus enum, unlike Task, which keeps its status as a free
   * string.
   */
  public TaskLogStatus status;
  public String submittedDate;
  private long taskId;
  public String timeoutDate;
  public String title;

  public String getAutoRejectionDate() {
    return autoRejectionDate;
  }

  public String getDescription() {
    return description;
  }

  public long getId() {
    return id;
  }

  public long getJobId() {
    return jobId;
  }

  public TaskLogStatus getStatus() {
    return status;
  }

  public long getTaskId() {
    return taskId;
  }

  public void setAcceptedDate(String acceptedDate) {
    this.acceptedDate = acceptedDate;
  }

  public void setAutoApprovalDate(String autoApprovalDate) {
    this.autoApprovalDate = autoApprovalDate;
  }

  public void setAutoRejectionDate(String autoRejectionDate) {
    this.autoRejectionDate = autoRejectionDate;
  }

  public void setCancelDate(String cancelDate) {
    this.cancelDate = cancelDate;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setJobId(long jobId) {
    this.jobId = jobId;
  }

  public void setMarkedForRejectionDate(String markedForRejectionDate) {
    this.markedForRejectionDate = markedForRejectionDate;
  }

  public void setRejectedDate(String rejectedDate) {
    this.rejectedDate = rejectedDate;
  }

  public void setRejectionReason(String rejectionReason) {
    this.rejectionReason = rejectionReason;
  }

  public void setRewards(List<Fund> rewards) {
    this.rewards = rewards;
  }

  public void setStartDate(String startDate) {
    this.startDate = startDate;
  }

  public void setStatus(TaskLogStatus status) {
    this.status = status;
  }

  public void setSubmittedDate(String submittedDate) {
    this.submittedDate = submittedDate;
  }

  public void setTaskId(long taskId) {
    this.taskId = taskId;
  }

  public void setTimeoutDate(String timeoutDate) {
    this.timeoutDate = timeoutDate;
  }

  public void setTitle(String title) {
    this.title = title;
  }
}
