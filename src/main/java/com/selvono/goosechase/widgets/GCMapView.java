/*
 * Wraps a Google MapView to show a single location, either with a marker at close zoom or unmarked
 * at a wider zoom. setCoords records the location and flag, then applies them at once if the
 * GoogleMap already exists, or requests it with getMapAsync. onMapReady stores the map and applies
 * whatever setCoords last stored, so either order of the two ends with the location shown. The map
 * type stays NONE until the camera has been positioned, and recycleView returns the map to that
 * blank state.
 */
package com.selvono.goosechase.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class GCMapView extends MapView implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback {
    protected Activity mActivity = (Activity) getContext();

    GoogleMap map;
    LatLng coords;
    boolean isVisible;

    public GCMapView(Context context) {
        this(context, null);
    }

    public GCMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GCMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Static, with everything passed in; nothing changes until both the map and the coordinates
     * exist. When visible, the camera uses zoom 16 with one marker; otherwise it uses zoom 14, and
     * clear removes any marker left from an earlier binding.
     */
    private static void setMapLocation(GoogleMap map, LatLng coords, boolean visible) {
        if(map!=null && coords!=null) {
            Log.i("GCMapView", "setMapLocation CALLED, IS VISIBLE (1/2): " + visible + "; CURRENT ZOOM: " + map.getCameraPosition().zoom);
            if(visible) {
                // Move the camera instantly to location with a zoom of 16.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(coords, 16));
                map.clear();
                map.addMarker(new MarkerOptions().position(coords));
            } else {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(coords, 14));
                map.clear();
            }
            Log.i("GCMapView", "setMapLocation CALLED, IS VISIBLE (2/2): " + visible + "; CURRENT ZOOM: " + map.getCameraPosition().zoom);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    public void init() {
        isVisible = false;
        // MapView needs onCreate forwarded before it can produce a map; null means no saved state
        // is restored.
        onCreate(null);
        setClickable(false);
    }

    public void setCoords(LatLng coords, boolean isVisible) {
        this.coords = coords;
        this.isVisible = isVisible;

        Log.i("GCMapView", "setCoords CALLED");

        if(map != null) {
            map.setMapType(GoogleMap.MAP_TYPE_NONE);
            Log.i("GCMapView","SET COORDS CALLED, MAP EXISTS - FIRING SET MAP LOCATION");
            setMapLocation(map, coords, isVisible);
        } else {
            Log.i("GCMapView", "setCoords Called, MAP IS NULL, GENERATING THE MAP ASYNC");
            // Each call made before the map arrives issues another request; onMapReady reads the
            // fields when it runs, so it uses the latest coordinates.
            getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Prepares the Maps classes, such as CameraUpdateFactory, that setMapLocation uses.
        MapsInitializer.initialize(getContext());
        Log.i("GCMapView","onMapReady Called");

        this.map = googleMap;

        map.setOnMapLoadedCallback(this);

        map.setMapType(GoogleMap.MAP_TYPE_NONE);

        map.getUiSettings().setMapToolbarEnabled(false);

        Log.i("GCMapView","onMapReady, Current COORDS: " + coords);

        if(coords != null) {
            Log.i("GCMapView", "onMapReadyY, HAVE COORDS - SETTING MAP LOCATION");
            setMapLocation(map, coords, isVisible);
        }
    }

    public void recycleView() {
        if (map != null) {
            map.clear();
            map.setMapType(GoogleMap.MAP_TYPE_NONE);
        }
    }

    @Override
    public void onMapLoaded() {
        Log.i("GCMapView", "onMapLoaded CALLED");
    }
}
