package r1;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * The MIME type of a file name, from its extension.
 */
public class MimeTypes {

    public static String getMimeType(String name) {
        String type = null;
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
        }
        return type == null ? "*/*" : type;
    }
}
