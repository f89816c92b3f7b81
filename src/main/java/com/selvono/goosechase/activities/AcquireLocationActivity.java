/*
 * Lets the player capture their current GPS position for a mission and hands it to
 * SubmitEvidenceActivity. onCreate finishes early when there is no current game or no mission
 * matching the intent's missionId. It then loads the map and requests fine location with
 * EasyPermissions (request code 6). Tracking can start from a permission grant, from onResume, or
 * from the GoogleApiClient onConnected callback, and all three go through startLocationTracking.
 * That method builds the client on first use, and once the client is connected and permission is
 * held, it uses a fresh last-known fix and subscribes to updates; onPause unsubscribes. Each fix
 * becomes mLastLocation, enables confirming, and the first one centres the map.
 */
package com.selvono.goosechase.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.model.Mission;

import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class AcquireLocationActivity extends GooseChaseActivity implements OnMapReadyCallback, EasyPermissions.PermissionCallbacks, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Null until onMapReady, which is why onLocationChanged checks it.
     */
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private Button confirmLocation;
    GoogleApiClient mGoogleApiClient;
    LocationRequest mLocationRequest;
    /**
     * Null until the first fix. It controls whether the proceed menu item is shown and is the
     * location passed on when confirming.
     */
    Location mLastLocation;
    private Mission mission;
    /**
     * Cleared after the first fix, so later fixes leave the camera where it is.
     */
    private boolean isInitialLocationLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_acquire_location);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The launching intent must carry extras, or this throws.
        String missionId = getIntent().getExtras().getString("missionId");
        if (application.getCurrentGame() == null) { //no current game loaded
            finish();
            return;
        }
        // findFirst returns null when no mission has this id, which the check below handles by
        // closing the screen.
        mission = realm.where(Mission.class).equalTo("id", missionId).findFirst();
        getSupportActionBar().setTitle(getString(R.string.submitEvidenceActivityGPS));
        if (mission == null) {
            finish();
            return;
        }

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        confirmLocation = findViewById(R.id.confirmLocation);
        String[] permissions =  {
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        // When permission is already held, onPermissionsGranted is called directly so both cases
        // take the same path into tracking.
        if (!EasyPermissions.hasPermissions(this, permissions)) {
            EasyPermissions.requestPermissions(this, getString(R.string.alertRequestFineLocation),
                    6, Manifest.permission.ACCESS_FINE_LOCATION);

        } else {
            onPermissionsGranted(6, Arrays.asList(permissions));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.getInstance().endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The client is usually built before the first onResume. While it is still connecting,
        // this call does nothing, and subscribing then happens in onConnected.
        startLocationTracking();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on onResume having already built mGoogleApiClient, since stopLocationTracking
        // dereferences it without a null check.
        stopLocationTracking();
    }

    @Override
    protected void onDestroy() {
        // The client is built once and kept across pauses; it is let go with the screen, so it no
        // longer holds this activity's callbacks.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_proceed, menu);
        // invalidateOptionsMenu in onLocationChanged re-runs this, so proceed appears once a fix
        // exists.
        menu.findItem(R.id.menu_proceed).setVisible(mLastLocation != null);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_proceed: {
                confirmLocation(null);
                return true;
            }
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void confirmLocation(View v) {
        startActivity(new Intent(AcquireLocationActivity.this, SubmitEvidenceActivity.class).putExtra("missionId", mission.getId()).putExtra("location", mLastLocation));
    }

    private void startLocationTracking() {
        // Building and connecting only starts the connection. onConnected calls back into this
        // method, which then takes the else branch.
        if (mGoogleApiClient == null) { //if not even built, build it up -- will trigger location tracking via callback
            buildAndConnectGoogleApiClient();
        } else {
            // With permission still pending, nothing subscribes here; the grant later re-enters
            // through onPermissionsGranted.
            if (mGoogleApiClient.isConnected() && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                // A cached fix is used only if it is under 60000 ms (one minute) old: one taken 45
                // s ago is shown at once, one from 90 s ago is ignored until a new update.
                if (lastLocation != null && ((System.currentTimeMillis() - lastLocation.getTime()) < 60000)) {
                    mLastLocation = lastLocation;
                    // Routed through onLocationChanged so the button, menu and camera update just
                    // as they do for a live fix.
                    onLocationChanged(lastLocation);
                } //otherwise don't -- the last location is too old
                // Asks for updates every 5 s, and no faster than every 3 s, at balanced power.
                mLocationRequest = new LocationRequest();
                mLocationRequest.setInterval(5000);
                mLocationRequest.setFastestInterval(3000);
                mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                mLocationRequest.setSmallestDisplacement(.1f); //minimum displacement of 0.1 m between updates
                // This activity is the listener, which is what removeLocationUpdates matches in
                // stopLocationTracking.
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            }
        }
    }

    private void stopLocationTracking() {
        // Mirrors the subscribe condition; a disconnected client has nothing to remove.
        if (mGoogleApiClient.isConnected() && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions turns the result into onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Rechecked because EasyPermissions can report a partial grant through this callback.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationTracking();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // When Android will no longer show a rationale, as after the user chose not to be asked
        // again, a dialog explains and closes the screen on OK. Otherwise a toast is shown and the
        // screen closes at once. The screen closes in both cases.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, perms.get(0))) {
            new AlertDialog.Builder(this).setTitle(R.string.alertTitlePermissionDenied).setMessage(R.string.alertMessageGPSPermissionDeclined).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            }).create().show();
        } else {
            Toast.makeText(this, R.string.toastRequiredPermissionDeclined, Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Shows the device-location layer only when permission is held; setMyLocationEnabled
            // throws a SecurityException without it.
            mMap.setMyLocationEnabled(true);
        }

    }

    /**
     * Builds the client only once. If it already exists, it re-enters through onConnected, which
     * calls startLocationTracking again.
     */
    protected synchronized void buildAndConnectGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
            mGoogleApiClient.connect();
        } else {
            onConnected(null);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        startLocationTracking();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Only a toast is shown; no reconnect is attempted here.
        Toast.makeText(this, R.string.toastGPSConnectionFailure, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Toast.makeText(this, R.string.toastGPSConnectionFailure, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        // Enabling the button and refreshing the menu both depend on mLastLocation, which was just
        // set.
        confirmLocation.setEnabled(true);
        invalidateOptionsMenu();
        if (mMap != null) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) { //should be redundant
                mMap.setMyLocationEnabled(true);
            }
            // Zoom 17 centres closely on the first fix only.
            if (isInitialLocationLoad) {
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng) // Sets the center of the map to the current location
                        .zoom(17) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                isInitialLocationLoad = false;
            }
        }
    }
}
