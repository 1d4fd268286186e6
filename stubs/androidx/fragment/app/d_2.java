// Stand-in for AndroidX's DialogFragment (d_2 as the callers name it): hands on to android.app.DialogFragment.
package androidx.fragment.app;

import android.app.DialogFragment;
import android.app.FragmentManager;

public class d_2 extends DialogFragment {

    // show
    public void Y1(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    // dismiss
    public void L1() {
        dismissAllowingStateLoss();
    }

    // setCancelable
    public void U1(boolean cancelable) {
        setCancelable(cancelable);
    }
}
