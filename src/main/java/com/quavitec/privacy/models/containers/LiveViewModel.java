/*
 * Bean holding uid, daddr, allowed and time. The getters and setters only copy values and add no
 * checks, so direct field access and the accessors are interchangeable.
 */
package com.quavitec.privacy.models.containers;

public class LiveViewModel {
    public int allowed;
    public String daddr;
    public long time;
    public int uid;

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getUid() {
        return this.uid;
    }

    public void setDaddr(String daddr) {
        this.daddr = daddr;
    }

    public String getDaddr() {
        return this.daddr;
    }

    public void setAllowed(int allowed) {
        this.allowed = allowed;
    }

    public int getAllowed() {
        return this.allowed;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return this.time;
    }
}
