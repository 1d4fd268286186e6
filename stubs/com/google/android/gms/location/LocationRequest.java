// Stand-in for Play services' LocationRequest: the interval and priority that FusedLocationProviderClient hands on to android.location.LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // read by FusedLocationProviderClient
    public long interval = 3600000;
    public int priority = 102;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    // LocationManager has none, the interval governs
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
