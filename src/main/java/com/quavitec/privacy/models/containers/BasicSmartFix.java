/*
 * Pairs a packageName with a URL list; toString expands the array, or prints "null" when it is
 * unset.
 */
package com.quavitec.privacy.models.containers;

import java.util.Arrays;

public class BasicSmartFix {
    public String[] appBlockURLList;
    public String packageName;

    @Override
    public String toString() {
        return "BasicSmartFix{packageName='" + this.packageName + '\'' + ", appBlockURLList=" + Arrays.toString(this.appBlockURLList) + '}';
    }
}
