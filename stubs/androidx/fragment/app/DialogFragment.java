// Stand-in for AndroidX's DialogFragment: hands on to android.app.DialogFragment.
package androidx.fragment.app;

public class DialogFragment extends android.app.DialogFragment {
}
