/*
 * Top-level container for link and package arrays, smart-fix and category entries, a message, a
 * Subscription and an Announcement. toString combines all of them into one line.
 */
package com.quavitec.privacy.models.containers;

import java.util.Arrays;

public class TrackerLibrary {
    public String[] analyticsLinks;
    public Announcement announcement;
    public BasicSmartFix[] basicSmartFix;
    public String[] blockInternetPackages;
    public DomainCategory[] category;
    public String[] custAnalytics;
    public String[] custBasicAnalytics;
    public String[] customBlockInternetPackeges;
    public String[] lowProtection;
    public String[] malwarePhishingLinks;
    public String message;
    public Subscription subscription;

    @Override
    public String toString() {
        // Arrays go through Arrays.toString, which calls each element's own toString, so
        // basicSmartFix and category entries show their formatted fields. An unset array or object
        // prints as "null" rather than throwing.
        return "TrackerLibrary{message='" + this.message + '\'' + ", analyticsLinks=" + Arrays.toString(this.analyticsLinks) + ", lowProtection=" + Arrays.toString(this.lowProtection) + ", custAnalytics=" + Arrays.toString(this.custAnalytics) + ", custBasicAnalytics=" + Arrays.toString(this.custBasicAnalytics) + ", basicSmartFix=" + Arrays.toString(this.basicSmartFix) + ", category=" + Arrays.toString(this.category) + ", blockInternetPackages=" + Arrays.toString(this.blockInternetPackages) + ", customBlockInternetPackeges=" + Arrays.toString(this.customBlockInternetPackeges) + ", malwarePhishingLinks=" + Arrays.toString(this.malwarePhishingLinks) + ", subscription=" + this.subscription + ", announcement=" + this.announcement + '}';
    }
}
