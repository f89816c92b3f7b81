/*
 * Shows a submission's GPS location on a GCMapView: exact when isEligible is true, otherwise
 * shifted slightly and covered by an overlay and a location-hidden label. setSubmission picks the
 * point and the overlay state. It passes isEligible on as GCMapView's visibility flag, which
 * chooses between a marked zoom-16 view and an unmarked zoom-14 one.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.selvono.goosechase.R;
import com.selvono.goosechase.model.Submission;

import java.util.Random;

public class MapWrapper extends FrameLayout {
    private GCMapView mapView;
    private View mapOverlay;
    private TextView locationHidden;

    public MapWrapper(Context context) {
        this(context, null);
    }

    public MapWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        inflate(getContext(), R.layout.wrapper_map, this);

        mapView = findViewById(R.id.mapView);
        mapOverlay = findViewById(R.id.mapOverlay);
        locationHidden = findViewById(R.id.locationHidden);
    }

    public void setSubmission(Submission completedSubmission, boolean isEligible) {
        LatLng cameraLocation = new LatLng(completedSubmission.getGPSSubmission().getLatitude(), completedSubmission.getGPSSubmission().getLongitude());

        if(isEligible) {
            mapOverlay.setVisibility(View.GONE);
            locationHidden.setVisibility(View.GONE);
        } else {
            // Each axis is shifted by up to .01 either way. The offset is drawn from the
            // submission's id, so rebinding shows the same point.
            Random random = new Random(completedSubmission.getId().hashCode());
            // nextDouble lies in [0, 1), so the shift runs from -.01 up to just under +.01. For
            // example, latitude 45.0 with a draw of 0.25 becomes 44.995.
            double lat = cameraLocation.latitude - .01 + .02 * random.nextDouble();
            double lng = cameraLocation.longitude - .01 + .02 * random.nextDouble();

            cameraLocation = new LatLng(lat, lng);

            mapOverlay.setVisibility(View.VISIBLE);
            locationHidden.setVisibility(View.VISIBLE);
        }

        mapView.setCoords(cameraLocation, isEligible);
    }

    public void recycleView() {
        // Blanks the map so a recycled wrapper does not show the previous location.
        mapView.recycleView();
    }
}
