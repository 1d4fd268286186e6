/*
 * Gives the app tag string's resource id a constant name.
 */
package common;

import com.bravimex.apps.xylophone.R;

public final class StringIds {
    public static final int appTag = R.string.app_tag;
}
