/*
 * Maps one row of the suspicious_apps table through ORMLite, linking a package and app name to one
 * suspicious behavior value.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.SuspiciousBehavior;

@DatabaseTable(tableName = "suspicious_apps")
public class SuspiciousApp {

    /**
     * No field is marked unique, so the same package may be stored many times, once per behavior
     * or as exact repeats.
     */
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String packageName;
    @DatabaseField
    public String appName;
    @DatabaseField
    public SuspiciousBehavior suspiciousBehavior;

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public SuspiciousBehavior getSuspiciousBehavior() {
        return suspiciousBehavior;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSuspiciousBehavior(SuspiciousBehavior suspiciousBehavior) {
        this.suspiciousBehavior = suspiciousBehavior;
    }
}
