package de.talletec.qu.crowdmaqa.android.model;

/**
 * Wraps an array of tasks, and getTasks returns that array itself rather than a copy.
 */
public class Tasks {
  Task[] tasks;

  public Task[] getTasks() {
    return tasks;
  }
}
