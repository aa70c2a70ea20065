// Stand-in for Play Core's AppUpdateInfo (needs the Play Store on a device): see README.
package com.google.android.play.core.appupdate;

import com.google.android.play.core.install.model.UpdateAvailability;

public final class AppUpdateInfo {
    private final int availability;

    AppUpdateInfo(int availability) {
        this.availability = availability;
    }

    public int updateAvailability() {
        return availability;
    }

    public boolean isUpdateTypeAllowed(int updateType) {
        // Ignores updateType; Play Core answers for each update type.
        return availability == UpdateAvailability.UPDATE_AVAILABLE;
    }
}
