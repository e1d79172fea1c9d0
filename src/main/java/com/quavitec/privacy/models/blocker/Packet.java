package com.quavitec.privacy.models.blocker;

public class Packet {
    /*
     * Filled by the native tunnel engine (looked up by name and type from native code): the
     * connection's time, IP version, protocol, TCP flags, addresses, ports, owner uid and data.
     */
    public long time;
    public int version;
    public int protocol;
    public String flags;
    public String saddr;
    public int sport;
    public String daddr;
    public int dport;
    public String data;
    public int uid;
    public boolean allowed;

    /*
     * Set by BlockerService while it decides and classifies the connection.
     */
    public boolean appBlocked;
    public String dname;
    public String packageName;
    public int isBlockable;
    public int protectionFlagValue;

    public Packet() {
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("uid=");
        result.append(this.uid);
        result.append(" v");
        result.append(this.version);
        result.append(" p");
        result.append(this.protocol);
        result.append(" ");
        result.append(this.saddr);
        result.append("/");
        result.append(this.sport);
        result.append(" > ");
        result.append(this.daddr);
        result.append("/");
        result.append(this.dport);
        if (this.dname != null) {
            result.append(" (");
            result.append(this.dname);
            result.append(")");
        }
        if (this.flags != null && this.flags.length() > 0) {
            result.append(" ");
            result.append(this.flags);
        }
        result.append(" allowed=");
        result.append(this.allowed);
        return result.toString();
    }
}
