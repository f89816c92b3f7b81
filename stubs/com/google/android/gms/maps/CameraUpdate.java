/*
 * Stand-in for Play services maps' CameraUpdate (com.google.android.gms.maps). The Play services
 * host is absent here. A change of a map's camera, applied to where the camera is.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    interface Change {
        CameraPosition apply(CameraPosition current);
    }

    private final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }

    CameraPosition applyTo(CameraPosition current) {
        return change.apply(current);
    }
}
