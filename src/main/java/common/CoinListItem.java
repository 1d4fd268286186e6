package common;

import java.util.ArrayList;

import r1.OverflowItem;

/**
 * One entry of a picker list: an image, a label with a sub-label and description,
 * two actions and a tag (for store items, the tag is the SKU).
 */
public class CoinListItem {
    private final String label, subLabel, description, action, tag;
    private String image;
    private int indentLevel = 0;
    private final ArrayList<OverflowItem> overflowItems = new ArrayList<>();

    // the second action and the extra are not shown by the pickers
    public CoinListItem(String image, String label, String subLabel, String description,
                        String action, String action2, String extra, String tag) {
        this(0, label, subLabel, description, action, action2, extra, tag);
        this.image = image;
    }

    public CoinListItem(int type, String label, String subLabel, String description,
                        String action, String action2, String extra, String tag) {
        this.label = label;
        this.subLabel = subLabel;
        this.description = description;
        this.action = action;
        this.tag = tag;
    }

    public String getImage() { return image; }
    public String getLabel() { return label; }
    public String getSubLabel() { return subLabel; }
    public String getDescription() { return description; }
    public String getAction() { return action; }
    public String getTag() { return tag; }
    public String getSku() { return tag; }
    public int getIndentLevel() { return indentLevel; }
    public ArrayList<OverflowItem> getOverflowItems() { return overflowItems; }

    public void setIndentLevel(int indentLevel) {
        this.indentLevel = indentLevel;
    }

    public void addOverflowItem(OverflowItem item) {
        overflowItems.add(item);
    }
}
