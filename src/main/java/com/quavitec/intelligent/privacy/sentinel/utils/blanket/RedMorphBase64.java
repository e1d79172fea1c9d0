package com.quavitec.intelligent.privacy.sentinel.utils.blanket;

import android.util.Base64;

/**
 * Base64 of the encrypted definition files.
 */
public class RedMorphBase64 {

    public static byte[] decode(String input) {
        return Base64.decode(input, Base64.DEFAULT);
    }
}
