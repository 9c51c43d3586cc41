/*
 * Holds the conditions a client device must meet before it can take part in the tasks these
 * requirements belong to, as plain fields with one getter and one setter each. No method checks
 * the values against a device; they are only stored and returned. The Boolean and Integer fields
 * can be null, while minVersion is an int that starts at 0. Getters hand back the same list
 * objects the setters received, so a caller who changes a returned list changes this object's
 * state.
 */
package de.talletec.qu.crowdmaqa.android.model;

import de.talletec.qu.crowdmaqa.android.model.util.HardwarePlatformType;
import de.talletec.qu.crowdmaqa.android.model.util.InternetAvailabilityType;
import de.talletec.qu.crowdmaqa.android.model.util.Platform;
import de.talletec.qu.crowdmaqa.android.model.util.RecordingAbilityType;

import java.io.Serializable;
import java.util.List;

/**
 * Describes client requirements:
 * the settings necessary for a client device to be able to
 * participate in work with this available tasks.
 *
 */
@SuppressWarnings("ALL")
public class ClientRequirements implements Serializable{
    /**
     * Boxed Boolean, so besides true and false it may be null when the value was never set.
     */
    private Boolean audioOutput;
    /**
     * Kind of network connection the device needs; null until setConnectionAvailability is called.
     */
    private InternetAvailabilityType connectionAvailability;
    /**
     * Accepted hardware platforms; the list is stored as given, without a copy or a check for null
     * or duplicates.
     */
    private List<HardwarePlatformType> hardwarePlatform;
    /**
     * Are headphones required?
     */
    private Boolean headsetRequired;
    /**
     * Boxed like the other flags, so callers must test for null before unboxing it into a boolean.
     */
    private Boolean locationRequired;
    /**
     * If specified, the required minimum bandwidth.
     */
    private Integer minBandwidth;
    /**
     * The required minimum client version number.
     */
    private int minVersion;
    /**
     * Single required platform, unlike hardwarePlatform, which holds a list.
     */
    private Platform platform;
    /**
     * Required recording abilities, under the field name spelled as it stands here; the getter and
     * setter use the same spelling.
     */
    private List<RecordingAbilityType> recordingAbilitites;
    /**
     * List of required software.
     */
    private List<String> requiredSoftware;

    // =========== GETTERS ==============
    public Boolean getAudioOutput() {
        return audioOutput;
    }

    public InternetAvailabilityType getConnectionAvailability() {
        return connectionAvailability;
    }

    public List<HardwarePlatformType> getHardwarePlatform() {
        return hardwarePlatform;
    }

    public Boolean getHeadsetRequired() {
        return headsetRequired;
    }

    public Boolean getLocationRequired() {
        return locationRequired;
    }

    public Integer getMinBandwidth() {
        return minBandwidth;
    }

    public int getMinVersion() {
        return minVersion;
    }

    public Platform getPlatform() {
        return platform;
    }

    public List<RecordingAbilityType> getRecordingAbilitites() {
        return recordingAbilitites;
    }

    public List<String> getRequiredSoftware() {
        return requiredSoftware;
    }
    // =========== GETTERS ==============

    // =========== SETTERS ==============
    public void setAudioOutput(Boolean audioOutput) {
        this.audioOutput = audioOutput;
    }

    public void setConnectionAvailability(InternetAvailabilityType connectionAvailability) {
        this.connectionAvailability = connectionAvailability;
    }

    public void setHardwarePlatform(List<HardwarePlatformType> hardwarePlatform) {
        this.hardwarePlatform = hardwarePlatform;
    }

    public void setHeadsetRequired(Boolean headsetRequired) {
        this.headsetRequired = headsetRequired;
    }

    public void setLocationRequired(Boolean locationRequired) {
        this.locationRequired = locationRequired;
    }

    public void setMinBandwidth(Integer minBandwidth) {
        this.minBandwidth = minBandwidth;
    }

    public void setMinVersion(int minVersion) {
        this.minVersion = minVersion;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    /**
     * Stores the caller's list reference directly, so later changes to that list show through
     * getRecordingAbilitites.
     */
    public void setRecordingAbilitites(List<RecordingAbilityType> recordingAbilitites) {
        this.recordingAbilitites = recordingAbilitites;
    }

    public void setRequiredSoftware(List<String> requiredSoftware) {
        this.requiredSoftware = requiredSoftware;
    }
    // =========== SETTERS ==============
}
