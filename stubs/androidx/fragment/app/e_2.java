// Stand-in for AndroidX's FragmentActivity (e_2 as the callers name it): hands on to android.app.Activity.
package androidx.fragment.app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;

public class e_2 extends Activity {

    // the fragment manager
    public FragmentManager s() {
        return getFragmentManager();
    }

    // the action bar, or null when the window has none
    public f.a_2 C() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new f.a_2(bar);
    }
}
