/*
 * Holds setting versions, tracker and package counts, and info messages, all as strings, so counts
 * must be parsed before any arithmetic.
 */
package com.quavitec.privacy.models.containers;

public class Subscription {
    public String advanceTrackerCount;
    public String blockInternetPackagesCount;
    public String dashboardInfoMessage;
    public String liveViewInfoMessage;
    public String manageSecurityInfoMessage;
    public String rmSettingVersion;
    public String rmSettingVersionDate;
    public String standTrackerCount;
    public String userSettingVersion;

    @Override
    public String toString() {
        // After the first field, fields are joined with no separator, e.g.
        // userSettingVersion='2'rmSettingVersion='3', so the output can't be split back into
        // fields reliably.
        return "Subscription{userSettingVersion='" + this.userSettingVersion + '\'' + "rmSettingVersion='" + this.rmSettingVersion + '\'' + "rmSettingVersionDate='" + this.rmSettingVersionDate + '\'' + "advanceTrackerCount='" + this.advanceTrackerCount + '\'' + "standTrackerCount='" + this.standTrackerCount + '\'' + "blockInternetPackagesCount='" + this.blockInternetPackagesCount + '\'' + "dashboardInfoMessage='" + this.dashboardInfoMessage + '\'' + "manageSecurityInfoMessage='" + this.manageSecurityInfoMessage + '\'' + "liveViewInfoMessage='" + this.liveViewInfoMessage + '\'' + '}';
    }
}
