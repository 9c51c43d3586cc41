/*
 * Serializable holder for two collections, activities and click records; the setters keep the
 * given collection references as passed and the getters return them, null until set.
 */
package de.talletec.qu.crowdmaqa.android.model;

import java.io.Serializable;
import java.util.Collection;

/**
 * Represents the activity log of an {@link AnswerPackage}.
 */
public class AnswerLog implements Serializable {

    private Collection<Activity> activities;

    private Collection<ClickRecord> clickStream;

    public Collection<Activity> getActivities() {
        return activities;
    }

    public Collection<ClickRecord> getClickStream() {
        return clickStream;
    }

    public void setActivities(Collection<Activity> activities) {
        this.activities = activities;
    }

    public void setClickStream(Collection<ClickRecord> clickStream) {
        this.clickStream = clickStream;
    }
}
