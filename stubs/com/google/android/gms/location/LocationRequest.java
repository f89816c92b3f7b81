/*
 * Stand-in for Play services' LocationRequest (com.google.android.gms.location): how often and how
 * finely location updates are wanted. The Play services host is absent here; the stand-in
 * FusedLocationApi passes these values on to the platform LocationManager.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;

    private long interval = 60 * 60 * 1000L;
    private long fastestInterval = -1;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private float smallestDisplacement;

    public LocationRequest() {
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    /** The shortest time between updates: the fastest interval, or the interval when none is set. */
    public long getFastestInterval() {
        return fastestInterval >= 0 ? fastestInterval : interval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
