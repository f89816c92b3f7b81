/*
 * Stand-in for Play services maps' Marker (com.google.android.gms.maps.model). The Play services
 * host is absent here. A marker on a map; it is kept, not drawn.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }
}
