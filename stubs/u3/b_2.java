// Stand-in for Play services' LocationCallback (u3.b_2): b() gets each LocationResult.
package u3;

import com.google.android.gms.location.LocationResult;

public interface b_2 {
    void b(LocationResult result);
}
