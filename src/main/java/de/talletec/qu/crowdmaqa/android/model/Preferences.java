/*
 * Holds preference values: lists of categories, statuses and provider ids, an int upper bound on
 * assignment duration, and lower bounds on available tasks and on EUR, USD and point amounts. It
 * only stores these values; nothing here compares them with anything.
 */
package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("ALL")
public class Preferences implements Serializable {
    /**
     * List fields stay null until set, so readers must handle null as well as an empty list.
     */
    private List<String> categories;
    private int maxAssignmentDuration;
    private int minAvailableTasks;
    /**
     * Numeric fields default to 0 or 0.0f when never set.
     */
    private float minEur;
    private float minPoints;
    private float minUsd;
    private List<Long> providerIds;
    private List<String> statuses;

    public List<String> getCategories() {
        return categories;
    }

    public int getMaxAssignmentDuration() {
        return maxAssignmentDuration;
    }

    public int getMinAvailableTasks() {
        return minAvailableTasks;
    }

    public float getMinEur() {
        return minEur;
    }

    public float getMinPoints() {
        return minPoints;
    }

    public float getMinUsd() {
        return minUsd;
    }

    public List<Long> getProviderIds() {
        return providerIds;
    }

    public List<String> getStatuses() {
        return statuses;
    }

    /**
     * Keeps the caller's list reference rather than a copy, so later changes to that list show
     * through the getter.
     */
    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public void setMaxAssignmentDuration(int maxAssignmentDuration) {
        this.maxAssignmentDuration = maxAssignmentDuration;
    }

    public void setMinAvailableTasks(int minAvailableTasks) {
        this.minAvailableTasks = minAvailableTasks;
    }

    public void setMinEur(float minEur) {
        this.minEur = minEur;
    }

    public void setMinPoints(float minPoints) {
        this.minPoints = minPoints;
    }

    public void setMinUsd(float minUsd) {
        this.minUsd = minUsd;
    }

    public void setProviderIds(List<Long> providerIds) {
        this.providerIds = providerIds;
    }

    public void setStatuses(List<String> statuses) {
        this.statuses = statuses;
    }

}
