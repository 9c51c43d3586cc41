/*
 * Serializable model of a single task that carries its questions, lock, settings, status text,
 * eTag, and reserved, started and finished dates, the dates kept as unparsed strings. Every member
 * is a plain getter or setter that stores or returns the field with no validation. Serializing a
 * Task also serializes the lock, settings and questions objects it refers to, so each of those
 * must be serializable at runtime, or writing fails with NotSerializableException.
 */
package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;
import java.util.List;

/**
 * No serialVersionUID is declared, so the default one is computed from the class structure, and
 * adding or removing fields makes earlier serialized instances unreadable.
 */
public class Task implements Serializable {

  private boolean addDeviceInfo;
  private int durationInSeconds;
  private String eTag;
  private String finishedDate;
  private long id;
  private String instructions;
  private long jobId;
  private TaskLock lock;
  private List<Question> questions;
  private String reservedDate;
  private TaskSettings settings;
  private String startedDate;
  private String status;

  /**
   * The primitive field is boxed on return, so this never returns null, and a task whose flag was
   * never set reports false.
   */
  public Boolean getAddDeviceInfo() {
    return addDeviceInfo;
  }

  public int getDurationInSeconds() {
    return durationInSeconds;
  }

  public String getFinishedDate() {
    return finishedDate;
  }

  public long getId() {
    return id;
  }

  public String getInstructions() {
    return instructions;
  }

  public long getJobId() {
    return jobId;
  }

  public TaskLock getLock() {
    return lock;
  }

  /**
   * Returns the stored list reference itself, so changes a caller makes to it show up in this
   * task.
   */
  public List<Question> getQuestions() {
    return questions;
  }

  public String getReservedDate() {
    return reservedDate;
  }

  public TaskSettings getSettings() {
    return settings;
  }

  public String getStartedDate() {
    return startedDate;
  }

  public String getStatus() {
    return status;
  }

  public String geteTag() {
    return eTag;
  }

  /**
   * The Boolean argument is unboxed into a primitive field, so passing null throws
   * NullPointerException.
   */
  public void setAddDeviceInfo(Boolean addDeviceInfo) {
    this.addDeviceInfo = addDeviceInfo;
  }

  public void setDurationInSeconds(int durationInSeconds) {
    this.durationInSeconds = durationInSeconds;
  }

  public void setFinishedDate(String finishedDate) {
    this.finishedDate = finishedDate;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setInstructions(String instructions) {
    this.instructions = instructions;
  }

  public void setJobId(long jobId) {
    this.jobId = jobId;
  }

  public void setLock(TaskLock lock) {
    this.lock = lock;
  }

  public void setQuestions(List<Question> questions) {
    this.questions = questions;
  }

  public void setReservedDate(String reservedDate) {
    this.reservedDate = reservedDate;
  }

  public void setSettings(TaskSettings settings) {
    this.settings = settings;
  }

  public void setStartedDate(String startedDate) {
    this.startedDate = startedDate;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public void seteTag(String eTag) {
    this.eTag = eTag;
  }
}
