/*
 * Tracks one answer upload for a question through its question id, answer, finished flag, local
 * file and upload task. Only the id, answer and flag survive Java serialization, because the file
 * Uri and task are transient and come back null after deserialization, so code restoring a saved
 * state must set them again.
 */
package de.talletec.qu.crowdmaqa.android.model;

import android.net.Uri;

import de.talletec.qu.crowdmaqa.android.tasks.FileUploadTask;

import java.io.Serializable;

public class UploadState implements Serializable {

  private AnswerDetails answer;
  /**
   * Starts false and changes only through setUploadFinished; the task ending does not flip it
   * here.
   */
  private boolean uploadFinished = false;
  private transient Uri localFile;
  private long questionId;
  private transient FileUploadTask task;

  public UploadState(long questionId, FileUploadTask task, Uri localFile, AnswerDetails answer) {
    this.questionId = questionId;
    this.task = task;
    this.localFile = localFile;
    this.answer = answer;
  }

  public AnswerDetails getAnswer() {
    return answer;
  }

  public Uri getLocalFile() {
    return localFile;
  }

  public long getQuestionId() {
    return questionId;
  }

  public FileUploadTask getTask() {
    return task;
  }

  public boolean isUploadFinished() {
    return uploadFinished;
  }

  public void setAnswer(AnswerDetails answer) {
    this.answer = answer;
  }

  public void setLocalFile(Uri localFile) {
    this.localFile = localFile;
  }

  public void setQuestionId(long questionId) {
    this.questionId = questionId;
  }

  public void setTask(FileUploadTask task) {
    this.task = task;
  }

  public void setUploadFinished(boolean uploadFinished) {
    this.uploadFinished = uploadFinished;
  }
}
