package com.quavitec.privacy.utils.blanket;

public class StringUtils {

    /**
     * Compares two strings ignoring case; two nulls are equal, a null and a non-null are not.
     */
    public static boolean equalsIgnoreCase(CharSequence first, CharSequence second) {
        if (first == null || second == null) return first == second;
        if (first.length() != second.length()) return false;
        return first.toString().equalsIgnoreCase(second.toString());
    }

    /**
     * Returns a new array holding the elements of the first array followed by those of the
     * second; a null array counts as empty.
     */
    public static String[] addArray(String[] first, String[] second) {
        if (first == null) first = new String[0];
        if (second == null) second = new String[0];
        String[] joined = new String[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
