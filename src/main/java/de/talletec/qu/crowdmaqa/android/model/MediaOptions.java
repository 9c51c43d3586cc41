package de.talletec.qu.crowdmaqa.android.model;

import de.talletec.qu.crowdmaqa.android.model.util.OrientationLockType;

import java.io.Serializable;

/**
 * Playback options of a question's media.
 *
 */
public class MediaOptions implements Serializable{

    /**
     * Disable the media's controls.
     */
    private boolean disableControls;

    /**
     * Force the media to start in fullscreen mode.
     */
    private boolean forceFullscreen;

    /**
     * Lock the orientation of the activity while playing the media.
     */
    private OrientationLockType lockOrientation;

    /**
     * Log video resolution during playback.
     */
    private boolean logResolution;

    public OrientationLockType getLockOrientation() {
        return lockOrientation;
    }

    public boolean isDisableControls() {
        return disableControls;
    }

    public boolean isForceFullscreen() {
        return forceFullscreen;
    }

    public boolean isLogResolution() {
        return logResolution;
    }

    public void setDisableControls(boolean disableControls) {
        this.disableControls = disableControls;
    }

    public void setForceFullscreen(boolean forceFullscreen) {
        this.forceFullscreen = forceFullscreen;
    }

    public void setLockOrientation(OrientationLockType lockOrientation) {
        this.lockOrientation = lockOrientation;
    }

    public void setLogResolution(boolean logResolution) {
        this.logResolution = logResolution;
    }
}
