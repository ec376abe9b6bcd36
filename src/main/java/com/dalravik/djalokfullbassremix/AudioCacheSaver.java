/*
 * Each start first goes to the foreground with a saving notification. The IntentService worker
 * then looks up the map AudioCacheService holds under the requested file name. It writes that map
 * with AudioCacheMap.writeTo into the app's private file of the same name and reports the outcome
 * by local broadcast.
 */
package com.dalravik.djalokfullbassremix;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app's private file of that name, and
 * broadcasts SAVED, or ERROR when there is no such map or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so each start puts the service in the foreground, on
     * the "audio_cache" channel AudioCacheService creates.
     */
    static void showForegroundNotification(Service service) {
        // AudioCacheUpdater calls this method too, so both services show under the same
        // notification id.
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOnlyAlertOnce(true)
                        .setShowWhen(false)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the base class queues the intent, so
        // startForeground follows each startForegroundService promptly.
        showForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // Stays ERROR when nothing is registered under fileName or writeTo throws.
        String result = "ERROR";
        if (map != null) {
            try {
                // writeTo holds the map's lock while writing, so setters on other threads wait
                // until the file is written.
                map.writeTo(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException ignored) {
            }
        }

        Intent broadcast = new Intent("com.dalravik.djalokfullbassremix.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalravik.djalokfullbassremix.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
