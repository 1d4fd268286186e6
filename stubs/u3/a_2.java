// Stand-in for Play services' FusedLocationProviderClient (u3.a_2): hands on to android.location.LocationManager.
package u3;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private final LocationManager manager;
    private final Map<b_2, LocationListener> listeners = new HashMap<>();

    a_2(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // the last location task: e(activity, listener) hands the listener the last known location, or null
    public static class LastLocation {
        private final Location location;

        LastLocation(Location location) {
            this.location = location;
        }

        public interface OnLocation {
            void a(Location location);
        }

        // addOnSuccessListener
        public void e(Activity activity, OnLocation listener) {
            listener.a(location);
        }
    }

    // getLastLocation: the newest last known location of the enabled providers
    public LastLocation A() {
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return new LastLocation(last);
    }

    // requestLocationUpdates: GPS for high accuracy, else the network; the passive provider when the device has neither
    public void C(LocationRequest request, b_2 callback, Looper looper) {
        B(callback);
        LocationListener listener = location -> callback.b(new LocationResult(Collections.singletonList(location)));
        listeners.put(callback, listener);
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        if (!manager.getAllProviders().contains(provider)) {
            provider = LocationManager.PASSIVE_PROVIDER;
        }
        manager.requestLocationUpdates(provider, request.interval, 0, listener, looper != null ? looper : Looper.getMainLooper());
    }

    // removeLocationUpdates
    public void B(b_2 callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
    }
}
