/*
 * Carries a free-form map of profile keys to string values for sending profile changes.
 */
package de.talletec.qu.crowdmaqa.android.model;

import java.util.Map;

@SuppressWarnings("ALL")
public class ProfileUpdate {
    /**
     * Keys and values are both strings, and the map is stored and returned as the same object.
     */
    private Map<String,String> dynamicProfile;

    public Map<String, String> getDynamicProfile() {
        return dynamicProfile;
    }

    public void setDynamicProfile(Map<String, String> dynamicProfile) {
        this.dynamicProfile = dynamicProfile;
    }
}
