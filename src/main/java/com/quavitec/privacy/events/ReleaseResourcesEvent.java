/*
 * Immutable holder for one message string, assigned once at construction.
 */
package com.quavitec.privacy.events;

@SuppressWarnings("unused")
public class ReleaseResourcesEvent {

    public final String message;
    public ReleaseResourcesEvent(String message) {
        this.message = message;
    }
}
