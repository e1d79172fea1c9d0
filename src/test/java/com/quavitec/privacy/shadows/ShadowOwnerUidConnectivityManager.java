package com.quavitec.privacy.shadows;

import android.net.ConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric's ConnectivityManager shadow plus the one call it lacks, getConnectionOwnerUid: it
 * answers the uid a test set (an app installed through ShadowPackageManager) and counts the
 * calls, so a test knows when the tunnel has read a connection.
 */
@Implements(ConnectivityManager.class)
public class ShadowOwnerUidConnectivityManager extends ShadowConnectivityManager {
    private static volatile int ownerUid = -1;
    private static final AtomicInteger lookups = new AtomicInteger();

    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        lookups.incrementAndGet();
        return ownerUid;
    }

    @Resetter
    public static void reset() {
        ShadowConnectivityManager.reset();
        ownerUid = -1;
    }

    /** The uid that owns the connections from now on. */
    public static void setOwnerUid(int uid) {
        ownerUid = uid;
    }

    /** How many connections have been looked up so far. */
    public static int lookups() {
        return lookups.get();
    }
}
