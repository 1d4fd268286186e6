// Stand-in for AndroidX's ActionBar: hands on to android.app.ActionBar.
package androidx.appcompat.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    public void show() {
        bar.show();
    }

    public void hide() {
        bar.hide();
    }
}
