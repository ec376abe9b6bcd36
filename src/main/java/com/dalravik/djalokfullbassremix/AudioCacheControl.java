/*
 * Lists what a client bound to the cache service may call: status, progress and flag setters
 * taking the same arguments as AudioCacheMap's setters, lookups and path queries by file name,
 * switching, merging and deleting cache files, and queueing, starting or cancelling downloads by
 * URI.
 */
package com.dalravik.djalokfullbassremix;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can do with the current audio cache.
 */
public interface AudioCacheControl {
    void setItemStatus(String fileName, CacheItem.Status status);

    void setItemProgress(String fileName, int progress);

    void setItemProgressStatus(String fileName, int progress, CacheItem.Status status);

    void setItemFlag(String fileName, boolean flag);

    String getDirectory();

    void switchCacheFile(String fileName);

    void mergeCache(String fileName);

    boolean queueDownload(String fromUri);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCacheFile(String fileName);

    CacheItem getCacheItem(String fileName);

    boolean hasItem(String fileName);

    boolean hasCachedFile(String fileName);

    String getCachedPath(String fileName);

    String getCacheFileName(String fileName);
}
