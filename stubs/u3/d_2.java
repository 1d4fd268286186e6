// Stand-in for Play services' LocationServices (u3.d_2): a() gives the location client, which hands on to android.location.LocationManager.
package u3;

import android.content.Context;

public class d_2 {

    // getFusedLocationProviderClient
    public static a_2 a(Context context) {
        return new a_2(context);
    }
}
