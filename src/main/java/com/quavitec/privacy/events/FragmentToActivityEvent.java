/*
 * Immutable holder for a single message string, assigned once in the constructor.
 */
package com.quavitec.privacy.events;

public class FragmentToActivityEvent {

    public final String message;
    public FragmentToActivityEvent(String message) {
        this.message = message;
    }
}
