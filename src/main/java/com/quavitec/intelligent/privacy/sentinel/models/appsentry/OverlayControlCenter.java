/*
 * Maps an ORMLite row in overlay_control_center that describes a package, the detection engine
 * that flagged it, its category and an outcome, plus creation and update audit stamps. The same
 * object also serves Gson, and every field except the generated id carries @Expose. Storage and
 * serialization rules come only from the annotations.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.Outcome;

import java.util.Date;

@DatabaseTable(tableName = "overlay_control_center")
public class OverlayControlCenter {

    @DatabaseField(generatedId = true)
    public int id;
    @Expose
    @DatabaseField(uniqueCombo = true)
    public String packageName;
    @Expose
    @DatabaseField(uniqueCombo = true)
    public AppSentryDetectionEngines overlayType;
    @Expose
    @DatabaseField
    public AppCategory appCategory;
    @Expose
    @DatabaseField(uniqueCombo = true)
    public Outcome outcome;
    @Expose
    @DatabaseField(uniqueCombo = true)
    public String applicationName;
    @Expose
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    public Date createdDate;
    @Expose
    @DatabaseField
    public String createdBy;
    @Expose
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    public Date updatedDate;
    @Expose
    @DatabaseField
    public String updatedBy;

    public AppCategory getAppCategory() {
        return appCategory;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public AppSentryDetectionEngines getOverlayType() {
        return overlayType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setAppCategory(AppCategory appCategory) {
        this.appCategory = appCategory;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setOutcome(Outcome outcome) {
        this.outcome = outcome;
    }

    public void setOverlayType(AppSentryDetectionEngines overlayType) {
        this.overlayType = overlayType;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }
}
