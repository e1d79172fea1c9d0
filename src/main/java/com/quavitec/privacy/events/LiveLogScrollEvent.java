/*
 * Immutable value object carrying one message string, set when constructed.
 */
package com.quavitec.privacy.events;

public class LiveLogScrollEvent {

    public final String message;
    public LiveLogScrollEvent(String message) {
        this.message = message;
    }
}
