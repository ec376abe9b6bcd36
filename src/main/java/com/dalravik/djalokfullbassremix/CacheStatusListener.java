/*
 * Callback receiving a file name together with its new cache status.
 */
package com.dalravik.djalokfullbassremix;

/**
 * Told of every status change of an item in an AudioCacheMap.
 */
public interface CacheStatusListener {
    void onStatusChanged(String fileName, CacheItem.Status status);
}
