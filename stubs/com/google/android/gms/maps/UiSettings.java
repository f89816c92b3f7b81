/*
 * Stand-in for Play services maps' UiSettings (com.google.android.gms.maps). The Play services
 * host is absent here. Which of the map's own controls are on; kept, not drawn.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        this.mapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mapToolbarEnabled;
    }
}
