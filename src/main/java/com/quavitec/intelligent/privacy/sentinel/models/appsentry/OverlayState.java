/*
 * Holds the mutable state of one overlay detection: which offender app acts on which target, the
 * engine type, and the UI event and its outcome. Two flags record whether an overlay was detected
 * and whether an alert was shown. Accessors synchronize on the instance so several threads can
 * share it. resetState clears only the flags, and copyProperties copies one instance into another.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import com.quavitec.intelligent.privacy.sentinel.enums.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.UIEventType;

public class OverlayState {
    public boolean overlayDetectedForOffender;
    public boolean sentryWindowAlertShown;
    public String offender;
    public String target;
    public AppSentryDetectionEngines typeOfOverlay;
    public UIEventType eventType;
    public Outcome eventStatus;

    /**
     * Copies all seven fields through the synchronized accessors, so each read and each write
     * takes the lock on its own. The copy as a whole is not one atomic step, and another thread
     * may change the source partway through.
     */
    public static void copyProperties(OverlayState source, OverlayState destination) {
        // Checked first, so a null argument causes no partial copy.
        if (source == null || destination == null) {
            throw new IllegalArgumentException("source and destination cannot be null");
        }

        destination.setOverlayDetectedForOffender(source.isOverlayDetectedForOffender());
        destination.setOffender(source.getOffender());
        destination.setTarget(source.getTarget());
        destination.setSentryWindowAlertShown(source.isSentryWindowAlertShown());
        destination.setTypeOfOverlay(source.getTypeOfOverlay());
        destination.setEventType(source.getEventType());
        destination.setEventStatus(source.getEventStatus());
    }

    /**
     * Accessors lock on this instance, so a value written by one thread is seen by the next
     * accessor call on another thread.
     */
    public synchronized Outcome getEventStatus() {
        return eventStatus;
    }

    public synchronized UIEventType getEventType() {

        return eventType;
    }

    public synchronized String getOffender() {
        return offender;
    }

    public synchronized String getTarget() {
        return target;
    }

    public synchronized AppSentryDetectionEngines getTypeOfOverlay() {
        return typeOfOverlay;
    }

    public synchronized boolean isOverlayDetectedForOffender() {
        return overlayDetectedForOffender;
    }

    public synchronized boolean isSentryWindowAlertShown() {
        return sentryWindowAlertShown;
    }

    /**
     * Clears only the two flags. Offender, target, overlay type, event type and status keep their
     * last values until set again.
     */
    public synchronized void resetState() {
        this.overlayDetectedForOffender = false;
        this.sentryWindowAlertShown = false;
    }

    public synchronized void setEventStatus(Outcome eventStatus) {
        this.eventStatus = eventStatus;
    }

    public synchronized void setEventType(UIEventType eventType) {
        this.eventType = eventType;
    }

    public synchronized void setOffender(String offender) {
        this.offender = offender;
    }

    public synchronized void setOverlayDetectedForOffender(boolean overlayDetectedForOffender) {
        this.overlayDetectedForOffender = overlayDetectedForOffender;
    }

    public synchronized void setSentryWindowAlertShown(boolean sentryWindowAlertShown) {
        this.sentryWindowAlertShown = sentryWindowAlertShown;
    }

    public synchronized void setTarget(String target) {
        this.target = target;
    }

    public synchronized void setTypeOfOverlay(AppSentryDetectionEngines typeOfOverlay) {
        this.typeOfOverlay = typeOfOverlay;
    }

    @Override
    public String toString() {
        return "OverlayState{" +
               "overlayDetectedForOffender=" + overlayDetectedForOffender +
               ", sentryWindowAlertShown=" + sentryWindowAlertShown +
               ", offender='" + offender + '\'' +
               ", target='" + target + '\'' +
               ", typeOfOverlay=" + typeOfOverlay +
               ", eventType=" + eventType +
               ", eventStatus=" + eventStatus +
               '}';
    }
}
