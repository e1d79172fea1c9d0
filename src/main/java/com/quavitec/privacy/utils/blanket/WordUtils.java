package com.quavitec.privacy.utils.blanket;

public class WordUtils {

    /**
     * Lower-cases the text and upper-cases the first letter of each word (words are separated by
     * white space), e.g. "READ contacts" becomes "Read Contacts".
     */
    public static String capitalizeFully(String text) {
        if (text == null || text.isEmpty()) return text;
        char[] chars = text.toLowerCase().toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            if (Character.isWhitespace(chars[i])) {
                wordStart = true;
            } else if (wordStart) {
                chars[i] = Character.toTitleCase(chars[i]);
                wordStart = false;
            }
        }
        return new String(chars);
    }
}
