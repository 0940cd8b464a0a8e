// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi
// (not served by any registry). This one takes its fixes from the platform LocationManager:
// GPS for PRIORITY_HIGH_ACCURACY, the network provider otherwise, the passive provider when the
// wanted one is absent. Like the real API it throws SecurityException without location permission.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix any provider has, or null. */
    public Location getLastLocation(GoogleApiClient client) throws SecurityException {
        LocationManager lm = manager(client);
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) throws SecurityException {
        LocationManager lm = manager(client);
        String provider = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!lm.getAllProviders().contains(provider)) {
            provider = LocationManager.PASSIVE_PROVIDER;
        }
        synchronized (listeners) {
            android.location.LocationListener old = listeners.remove(listener);
            if (old != null) {
                lm.removeUpdates(old);
            }
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            lm.requestLocationUpdates(provider, request.getFastestInterval(), 0f, platformListener, Looper.getMainLooper());
            listeners.put(listener, platformListener);
        }
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        LocationManager lm = manager(client);
        synchronized (listeners) {
            android.location.LocationListener platformListener = listeners.remove(listener);
            if (platformListener != null) {
                lm.removeUpdates(platformListener);
            }
        }
        return new PendingResult<>(new Status(Status.SUCCESS, null));
    }
}
