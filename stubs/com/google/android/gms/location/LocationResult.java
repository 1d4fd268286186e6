// Stand-in for Play services' LocationResult: B0() the locations android.location.LocationManager delivered.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public class LocationResult {
    private final List<Location> locations;

    public LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    // getLocations
    public List<Location> B0() {
        return locations;
    }
}
