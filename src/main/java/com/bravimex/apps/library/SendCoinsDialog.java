/*
 * Builds a confirmation-style dialog in code with the ListPickerDialog helpers. onCreateDialog
 * creates every optional view hidden or empty and then calls the show listener. That listener is
 * where callers add buttons, set the icon and configure the slider, because those methods write
 * into views that exist only from then on. A button press reaches the action listener once,
 * guarded by done, and slider changes pass through onSlider to the amount listener.
 */
package com.bravimex.apps.library;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A dialog with a title, message, optional icon, optional slider with its text, and buttons.
 * The show/ready listener runs once the views exist (to add buttons and set the slider up);
 * a button reports its action once; the slider reports its value (min + progress * step).
 */
public class SendCoinsDialog extends androidx.fragment.app.DialogFragment {

    public interface SendCoinsShowListener {
        void onShow();
    }

    public interface SendCoinsActionListener {
        void onAction(String action);
    }

    public interface OnCoinAmountListener {
        void onCoinAmount(int amount);
    }

    /**
     * done becomes true at the first button press, and later presses are ignored.
     */
    private String title, message, themeColour;
    private boolean dark, done = false;
    private SendCoinsShowListener showListener;
    private SendCoinsActionListener actionListener;
    private OnCoinAmountListener amountListener;

    /**
     * sliderStep defaults to 1, and setupSlider keeps it at 1 or more.
     */
    private int accent, sliderMin, sliderStep = 1;
    private String sliderFormat;
    private ImageView icon;
    private SeekBar slider;
    private TextView sliderText;
    private LinearLayout buttons;

    /**
     * Attached only in setupSlider, so the slider reports nothing before it is set up.
     */
    private final SeekBar.OnSeekBarChangeListener sliderListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Reports every change, whether it comes from the user or from setProgress.
            onSlider(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    public static SendCoinsDialog newInstance(String title, String message, boolean dark, String themeColour) {
        SendCoinsDialog dialog = new SendCoinsDialog();
        dialog.title = title;
        dialog.message = message;
        dialog.dark = dark;
        dialog.themeColour = themeColour;
        return dialog;
    }

    public void setShowListener(SendCoinsShowListener listener) {
        showListener = listener;
    }

    public void setActionListener(SendCoinsActionListener listener) {
        actionListener = listener;
    }

    public void setAmountListener(OnCoinAmountListener listener) {
        amountListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // Stored so addButton can fall back to it when a button colour does not parse.
        accent = ListPickerDialog.colour(themeColour, Color.GRAY);
        LinearLayout root = ListPickerDialog.panel(context, dark);

        icon = new ImageView(context);
        icon.setVisibility(View.GONE);
        int size = ListPickerDialog.dp(context, 48);
        root.addView(icon, new LinearLayout.LayoutParams(size, size));
        ListPickerDialog.addText(root, title, 20, accent, true);
        ListPickerDialog.addText(root, message, 16, ListPickerDialog.textColour(dark), false);

        slider = new SeekBar(context);
        slider.setVisibility(View.GONE);
        root.addView(slider);
        // Starts hidden because its text is null; setSliderText shows it.
        sliderText = ListPickerDialog.addText(root, null, 16, ListPickerDialog.textColour(dark), true);
        sliderText.setGravity(Gravity.CENTER_HORIZONTAL);

        buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        root.addView(buttons);

        Dialog dialog = ListPickerDialog.dialog(context, root);
        if (showListener != null) {
            // Runs before the dialog is returned, so the views above exist but the dialog is not
            // yet on screen.
            showListener.onShow();
        }
        return dialog;
    }

    /**
     * buttons is created in onCreateDialog, so this can only be called from the show listener
     * onward.
     */
    public void addButton(String label, String colour, final String action) {
        ListPickerDialog.addButton(buttons, label, ListPickerDialog.colour(colour, accent))
                .setOnClickListener(v -> onButton(action));
    }

    private void onButton(String action) {
        if (done) return;
        done = true;
        if (actionListener != null) {
            actionListener.onAction(action);
        }
    }

    public void setIcon(String iconName) {
        if (iconName == null) return;
        // names without a scheme are files of the packaged app, as for the page's list images
        String url = iconName.startsWith("http") || iconName.startsWith("data") ? iconName
                : "assets://html5/app/" + iconName;
        icon.setVisibility(View.VISIBLE);
        ImageLoader.getInstance().displayImage(url, icon);
    }

    // the slider text follows the value when format is given ("%d" stands for the value)
    public void setupSlider(int min, int max, int step, String format) {
        sliderMin = min;
        // Steps below 1 become 1, so the division below is never by zero.
        sliderStep = Math.max(1, step);
        sliderFormat = format;
        // The bar counts steps. With min 10, max 100 and step 20, the bar max is 90 / 20 = 4 and
        // the values are 10, 30, 50, 70 and 90, so max is reached only when max - min divides
        // evenly by the step.
        slider.setMax((max - min) / sliderStep);
        // listened to from here on, so that the value is reported once here and then on each change
        slider.setOnSeekBarChangeListener(sliderListener);
        slider.setVisibility(View.VISIBLE);
        onSlider(slider.getProgress());
    }

    public void setSliderValues(int min, int max, int initial, String text) {
        setupSlider(min, max, 1, null);
        // With step 1, progress is the value minus min: min 5 and initial 12 give progress 7, and
        // if that changes the progress, onSlider reports 12 to the amount listener before the
        // given text is set.
        slider.setProgress(initial - min);
        setSliderText(text);
    }

    private void onSlider(int progress) {
        // Progress 3 with min 10 and step 20 gives 10 + 60 = 70.
        int value = sliderMin + progress * sliderStep;
        if (sliderFormat != null) {
            setSliderText(sliderFormat.replace("%d", Integer.toString(value)));
        }
        if (amountListener != null) {
            amountListener.onCoinAmount(value);
        }
    }

    public void setSliderText(String text) {
        sliderText.setText(text);
        sliderText.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
