/*
 * Ties the four accessibility event types the overlay engine handles to their AccessibilityEvent
 * constants, each with a description.
 */
package com.quavitec.intelligent.privacy.sentinel.enums;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

public enum UIEventType {

    TYPE_WINDOWS_CHANGED("Represents the event change in the windows shown on the screen.", AccessibilityEvent.TYPE_WINDOWS_CHANGED),
    TYPE_WINDOW_CONTENT_CHANGED("Represents the event of changing the content of a window and more specifically the sub-tree rooted at the event's source.", AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED),
    TYPE_WINDOW_STATE_CHANGED("Represents the event of opening a PopupWindow", AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED),
    TYPES_ALL_MASK("Mask for AccessibilityEvent of all types.", AccessibilityEvent.TYPES_ALL_MASK);
    public String event;
    /**
     * Copied from the matching AccessibilityEvent constant; findByCode relies on this.
     */
    public int code;

    UIEventType(String event, int code) {
        this.event = event;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public String getEvent() {
        return event;
    }

    /**
     * Exact integer match, so any code other than the four constants, such as a mix of two event
     * bits, returns null; the overlay engine only passes the four listed constants.
     */
    public static UIEventType findByCode(int code) {
        for (UIEventType event : UIEventType.values()) {
            if (event.getCode() == code) {
                return event;
            }
        }
        return null;
    }

    /**
     * Matches the full description text rather than the constant name; null or empty returns null.
     */
    public static UIEventType findByEvent(String event) {
        if (TextUtils.isEmpty(event)) {
            return null;
        }
        for (UIEventType eventType : UIEventType.values()) {
            if (eventType.getEvent().equals(event)) {
                return eventType;
            }
        }
        return null;
    }

    /**
     * Alias for findByEvent.
     */
    public static UIEventType get(String event) {
        return findByEvent(event);
    }
}
