/*
 * Immutable value pairing a message string with a file path, both fixed at construction.
 */
package com.quavitec.privacy.events;

public class ServiceToActivityEvent {

    public final String message;
    public final String filePath;

    public ServiceToActivityEvent(String message, String filePath) {
        this.message = message;
        this.filePath = filePath;
    }

}
