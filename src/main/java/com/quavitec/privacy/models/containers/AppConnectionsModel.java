/*
 * Mutable connection entry; urlCount starts at 1, and every other field starts at the Java
 * default.
 */
package com.quavitec.privacy.models.containers;

public class AppConnectionsModel {
    public int allowed;
    public int attemptsBlocked;
    public String daddr;
    public long time;
    public String uid;
    public int urlCount = 1;
}
