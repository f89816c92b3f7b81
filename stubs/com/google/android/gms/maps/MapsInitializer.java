/*
 * Stand-in for Play services maps' MapsInitializer (com.google.android.gms.maps). The Play
 * services host is absent here and the stand-in maps draw no tiles, so there is nothing to load.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
