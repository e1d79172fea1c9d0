/*
 * Links a package to a related string; ordering uses packageName only, so a sorted set holds at
 * most one relation per package.
 */
package com.quavitec.privacy.models.containers;

import androidx.annotation.NonNull;

public class PackageRelation implements Comparable<PackageRelation> {
    public String packageName;
    public String related;

    @Override
    public int compareTo(@NonNull PackageRelation o) {
        return this.packageName.compareTo(o.packageName);
    }
}
