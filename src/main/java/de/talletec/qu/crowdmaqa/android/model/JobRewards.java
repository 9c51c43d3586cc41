/*
 * Holds an array of JobReward entries for a job.
 */
package de.talletec.qu.crowdmaqa.android.model;

@SuppressWarnings("ALL")
public class JobRewards {
    JobReward[] jobRewards;
}
