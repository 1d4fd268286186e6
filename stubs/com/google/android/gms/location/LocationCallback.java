// Stand-in for Play services' LocationCallback: gets each LocationResult.
package com.google.android.gms.location;

public interface LocationCallback {
    void onLocationResult(LocationResult result);
}
