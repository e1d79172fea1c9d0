/*
 * Holds the wifiBlocked, roamingBlocked and otherBlocked flags for one package; ordering uses
 * packageName only, so a sorted set treats two entries for the same package as duplicates.
 */
package com.quavitec.privacy.models.containers;

import androidx.annotation.NonNull;

public class PackageBlockDefinition implements Comparable<PackageBlockDefinition> {
    public boolean otherBlocked;
    public String packageName;
    public boolean roamingBlocked;
    public boolean wifiBlocked;

    @Override
    public int compareTo(@NonNull PackageBlockDefinition o) {
        return this.packageName.compareTo(o.packageName);
    }
}
