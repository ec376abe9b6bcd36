package com.dalravik.djalokfullbassremix;

/**
 * A track resolved to the address a player can open.
 */
public final class ResolvedAudio {
    public final AudioItem item;
    public final String address;

    ResolvedAudio(AudioItem item, String address) {
        this.item = item;
        this.address = address;
    }
}
