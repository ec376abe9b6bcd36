/*
 * Handles each request on the IntentService's single worker thread, so loads run one after
 * another. AudioCacheMap.readFrom parses the file, and AudioCacheService.registerCacheMap receives
 * the result. A local broadcast whose action ends in the result word then reports the outcome to
 * receivers in this process.
 */
package com.dalravik.djalokfullbassremix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME back into an AudioCacheMap, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE as the request had them.
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FILENAME");
        String result;
        try {
            // registerCacheMap is reached only when readFrom returns, so a failed read registers
            // nothing.
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.readFrom(getFileStreamPath(fileName)));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a missing file gets its own result
            // word.
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.dalravik.djalokfullbassremix.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalravik.djalokfullbassremix.extra.FILENAME", fileName);
        // Passed through untouched, and false when the request lacks it; this service never acts
        // on it.
        broadcast.putExtra("com.dalravik.djalokfullbassremix.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dalravik.djalokfullbassremix.extra.MERGE_AND_DELETE", false));
        localBroadcastManager.sendBroadcast(broadcast);
    }
}
