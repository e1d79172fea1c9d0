package com.quavitec.privacy.models.containers;

import androidx.annotation.NonNull;

/**
 * Instances are ordered by packageName alone, so a sorted set keeps one entry per package, and a
 * null packageName throws NullPointerException.
 */
public class MarkedAsNonSystem implements Comparable<MarkedAsNonSystem> {
    public String packageName;
    public boolean system;
    public boolean userModified;

    @Override
    public int compareTo(@NonNull MarkedAsNonSystem o) {
        return this.packageName.compareTo(o.packageName);
    }
}
