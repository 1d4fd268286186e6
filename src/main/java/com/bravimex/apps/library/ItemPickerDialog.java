package com.bravimex.apps.library;

/**
 * The store's product list (PremiumHelper): a ListPickerDialog, shown with show(fm, tag).
 */
public class ItemPickerDialog extends ListPickerDialog {

    // the last argument is not used
    public static ItemPickerDialog newInstance(String title, String cancelLabel, boolean dark, String themeColour,
                                               boolean unused) {
        return setup(new ItemPickerDialog(), title, cancelLabel, dark, themeColour);
    }
}
