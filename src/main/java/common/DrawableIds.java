/*
 * Gives the default avatar drawable's resource id a constant name.
 */
package common;

import com.bravimex.apps.xylophone.R;

public final class DrawableIds {
    public static final int defaultAvatar = R.drawable.default_avatar;
}
