/*
 * Holds one immutable address, and only classes in this package can create it.
 */
package com.dalravik.djalokfullbassremix;

/**
 * A track resolved to the address a player can open.
 */
public final class ResolvedAudio {
    public final String address;

    ResolvedAudio(String address) {
        this.address = address;
    }
}
