/*
 * Source of device locations that can be started, stopped and queried for the latest fix.
 */
package com.ellanix.tng.base.model.location;

import android.location.Location;
import android.support.annotation.Nullable;

public interface LocationProvider {
    void disableLocationUpdate();

    /**
     * May be null, so callers must check.
     */
    @Nullable
    Location getLastLocation();

    boolean isListeningLocationUpdate();

    void requestLocationUpdate();
}
