/*
 * Immutable value object holding one message string, fixed at construction.
 */
package com.quavitec.privacy.events;

public class BlockerAdapterEvents {

    public final String message;
    public BlockerAdapterEvents(String message) {
        this.message = message;
    }
}
