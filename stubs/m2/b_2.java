// Stand-in for the ad network's rewarded ad (m2.b_2): no ad network here, so a load always answers "no ad".
package m2;

import android.app.Activity;
import android.content.Context;

public class b_2 {
    private w1.j_2 callback;

    // the listener told when the user earns the reward
    public interface RewardListener {
        void a(a_2 reward);
    }

    private b_2() {
    }

    // load: there is no ad inventory
    public static void a(Context context, String adUnitId, w1.e_2 request, c_2 loadCallback) {
        loadCallback.a(new w1.k_2("No ad to show (no ad network in this build)."));
    }

    // setFullScreenContentCallback
    public void b(w1.j_2 callback) {
        this.callback = callback;
    }

    // show: nothing to show
    public void c(Activity activity, RewardListener listener) {
        if (callback != null) {
            callback.c(new w1.a_2("No ad to show."));
        }
    }
}
