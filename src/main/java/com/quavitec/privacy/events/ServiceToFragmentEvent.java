/*
 * Immutable value object holding a single message string set in the constructor.
 */
package com.quavitec.privacy.events;

public class ServiceToFragmentEvent {

    public final String message;
    public ServiceToFragmentEvent(String message) {
        this.message = message;
    }

}
