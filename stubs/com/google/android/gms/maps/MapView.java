/*
 * Stand-in for Play services maps' MapView (com.google.android.gms.maps). The Play services host
 * is absent here, so the view draws no tiles; it holds one GoogleMap stand-in, which keeps the
 * camera and markers, and hands it over on the main looper.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Creates the map, if not yet done. There is no saved map state to restore. */
    public void onCreate(Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        onCreate(null);
        final GoogleMap readyMap = map;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(readyMap);
            }
        });
    }
}
