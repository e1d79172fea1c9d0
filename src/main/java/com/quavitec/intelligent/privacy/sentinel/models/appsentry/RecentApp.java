/*
 * Pairs a package name with a last-used time and orders instances by that time, so sorting a list
 * of them ranks apps by recency.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import androidx.annotation.NonNull;

public class RecentApp implements Comparable<RecentApp> {
    public String packageName;
    public long lastTimeUsed;

    public RecentApp(String packageName, long lastTimeUsed) {
        this.packageName = packageName;
        this.lastTimeUsed = lastTimeUsed;
    }

    public long getLastTimeUsed() {
        return lastTimeUsed;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setLastTimeUsed(long lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @NonNull
    @Override
    public String toString() {
        return "Item{" +
               "packageName='" + packageName + '\'' +
               ", lastTimeUsed=" + lastTimeUsed +
               '}';
    }

    /**
     * Sorts in ascending order: 100 against 200 gives a negative result, so sorting puts the least
     * recently used app first. Long.compare avoids the overflow that a subtraction could hit.
     */
    @Override
    public int compareTo(RecentApp recentApp) {
        return Long.compare(this.getLastTimeUsed(), recentApp.getLastTimeUsed());
    }
}
