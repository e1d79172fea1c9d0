/*
 * Immutable event pairing a message string with a string payload, both set once by the
 * constructor.
 */
package com.quavitec.intelligent.privacy.sentinel.events;

public class AdapterToServiceEvent {
    public final String message;

    public AdapterToServiceEvent(String message, String data) {
        this.message = message;
        this.data = data;
    }

    public final String data;

}
