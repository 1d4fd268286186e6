/*
 * Turns a list of name/value pairs into a URL-encoded form body, encoding each side as UTF-8 and
 * joining the pairs with '&'.
 */
package common;

import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public final class FormEncoder {

    // builds an application/x-www-form-urlencoded body from name/value pairs
    public static String encode(List<Pair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();

        for (Pair pair : params) {
            // The separator goes before every pair except the first, so an empty list yields an
            // empty string.
            if (result.length() > 0) {
                result.append("&");
            }
            // String.valueOf turns a null name or value into the text null rather than failing.
            result.append(URLEncoder.encode(String.valueOf(pair.first), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(String.valueOf(pair.second), "UTF-8"));
        }

        return result.toString();
    }
}
