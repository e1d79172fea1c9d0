package com.quavitec.intelligent.privacy.sentinel.utils.blanket;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects between screens in memory, by key: the caller adds the object before starting
 * the next screen, which gets it by the same key.
 */
public class IntentHelper {
    private static final Map<String, Object> sObjects = new HashMap<>();

    public static synchronized void addObjectForKey(Object object, String key) {
        sObjects.put(key, object);
    }

    public static synchronized Object getObjectForKey(String key) {
        return sObjects.get(key);
    }
}
