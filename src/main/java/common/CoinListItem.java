package common;

import java.util.ArrayList;

import r1.OverflowItem;

/**
 * One entry of a picker list: an image, a label with a sub-label and description,
 * two actions and a tag (for store items, the tag is the SKU).
 */
public class CoinListItem {
    private final int type;
    private final String image, label, subLabel, description, action, action2, extra, tag;
    private int indentLevel = 0;
    private final ArrayList<OverflowItem> overflowItems = new ArrayList<>();

    public CoinListItem(String image, String label, String subLabel, String description,
                        String action, String action2, String extra, String tag) {
        this(0, image, label, subLabel, description, action, action2, extra, tag);
    }

    public CoinListItem(int type, String label, String subLabel, String description,
                        String action, String action2, String extra, String tag) {
        this(type, null, label, subLabel, description, action, action2, extra, tag);
    }

    private CoinListItem(int type, String image, String label, String subLabel, String description,
                         String action, String action2, String extra, String tag) {
        this.type = type;
        this.image = image;
        this.label = label;
        this.subLabel = subLabel;
        this.description = description;
        this.action = action;
        this.action2 = action2;
        this.extra = extra;
        this.tag = tag;
    }

    public int getType() { return type; }
    public String getImage() { return image; }
    public String getLabel() { return label; }
    public String getSubLabel() { return subLabel; }
    public String getDescription() { return description; }
    public String getAction() { return action; }
    public String getAction2() { return action2; }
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
