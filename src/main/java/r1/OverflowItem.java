package r1;

/**
 * An extra action shown in a list item's overflow menu.
 */
public class OverflowItem {
    private final String label;

    public OverflowItem(String label, String action, String actionTag, String icon) {
        this.label = label;
    }

    // nothing reads which overflow entry was chosen: the list shows its label
    public String getLabel() { return label; }
}
