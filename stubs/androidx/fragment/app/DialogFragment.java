// Stand-in for AndroidX's DialogFragment: hands on to android.app.DialogFragment.
package androidx.fragment.app;

public class DialogFragment extends android.app.DialogFragment {

    // as the stand-in always did: a dismiss after the activity saved its state is not refused
    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }
}
