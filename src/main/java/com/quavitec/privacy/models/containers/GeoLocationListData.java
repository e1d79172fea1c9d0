/*
 * Public-field record with package, uid, domain, ipAddress, time and blockFlag.
 */
package com.quavitec.privacy.models.containers;

public class GeoLocationListData {
    public int blockFlag;
    public String domain;
    public String ipAddress;
    public String packageName;
    public long time;
    public int uid;
}
