/*
 * Builds and shows the about picker: show creates an AboutDialog through ListPickerDialog.setup,
 * stores the header texts, fills the list with action entries and sends the picked entry to the
 * menu listener. ListPickerDialog.onCreateDialog calls the addHeader override between the title
 * and the list, so the avatar and texts appear there.
 */
package com.bravimex.apps.library;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import common.CoinListItem;

/**
 * The about dialog: app name, title, subtitle, avatar, join date and the menu entries that
 * AccountManager's menu listener handles (the developer, social and funding links only when showLink).
 */
public class AboutDialog extends ListPickerDialog {

    /**
     * Kept as fields so addHeader can read them when the dialog builds its views later; a null one
     * gives a hidden line.
     */
    private String heading, subtitle, joinDate, avatarUrl;

    // opaque is not used here: AccountManager already derives showLink from it
    public static void show(androidx.fragment.app.FragmentActivity activity, String appName, String theme, String title,
                            MenuController.MenuActionListener listener, boolean showLink, String joinDate,
                            String avatarUrl, boolean opaque, String subtitle) {
        AboutDialog dialog = setup(new AboutDialog(), appName, "Close", false, theme);
        // Hides the right-hand action text in each row, since here the action is the entry's tag.
        dialog.showActions = false;
        dialog.heading = title;
        dialog.subtitle = subtitle;
        dialog.joinDate = joinDate;
        dialog.avatarUrl = avatarUrl;

        ArrayList<CoinListItem> items = new ArrayList<>();
        // Three entries are always present and the seven link entries follow only when showLink,
        // giving 3 or 10 rows.
        items.add(entry("About " + appName, "about"));
        items.add(entry("Support", "support"));
        items.add(entry("The Studio Show", "theapeshow"));
        if (showLink) {
            items.add(entry("Developer profile", "developer"));
            items.add(entry("Studio on Twitter", "apetwit"));
            items.add(entry("Developer on Twitter", "devtwit"));
            items.add(entry("YouTube channel", "youtube"));
            items.add(entry("Hangar on YouTube", "hangar"));
            items.add(entry("Donate", "donate"));
            items.add(entry("Patreon", "patreon"));
        }
        dialog.setItems(items);
        // The listener also receives null when the dialog closes without a choice, because
        // ListPickerDialog reports null on dismiss.
        dialog.setOnItemSelectedListener(listener::onAction);
        dialog.show(activity.getSupportFragmentManager(), "about");
    }

    private static CoinListItem entry(String label, String action) {
        // The tag fills both the action and the last constructor argument, the slot that
        // ListPickerDialog fills with an overflow entry's action tag.
        return new CoinListItem((String) null, label, null, null, action, null, null, action);
    }

    @Override
    void addHeader(LinearLayout root) {
        // A null or empty URL adds no image view at all.
        if (avatarUrl != null && avatarUrl.length() > 0) {
            ImageView avatar = new ImageView(root.getContext());
            int size = dp(root.getContext(), 72);
            root.addView(avatar, new LinearLayout.LayoutParams(size, size));
            ImageLoader.getInstance().displayImage(avatarUrl, avatar);
        }
        addText(root, heading, 16, textColour(dark), true);
        addText(root, subtitle, 14, textColour(dark), false);
        // A null join date stays null, so the line is hidden instead of reading "Joined null".
        addText(root, joinDate == null ? null : "Joined " + joinDate, 14, textColour(dark), false);
    }
}
