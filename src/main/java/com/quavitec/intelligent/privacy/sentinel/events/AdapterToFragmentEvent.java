/*
 * Immutable event carrying a message string plus either an expanded group index or a string
 * payload. Each constructor sets only one of the two, so the other keeps its default of 0 or null.
 */
package com.quavitec.intelligent.privacy.sentinel.events;

public class AdapterToFragmentEvent {
    public final String message;
    public final int expandedGroup;
    public final String data;

    public AdapterToFragmentEvent(String message) {
        this.message = message;
        this.expandedGroup = 0;
        this.data = null;
    }

    public AdapterToFragmentEvent(String message, int expandedGroup) {
        this.message = message;
        this.expandedGroup = expandedGroup;
        this.data = null;
    }
    public AdapterToFragmentEvent(String message, String data) {
        this.message = message;
        this.data = data;
        this.expandedGroup = 0;
    }
}
