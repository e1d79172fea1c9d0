/*
 * Immutable event carrying a message string and an integer position to subscribers such as
 * AppSentryLiveFragment.
 */
package com.quavitec.intelligent.privacy.sentinel.events;

public class ActivityToFragmentEvent {
    public final String message;
    public final int position;


    public ActivityToFragmentEvent(String message, int position) {
        this.message = message;
        this.position = position;
    }
}
