/*
 * Stand-in for Play services maps' OnMapReadyCallback (com.google.android.gms.maps). The Play
 * services host is absent here. Told, on the main looper, the map once it can be used.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
