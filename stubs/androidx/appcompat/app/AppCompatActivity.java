// Stand-in for AndroidX's AppCompatActivity: a FragmentActivity whose action bar hands on to android.app.ActionBar.
package androidx.appcompat.app;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    // null when the window has none
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }
}
