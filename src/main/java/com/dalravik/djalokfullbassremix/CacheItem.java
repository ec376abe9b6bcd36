/*
 * Holds one cached URI's download state. Status starts READY, progress 0, cached false and path
 * empty, and empty() returns such a fresh item.
 */
package com.dalravik.djalokfullbassremix;

/**
 * One entry of an AudioCacheMap: the state of one URI and the file it is cached in.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public Status status = Status.READY;
    public int progress;
    /** True once the file at path holds the whole download. */
    public boolean cached;
    public String path = "";

    public static CacheItem empty() {
        return new CacheItem();
    }
}
