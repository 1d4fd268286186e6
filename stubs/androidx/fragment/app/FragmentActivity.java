// Stand-in for AndroidX's FragmentActivity: hands on to android.app.Activity and its fragment manager.
package androidx.fragment.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
