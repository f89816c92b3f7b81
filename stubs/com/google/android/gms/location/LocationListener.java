/*
 * Stand-in for Play services' LocationListener (com.google.android.gms.location): told each new
 * location, on the main looper. The Play services host is absent here; the locations come from
 * the platform LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
