/*
 * Bundles lists of AccessModel and SharedConnection with tracker and app counts; nothing here
 * keeps totalTrackers equal to blocked plus allowed.
 */
package com.quavitec.privacy.models.containers;

import com.quavitec.intelligent.privacy.sentinel.models.containers.AccessModel;
import com.quavitec.intelligent.privacy.sentinel.models.containers.SharedConnection;

import java.util.List;

public class ModelContainer {
    public int activeApps;
    public int allowedTrackers;
    public List<AccessModel> applications;
    public int blockedTrackers;
    public List<SharedConnection> shared;
    public int totalTrackers;
}
