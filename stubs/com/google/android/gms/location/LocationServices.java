/*
 * Stand-in for Play services' LocationServices (com.google.android.gms.location). The Play
 * services host and its fused location provider are absent here, so FusedLocationApi passes on
 * what the platform LocationManager reports (which Robolectric's ShadowLocationManager lets a run
 * feed): the newest last-known location of any provider, and updates from every provider except
 * the passive one, delivered on the main looper. The calls need the location permission, as the
 * real ones do (a SecurityException otherwise).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new PlatformFusedLocationApi();

    private LocationServices() {
    }

    private static class PlatformFusedLocationApi implements FusedLocationProviderApi {

        /** The platform listeners registered for each app listener, one per provider. */
        private final Map<LocationListener, List<android.location.LocationListener>> registrations = new HashMap<>();

        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = locationManager(client);
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        @Override
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        final LocationListener listener) {
            LocationManager manager = locationManager(client);
            removeLocationUpdates(client, listener);
            List<android.location.LocationListener> platformListeners = new ArrayList<>();
            for (String provider : manager.getAllProviders()) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                android.location.LocationListener platformListener = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                };
                manager.requestLocationUpdates(provider, request.getFastestInterval(),
                        request.getSmallestDisplacement(), platformListener, Looper.getMainLooper());
                platformListeners.add(platformListener);
            }
            registrations.put(listener, platformListeners);
        }

        @Override
        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            List<android.location.LocationListener> platformListeners = registrations.remove(listener);
            if (platformListeners == null) {
                return;
            }
            LocationManager manager = locationManager(client);
            for (android.location.LocationListener platformListener : platformListeners) {
                manager.removeUpdates(platformListener);
            }
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
