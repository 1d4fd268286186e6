/*
 * Shows a dialog with a six-column grid of fixed colour swatches. Tapping a swatch reports its
 * colour to the listener, if one is set, as a lower-case hex string and closes the dialog; Cancel
 * only closes it. The listener is a plain field, so a fragment that the system rebuilds has none
 * until it is set again.
 */
package r1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

/**
 * A grid of plain colours; choosing one hands its "#rrggbb" to the listener and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment {
    /**
     * Packed 0xRRGGBB values with no alpha; the 24 entries fill four rows of six.
     */
    private static final int[] COLORS = {
            0xf44336, 0xe91e63, 0x9c27b0, 0x673ab7, 0x3f51b5, 0x2196f3,
            0x03a9f4, 0x00bcd4, 0x009688, 0x4caf50, 0x8bc34a, 0xcddc39,
            0xffeb3b, 0xffc107, 0xff9800, 0xff5722, 0x795548, 0x607d8b,
            0x9e9e9e, 0x000000, 0xffffff, 0x222222, 0x1565c0, 0x2e7d32
    };

    public interface OnColorSelectedListener {
        void onColorSelected(String color);
    }

    private OnColorSelectedListener listener;

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Sizes are given in dp and scaled to pixels: at density 2.0 a swatch is 96 px, its
        // margins are 8 px and the grid padding is 24 px.
        float density = getActivity().getResources().getDisplayMetrics().density;
        int size = (int) (48 * density);
        int margin = (int) (4 * density);

        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(6);
        grid.setPadding(margin * 3, margin * 3, margin * 3, margin * 3);
        for (final int color : COLORS) {
            View swatch = new View(getActivity());
            // Rebuilding the colour with Color.rgb adds full opacity; the raw int has alpha 0 and
            // would draw as transparent.
            swatch.setBackgroundColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            swatch.setLayoutParams(params);
            swatch.setOnClickListener(v -> {
                if (listener != null) {
                    // %06x keeps leading zeros, so 0x03a9f4 gives "#03a9f4" and black gives
                    // "#000000"; Locale.US keeps the digits ASCII.
                    listener.onColorSelected(String.format(Locale.US, "#%06x", color));
                }
                // The dialog closes even when no listener is set.
                dismiss();
            });
            grid.addView(swatch);
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle("Pick a Colour")
                .setView(grid)
                .setNegativeButton("Cancel", null)
                .create();
    }
}
