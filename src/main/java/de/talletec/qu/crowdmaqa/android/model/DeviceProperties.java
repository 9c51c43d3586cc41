/*
 * Carries the installation id of the device, which is either read through InstallationId from an
 * Android Context or set directly.
 */
package de.talletec.qu.crowdmaqa.android.model;

import android.content.Context;

import de.talletec.qu.crowdmaqa.android.util.InstallationId;

@SuppressWarnings("ALL")
public class DeviceProperties {
    public String installationId;

    /**
     * Leaves installationId null until setInstallationId fills it.
     */
    public DeviceProperties() {

    }

    /**
     * Asks InstallationId for the id using the given Context.
     */
    public DeviceProperties(Context context) {
        installationId = InstallationId.getInstallationId(context);
    }

    public String getInstallationId() {
        return installationId;
    }

    public void setInstallationId(String installationId) {
        this.installationId = installationId;
    }
}
