/*
 * Holds a raddr and rport pair; the no-argument constructor leaves raddr null and rport zero, and
 * toString quotes only raddr.
 */
package com.quavitec.privacy.models.blocker;

public class Allowed {
    public String raddr;
    public int rport;

    @Override
    public String toString() {
        return "Allowed{raddr='" + this.raddr + '\'' + ", rport=" + this.rport + '}';
    }

    public Allowed(String raddr, int rport) {
        this.raddr = raddr;
        this.rport = rport;
    }

    public Allowed() {
        this.raddr = null;
        this.rport = 0;
    }
}
