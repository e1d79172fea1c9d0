/*
 * Maps one row of the offender_ui_loop_events table through ORMLite. Each row records an offender
 * package, a target package, an event type, a status and a time. The table rules come from the
 * field annotations.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.UIEventType;

import java.util.Date;

@DatabaseTable(tableName = "offender_ui_loop_events")
public class OffenderUILoopEvents {

    /**
     * The database assigns this when the row is created, so it stays 0 on a new object until then.
     */
    @DatabaseField(generatedId = true)
    public int id;
    /**
     * The four uniqueCombo fields form one unique key together. A second row with the same
     * offender, target, event type and status is rejected even if its time differs.
     */
    @DatabaseField(uniqueCombo = true)
    public String offenderPackage;
    @DatabaseField(uniqueCombo = true)
    public String targetPackage;
    @DatabaseField(uniqueCombo = true)
    public UIEventType eventType;
    /**
     * Stored as text with second precision, so milliseconds are dropped. The fixed-width format
     * keeps text order equal to time order.
     */
    @DatabaseField(dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    public Date time;
    @DatabaseField(uniqueCombo = true)
    public Outcome eventStatus;

    public Outcome getEventStatus() {
        return eventStatus;
    }

    public UIEventType getEventType() {
        return eventType;
    }

    public String getOffenderPackage() {
        return offenderPackage;
    }

    public String getTargetPackage() {
        return targetPackage;
    }

    public Date getTime() {
        return time;
    }

    public void setEventStatus(Outcome eventStatus) {
        this.eventStatus = eventStatus;
    }

    public void setEventType(UIEventType eventType) {
        this.eventType = eventType;
    }

    public void setOffenderPackage(String offenderPackage) {
        this.offenderPackage = offenderPackage;
    }

    public void setTargetPackage(String targetPackage) {
        this.targetPackage = targetPackage;
    }

    public void setTime(Date time) {
        this.time = time;
    }

}
