/*
 * Holds an array of keyword strings for a job.
 */
package de.talletec.qu.crowdmaqa.android.model;

@SuppressWarnings("ALL")
public class JobKeywords {
    String[] key;
}
