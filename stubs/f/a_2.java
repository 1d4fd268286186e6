// Stand-in for AndroidX's ActionBar (f.a_2 as the callers name it): hands on to android.app.ActionBar.
package f;

import android.app.ActionBar;

public class a_2 {
    private final ActionBar bar;

    public a_2(ActionBar bar) {
        this.bar = bar;
    }

    // setTitle
    public void t(CharSequence title) {
        bar.setTitle(title);
    }

    // show
    public void v() {
        bar.show();
    }

    // hide
    public void k() {
        bar.hide();
    }
}
