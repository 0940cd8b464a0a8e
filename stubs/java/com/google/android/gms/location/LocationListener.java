// Stand-in for Google Play services' com.google.android.gms.location.LocationListener (not served
// by any registry): receives fixes from LocationServices.FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
