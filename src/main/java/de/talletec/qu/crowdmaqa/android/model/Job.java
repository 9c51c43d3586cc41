/*
 * Holds one job listing's data behind plain getters and setters. Identity rests on the numeric id
 * alone, so equals, hashCode and toString all derive from it. The only computed value is the
 * days-left count: getDayLeft works it out from validUntil on first request and caches it in
 * dayLeft. Because the cache is filled lazily and never cleared, validUntil must be set before the
 * first getDayLeft call.
 */
package de.talletec.qu.crowdmaqa.android.model;

import com.google.gson.annotations.Expose;

import de.talletec.qu.crowdmaqa.android.model.util.Language;
import de.talletec.qu.crowdmaqa.android.util.AppUtils;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("ALL")
public class Job implements Serializable{

    private int assignmentDuration;
    private long autoApprovalDelay;
    private int availableTasks;
    private int averageDuration;

    private String category;
    /**
     * Starts null, so getClientRequirements returns null until a value is set.
     */
    private ClientRequirements clientRequirements = null;

    private String creationTime;

    private String description;

    private long id;

    private List<String> keywords;

    private Language language;

    private int maxAssignments;

    private JobProvider provider;

    private int reservationTimeout;

    private List<Fund> rewards;

    private String status;

    private String title;

    private String validFrom;
    private String validUntil;

    private String webViewLink;

    /**
     * Cache for getDayLeft, where -1 means not computed yet. The field is not transient, so Java
     * serialization carries the cached count along with the job.
     */
    @Expose private int dayLeft = -1;

    @Override
    public boolean equals(Object obj) {
        // Any other job with the same id is equal, whatever its title, status or rewards. A null
        // argument fails the instanceof test and yields false.
        if(!(obj instanceof Job)) return false;
        Job job = (Job)obj;
        return job.getId() == getId();
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its upper half onto the lower half, using
        // only the id as equals does. For example, id 5 gives 5 ^ 0 = 5, and id 4294967296 (2^32)
        // gives 0 ^ 1 = 1.
        return (int) (id ^ (id >>> 32));
    }

    public int getAssignmentDuration() {
        return assignmentDuration;
    }

    public long getAutoApprovalDelay() {
        return autoApprovalDelay;
    }

    public int getAvailableTasks() {
        return availableTasks;
    }

    public int getAverageDuration() {
        return averageDuration;
    }

    public String getCategory() {
        return category;
    }

    public ClientRequirements getClientRequirements() {
        return clientRequirements;
    }

    public String getCreationTime() {
        return creationTime;
    }

    public int getDayLeft() {
        // Calls AppUtils.daysFromNow only while the cache still holds -1. If that helper itself
        // returns -1, the lookup repeats on every call.
        if(dayLeft == -1) {
            dayLeft = AppUtils.daysFromNow(validUntil);
        }
        return dayLeft;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public List<String> getKeywords() {
        return keywords;
    }

    public Language getLanguage() {
        return language;
    }

    public int getMaxAssignments() {
        return maxAssignments;
    }

    public JobProvider getProvider() {
        return provider;
    }

    public int getReservationTimeout() {
        return reservationTimeout;
    }

    public List<Fund> getRewards() {
        return rewards;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public String getValidUntil() {
        return validUntil;
    }

    public String getWebViewLink() {
        return webViewLink;
    }

    public void setAssignmentDuration(int assignmentDuration) {
        this.assignmentDuration = assignmentDuration;
    }

    public void setAutoApprovalDelay(long autoApprovalDelay) {
        this.autoApprovalDelay = autoApprovalDelay;
    }

    public void setAvailableTasks(int availableTasks) {
        this.availableTasks = availableTasks;
    }

    public void setAverageDuration(int averageDuration) {
        this.averageDuration = averageDuration;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setClientRequirements(ClientRequirements clientRequirements) {
        this.clientRequirements = clientRequirements;
    }

    public void setCreationTime(String creationTime) {
        this.creationTime = creationTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setKeywords(List<String> keywords) {
        this.keywords = keywords;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public void setMaxAssignments(int maxAssignments) {
        this.maxAssignments = maxAssignments;
    }

    public void setProvider(JobProvider provider) {
        this.provider = provider;
    }

    public void setReservationTimeout(int reservationTimeout) {
        this.reservationTimeout = reservationTimeout;
    }

    public void setRewards(List<Fund> rewards) {
        this.rewards = rewards;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }

    /**
     * Does not reset dayLeft, so a count already cached by getDayLeft keeps reflecting the old
     * date.
     */
    public void setValidUntil(String validUntil) {
        this.validUntil = validUntil;
    }

    public void setWebViewLink(String webViewLink) {
        this.webViewLink = webViewLink;
    }

    @Override
    public String toString() {
        // Prints only the id, so id 42 gives "42". The empty-string prefix turns the long into a
        // string by concatenation.
        return "" + id;
    }
}
