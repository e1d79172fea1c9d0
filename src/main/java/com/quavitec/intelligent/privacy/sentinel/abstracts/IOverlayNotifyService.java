package com.quavitec.intelligent.privacy.sentinel.abstracts;

import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayState;

/**
 * Implemented by the service that the detection engines report overlay states to.
 */
public interface IOverlayNotifyService {
    void processOverlayState(OverlayState state);
}
