package r1;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;

/**
 * Applies the page's theme colour to the window.
 */
public class ThemeHelper {

    // the status and navigation bars take the theme colour (dark icons on a light one)
    public static void applySystemBars(Activity activity, String themeColor) {
        int color = Color.parseColor(themeColor);
        Window window = activity.getWindow();
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
        window.getDecorView().setSystemUiVisibility(isDark(color) ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    // a dark theme colour gets a dark page, any other a white one
    public static String getBackgroundColor(String themeColor) {
        return isDark(Color.parseColor(themeColor)) ? "#222222" : "#ffffff";
    }

    private static boolean isDark(int color) {
        return Color.red(color) + Color.green(color) + Color.blue(color) < 3 * 0x40;
    }
}
