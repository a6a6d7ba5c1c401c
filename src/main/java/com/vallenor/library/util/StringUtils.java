package com.vallenor.library.util;

/**
 * Null-safe string helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null, the empty string, or a string of whitespace only.
     */
    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    /**
     * Cuts s to at most maxLength characters, the last of them an ellipsis ("…"). Null stays null.
     */
    public static String ellipsize(String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        if (maxLength <= 1) {
            return "\u2026".substring(0, Math.max(maxLength, 0));
        }
        return s.substring(0, maxLength - 1) + "\u2026";
    }
}
