/*
 * Stand-in for Play services' FusedLocationProviderApi (com.google.android.gms.location). The Play
 * services host is absent here; LocationServices.FusedLocationApi answers from the platform
 * LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    Location getLastLocation(GoogleApiClient client);

    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
