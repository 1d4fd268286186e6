/*
 * Builds a selectable list dialog in code, without layout files. A static setup fills the display
 * fields, setItems and setOnItemSelectedListener supply the data, and onCreateDialog assembles a
 * panel with the title, the subclass header, scrolling rows and an optional dismiss button. A row
 * click or overflow button goes through choose, which reports and then dismisses, and onDismiss
 * then reports null. The reported flag limits the listener to one call. The static view helpers
 * are shared with the package's other dialogs.
 */
package com.bravimex.apps.library;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import common.CoinListItem;
import r1.OverflowItem;

/**
 * A list of CoinListItems to choose from (image, label, sub-label, description, the action text such as a price,
 * indent and overflow buttons). Choosing an item reports it, dismissing reports null; either only once.
 */
public class ListPickerDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Called at most once per dialog, with the chosen item, an item built for an overflow button,
     * or null when the dialog closes without a choice.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(CoinListItem item);
    }

    /**
     * Set through setup before the dialog is shown; onCreateDialog and row read them when building
     * views.
     */
    String title, dismissLabel, themeColour;
    /**
     * showActions decides whether each row shows its action text; AboutDialog turns it off.
     */
    boolean dark, showActions = true;
    private ArrayList<CoinListItem> items = new ArrayList<>();
    private OnItemSelectedListener listener;
    /**
     * Makes the first outcome win: after a choice, the null from the following dismiss is dropped.
     */
    private boolean reported = false;

    // the last argument is not used
    public static ListPickerDialog newInstance(String title, String dismissLabel, boolean dark, String themeColour,
                                               Boolean unused) {
        return setup(new ListPickerDialog(), title, dismissLabel, dark, themeColour);
    }

    /**
     * Generic so each subclass gets its own type back from the same assignments, e.g. setup(new
     * AboutDialog(), ...) returns an AboutDialog.
     */
    static <T extends ListPickerDialog> T setup(T dialog, String title, String dismissLabel, boolean dark,
                                                String themeColour) {
        dialog.title = title;
        dialog.dismissLabel = dismissLabel;
        dialog.dark = dark;
        dialog.themeColour = themeColour;
        return dialog;
    }

    /**
     * Kept by reference and read in onCreateDialog, so it must be set before the dialog builds its
     * views.
     */
    public void setItems(ArrayList<CoinListItem> items) {
        this.items = items;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // A theme colour that does not parse falls back to gray through colour.
        int accent = colour(themeColour, Color.GRAY);
        LinearLayout root = panel(context, dark);
        addText(root, title, 20, accent, true);
        // Hook for subclasses; the base version adds nothing.
        addHeader(root);

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (CoinListItem item : items) {
            list.addView(row(item, accent));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        // Height 0 with weight 1 lets the scroll view take the space left after the title, header
        // and button, so the button stays visible under a long list.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // A null label means no dismiss button; closing the dialog any other way still runs
        // onDismiss and reports null.
        if (dismissLabel != null) {
            addButton(root, dismissLabel, accent).setOnClickListener(v -> dismiss());
        }
        return dialog(context, root);
    }

    // views shown between the title and the list
    void addHeader(LinearLayout root) {
    }

    /**
     * Each row is a horizontal line: an optional image, a weighted text column, optional action
     * text and one button per overflow entry.
     */
    private View row(final CoinListItem item, int accent) {
        Context context = getActivity();
        LinearLayout row = new LinearLayout(context);
        int pad = dp(context, 8);
        // Indentation adds 24 dp per level to the left padding: at density 2 with level 1 this
        // gives 16 + 48 = 64 px.
        row.setPadding(pad + dp(context, 24) * item.getIndentLevel(), pad, pad, pad);
        row.setGravity(Gravity.CENTER_VERTICAL);

        if (item.getImage() != null) {
            ImageView image = new ImageView(context);
            int size = dp(context, 48);
            row.addView(image, new LinearLayout.LayoutParams(size, size));
            ImageLoader.getInstance().displayImage(item.getImage(), image);
        }
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        addText(texts, item.getLabel(), 16, textColour(dark), true);
        addText(texts, item.getSubLabel(), 14, accent, false);
        addText(texts, item.getDescription(), 14, textColour(dark), false);
        // Width 0 with weight 1 makes the text column take the remaining width, which pushes the
        // action text and buttons to the right edge.
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        if (showActions) {
            addText(row, item.getAction(), 16, accent, true);
        }
        // an overflow entry is reported as an item with the entry's tag
        for (OverflowItem overflow : item.getOverflowItems()) {
            // The built item carries only the overflow label and its tag, not a link to the row it
            // came from.
            addButton(row, overflow.getLabel(), accent).setOnClickListener(v -> choose(
                    new CoinListItem((String) null, overflow.getLabel(), null, null, null, null, null, overflow.getActionTag())));
        }
        row.setOnClickListener(v -> choose(item));
        return row;
    }

    /**
     * Reporting comes before dismiss so the listener sees the real item; the null that onDismiss
     * then reports is dropped by the reported flag.
     */
    private void choose(CoinListItem item) {
        report(item);
        dismiss();
    }

    private void report(CoinListItem item) {
        if (reported) return;
        reported = true;
        if (listener != null) {
            listener.onItemSelected(item);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // After a choice this call does nothing, because report keeps only the first call.
        report(null);
    }

    // view helpers shared by the dialogs of this package

    static int colour(String hex, int fallback) {
        // Bad strings and null both raise runtime exceptions in parseColor, and these are caught
        // here to return the fallback.
        try {
            return Color.parseColor(hex);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static int textColour(boolean dark) {
        return dark ? Color.WHITE : Color.BLACK;
    }

    static int dp(Context context, int value) {
        // Converts dp to pixels with the display density and rounds: 48 dp at density 2.625 gives
        // 126 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout panel(Context context, boolean dark) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // Dark panels use a fixed near-black, not the theme colour.
        root.setBackgroundColor(dark ? 0xFF212121 : Color.WHITE);
        int pad = dp(context, 16);
        root.setPadding(pad, pad, pad, pad);
        return root;
    }

    // a text view, hidden while its text is null
    static TextView addText(LinearLayout parent, String text, float sizeSp, int colour, boolean bold) {
        TextView view = new TextView(parent.getContext());
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(colour);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        // GONE rather than INVISIBLE, so a null line takes no space.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
        parent.addView(view);
        return view;
    }

    static Button addButton(LinearLayout parent, String label, int colour) {
        Button button = new Button(parent.getContext());
        button.setText(label);
        button.setTextColor(colour);
        button.setBackgroundColor(Color.TRANSPARENT);
        parent.addView(button);
        return button;
    }

    static Dialog dialog(Context context, View root) {
        Dialog dialog = new Dialog(context);
        // The title bar is removed because the panel draws its own title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        return dialog;
    }
}
