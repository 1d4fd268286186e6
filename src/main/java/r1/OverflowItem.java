package r1;

/**
 * An extra action shown in a list item's overflow menu.
 */
public class OverflowItem {
    private final String label, actionTag;

    public OverflowItem(String label, String action, String actionTag, String icon) {
        this.label = label;
        this.actionTag = actionTag;
    }

    public String getLabel() { return label; }
    public String getActionTag() { return actionTag; }
}
