/*
 * Summary row for one app; getTotalCount adds attacks and trackers on each call, e.g. 3 and 5 give
 * 8.
 */
package com.quavitec.privacy.models.containers;

public class ProtectionSummaryModel {
    public int appUID;
    public String applicationName;
    public int date;
    public String packageName;
    public int totalAttacksCount;
    public int totalTrackersCount;

    public int getTotalCount() {
        return this.totalAttacksCount + this.totalTrackersCount;
    }
}
