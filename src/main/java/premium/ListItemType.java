/*
 * Holds the type value for an ordinary list entry.
 */
package premium;

public final class ListItemType {
    public static final int TYPE_NORMAL = 0;
}
