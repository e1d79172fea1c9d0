/*
 * Stages of a request made to a client server, from sent, to answered, to acknowledged by the
 * client app, each with a title and a description.
 */
package com.quavitec.intelligent.privacy.sentinel.enums;

import android.text.TextUtils;

public enum ClientAppDecisionStatus {
    RESPONSE_AWAITED("RESPONSE_AWAITED", "Request is sent to client server. Response is awaited"),
    RESPONSE_RECEIVED("RESPONSE_RECEIVED", "Response is received from client server."),
    RESPONSE_ACKNOWLEDGED("RESPONSE_ACKNOWLEDGED", "After receiving the response client app sent back the acknowledgement.");

    public String title;
    public String description;

    ClientAppDecisionStatus(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Declared private and per instance; it matches the title exactly and returns null for null,
     * empty or unknown titles.
     */
    private ClientAppDecisionStatus findByTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return null;
        }
        for (ClientAppDecisionStatus phase : ClientAppDecisionStatus.values()) {
            if (phase.getTitle().equals(title)) {
                return phase;
            }
        }
        return null;
    }
}
