package host;

import android.app.FragmentManager;

/**
 * The activity that hosts the upgrade flow.
 */
public class HostActivity extends androidx.fragment.app.e_2 {

    public FragmentManager getSupportFragmentManager() {
        return s();
    }
}
