// Stand-in for Play services' LocationRequest: the interval and priority that u3.a_2 hands on to android.location.LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    // read by u3.a_2
    public long interval = 3600000;
    public int priority = 102;

    // setInterval
    public LocationRequest D0(long millis) {
        interval = millis;
        return this;
    }

    // setFastestInterval: LocationManager has none, the interval governs
    public LocationRequest C0(long millis) {
        return this;
    }

    // setPriority
    public LocationRequest E0(int priority) {
        this.priority = priority;
        return this;
    }
}
