/*
 * Handles each request on the IntentService worker while in the foreground under AudioCacheSaver's
 * notification. The map is found or built, updated for the one key, written back whole, and the
 * result broadcast.
 */
package com.dalravik.djalokfullbassremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a download made for a cache file other than the current one in that
 * file: KEY is marked cached at PATH in the map registered under AUDIO_CACHE_FILENAME, or else in
 * the map read from that file (a new one when there is none), and the map is written back.
 * SAVED or ERROR is broadcast with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (!"com.dalravik.djalokfullbassremix.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.KEY");
        String path = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.PATH");
        String result = "ERROR";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            // A registered map is preferred, so the in-memory copy and the written file stay
            // alike.
            if (map == null) {
                // exists() is checked so that a missing file starts an empty map instead of
                // failing; an unreadable or corrupt file throws IOException and ends in ERROR with
                // nothing written.
                map = (file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null));
            }
            // setFilePath stores a null path as an empty string.
            map.setFilePath(key, path);
            map.setItemFlag(key, true);
            // Set last because setItemStatus calls statusListener at once, and by then the item
            // already has its path and cached flag.
            map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
            // A map read from the file or newly built here is discarded after this write.
            map.writeTo(file);
            result = "SAVED";
        } catch (IOException ignored) {
        }

        Intent broadcast = new Intent("com.dalravik.djalokfullbassremix.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalravik.djalokfullbassremix.extra.KEY", key);
        broadcast.putExtra("com.dalravik.djalokfullbassremix.extra.PATH", path);
        FileDownloader.echoRequest(intent, broadcast);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
