// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (not served
// by any registry): the location API handle and its fused provider, which here is backed by the
// platform LocationManager (see FusedLocationProviderApi).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
