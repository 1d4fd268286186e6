package r1;

/**
 * An extra action shown in a list item's overflow menu.
 */
public class OverflowItem {
    private final String label, action, actionTag, icon;

    public OverflowItem(String label, String action, String actionTag, String icon) {
        this.label = label;
        this.action = action;
        this.actionTag = actionTag;
        this.icon = icon;
    }

    public String getLabel() { return label; }
    public String getAction() { return action; }
    public String getActionTag() { return actionTag; }
    public String getIcon() { return icon; }
}
