/*
 * Immutable value pairing a message string with a host name, both fixed at construction.
 */
package com.quavitec.privacy.events;

public class FragmentToServiceEvent {

    public final String message;
    public final String hostName;

    public FragmentToServiceEvent(String message, String hostName) {
        this.message = message;
        this.hostName = hostName;
    }
}
