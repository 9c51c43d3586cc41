/*
 * Holds a sync level and an enabled flag; the byte constructor always leaves sync disabled.
 */
package de.talletec.qu.crowdmaqa.android.database.model;

public final class SyncState {

    public int level;

    public boolean enabled;

    public SyncState() {
    }

    public SyncState(byte lvl) {
        this.level = lvl;
        this.enabled = false;
    }
}
