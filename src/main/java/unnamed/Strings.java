/*
 * String helpers that work by scanning character indices. trim drops Character.isWhitespace
 * characters at both ends, and isBlank is built on it. The substring pair cuts at the first
 * occurrence of one delimiter. split cuts at every occurrence of any of several delimiters.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Text helpers: trimming, blank checks, and cutting a string at a delimiter. */
public final class Strings {
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        return text.subSequence(start, end);
    }

    public static boolean isBlank(CharSequence text) {
        return trim(text).length() == 0;
    }

    // The whole string when the delimiter is absent.
    public static String substringBefore(String text, char delimiter) {
        // Example: "a=b=c" with '=' gives "a".
        int i = text.indexOf(delimiter);
        return i < 0 ? text : text.substring(0, i);
    }

    /**
     * Also returns the whole text when the delimiter is absent; "a=b=c" with '=' gives "b=c".
     */
    public static String substringAfter(String text, char delimiter) {
        int i = text.indexOf(delimiter);
        return i < 0 ? text : text.substring(i + 1);
    }

    /**
     * Empty pieces are kept: "a,,b" with ',' gives [a, "", b], and "" gives [""].
     */
    public static List<String> split(CharSequence text, char[] delimiters) {
        List<String> parts = new ArrayList<>();
        int from = 0;
        for (int i = 0; i < text.length(); i++) {
            if (new String(delimiters).indexOf(text.charAt(i)) >= 0) {
                parts.add(text.subSequence(from, i).toString());
                from = i + 1;
            }
        }
        // Adds the piece after the last delimiter even when it is empty, so a trailing delimiter
        // yields a final "" entry.
        parts.add(text.subSequence(from, text.length()).toString());
        return parts;
    }
}
