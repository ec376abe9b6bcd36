/*
 * Keeps one in-memory AudioCacheMap as the live audio cache. It loads and saves that map through
 * separate loader and saver services, starts downloads into it, and turns their local broadcasts
 * into this service's own AudioCache broadcasts. Callers come in through the AudioCacheControl
 * methods or onStartCommand actions. downloadFile starts FileDownloader and raises the foreground
 * notification, and FileDownloaderReceiver updates item status, the pending set and the foreground
 * count. When the count drops to zero, saveIfChanged hands the map to AudioCacheSaver. Maps travel
 * between services by name through the static cacheMaps registry, and the receivers registered in
 * onCreate must stay registered until onDestroy.
 */
package com.dalravik.djalokfullbassremix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheControl methods at the end mostly forward to cacheMap. They treat a null map, as
 * left by onDestroy, as an empty cache and return false, an empty string or an empty item instead
 * of failing.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Name of the private SharedPreferences file that holds the not-found flags written by
     * markFileNotFound and read by mergeCache.
     */
    private static final String AUDIOCACHESERVICE_SHARED_PREFERENCES = "AudioCacheService";
    /**
     * Prefix of each not-found flag key. For a cache file named "old.cache" the key is
     * "notfound_old.cache".
     */
    private static final String PREF_FLAG_CACHE_FILE_NOT_FOUND = "notfound_";
    /**
     * All download notifications share this id, so progress updates replace the foreground
     * notification instead of adding new ones.
     */
    private static final int NOTIFICATION_ID = R.id.audio_download_notification;

    private LocalBroadcastManager localBroadcastManager;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name under which cacheMap is registered, saved and stamped on downloads. Empty means no
     * cache file has been chosen yet, and switchCacheFile treats that as a first selection.
     */
    private String currentCacheName = "";
    /**
     * Name of a load to start once the running save ends. startLoading and each saver reply clear
     * it when they start that load.
     */
    private String nextCacheName = "";
    /**
     * Name of the file the saver is writing. startSaving refuses a second save of the same name,
     * and saver replies for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Wall-clock time in milliseconds of the last saver SAVED reply for savingFileName. It is
     * compared with lastChangeTime.
     */
    private long lastSavedTime;
    /**
     * Wall-clock time in milliseconds of the last status change, load or merge. hasUnsavedChanges
     * compares it with lastSavedTime.
     */
    private long lastChangeTime;
    /**
     * Name of the load in progress. startLoading skips a repeat of it, and only loader replies for
     * this name end it.
     */
    private String loadingFileName;
    /**
     * Static, so it outlives any one service instance. Maps are stored here by cache file name,
     * and startSaving registers the map just before it sends the saver only the file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * If set, this listener receives each status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private CacheStatusListener statusListener;
    /**
     * URIs whose download is under way. It is created lazily, and every removal sets it back to
     * null once it is empty, so null and empty mean the same thing.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once by getDownloadNotificationBuilder and reused, so text and progress set on it
     * carry over until they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * This counts downloads holding the foreground notification. It is raised by every
     * download that downloadFile starts, lowered when a counted download ends, and never
     * goes below 0. Reaching 0 saves changes and stops the foreground state.
     */
    private int foregroundCount;

    /**
     * Turns the map's deletion reports into broadcasts: DELETED with key and path on success, or
     * ERROR with the formatted message naming the path on failure.
     */
    private AudioCacheMap.CacheDeleteListener fileDeleteListener =
            new AudioCacheMap.CacheDeleteListener() {
                @Override
                public void onFileDeleted(String key, String path, boolean success) {
                    if (success) {
                        broadcastDeleted(key, path);
                    }
                    else {
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };

    /**
     * The map exists from construction on, so the control methods work before onCreate. onCreate
     * replaces it only if it is null or the shared EMPTY_MAP.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);

    /**
     * Each status change moves lastChangeTime forward, which makes hasUnsavedChanges true until
     * the next save reply. It also broadcasts STATUS_CHANGE with the status enum name and the item
     * key before notifying statusListener.
     */
    private CacheStatusListener mapStatusListener =
            new CacheStatusListener() {
                @Override
                public void onStatusChanged(String fileName, CacheItem.Status status) {
                    lastChangeTime = System.currentTimeMillis();

                    Intent intent = new Intent();
                    intent.setAction("com.dalravik.djalokfullbassremix.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dalravik.djalokfullbassremix.extra.STATUS", status.name());
                    intent.putExtra("com.dalravik.djalokfullbassremix.extra.FILE", fileName);
                    localBroadcastManager.sendBroadcast(intent);

                    if (statusListener != null) {
                        statusListener.onStatusChanged(fileName, status);
                    }
                }
            };

    /**
     * Size passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The count goes up before startForeground. Each call is meant to be matched by one decrement
     * when the download's DOWNLOADED, CANCELLED or ERROR result is handled.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * A null or empty name is ignored. A null map removes the entry, so registerCacheMap(name,
     * null) unregisters a name.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if ((fileName == null) ||
                (fileName.length() <= 0)) {
            return;
        }

        // The registry is created on first registration and shared by every caller afterwards.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }

        if (map != null) {
            cacheMaps.put(fileName, map);
        }
        else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, or before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if ((fileName == null) ||
                (fileName.length() <= 0)) {
            return null;
        }

        return ((cacheMaps != null) ? cacheMaps.get(fileName) : null);
    }

    /**
     * Persists a flag so that mergeCache skips this cache file from now on. apply writes
     * asynchronously, but later reads in this process see the new value at once.
     */
    private static void markFileNotFound(Context context, String fileName) {
        if ((fileName == null) ||
                (fileName.length() <= 0)) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(AUDIOCACHESERVICE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
            editor.putBoolean(PREF_FLAG_CACHE_FILE_NOT_FOUND + fileName, true);
            editor.apply();
        }
    }

    /**
     * Ignores empty names, a null map and a repeat of the save already running. A different name
     * replaces savingFileName, so replies for the earlier save are then ignored.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if ((fileName == null) ||
                (fileName.length() <= 0) ||
                (map == null) ||
                (fileName.equals(savingFileName))) {
            return;
        }

        // The map is registered before the saver starts so that it can be found under fileName.
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(fileName, map);
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.FILENAME", fileName);

        savingFileName = fileName;
        // On Android O and later, a service started this way must call startForeground soon after
        // it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts the loader for fileName unless a load of the same name is already marked as running.
     * The outcome arrives as an AudioCacheLoader broadcast handled by AudioCacheLoaderReceiver.
     */
    final void startLoading(String fileName) {
        if ((fileName == null) ||
                (fileName.length() <= 0) ||
                (fileName.equals(loadingFileName))) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.FILENAME", fileName);

        loadingFileName = fileName;
        startService(intent);

        // Loading the queued name now means the saver replies must not start it a second time.
        if (fileName.equals(nextCacheName)) {
            nextCacheName = "";
        }
    }

    /**
     * With no map registered under fileName, this registers the current map (with mergeExisting) or
     * else a new empty one, and asks the loader to fill it. The loaded result comes back as LOADED
     * and calls this again with mergeExisting true, so items gathered in the meantime are merged
     * into whatever map is registered under the name by then.
     */
    private void selectCache(String fileName, boolean mergeExisting) {
        AudioCacheMap newCache = getCacheMap(fileName);
        if (newCache == null) {
            // Without merging, the new name starts from a fresh map so items of the previous cache
            // are not carried over. With merging, the map in use is registered under the new name
            // as it is.
            if ((!mergeExisting) || (cacheMap == null)) {
                cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
            }
            // The map in use receives the status listener so its changes are broadcast and counted
            // as unsaved.
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(fileName, cacheMap);
            startLoading(fileName);
        }
        else {
            // A map taken from the registry is given this instance's listeners so its deletions
            // and status changes reach this service.
            newCache.deleteListener = fileDeleteListener;
            newCache.statusListener = mapStatusListener;
            // Skipped when both references are the same object, which happens when the load
            // replaced the map that was registered under this name.
            if (mergeExisting &&
                    (cacheMap != null) &&
                    (newCache != cacheMap)) {
                newCache.mergeFrom(cacheMap);
            }
            cacheMap = newCache;
        }
        currentCacheName = fileName;
    }

    /**
     * Saves even if nothing changed. saveIfChanged is the variant that checks first.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * Does nothing when currentCacheName is empty, because startSaving rejects empty names.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentCacheName, cacheMap);
        }
    }

    // the cache changed after it was last saved
    private boolean hasUnsavedChanges() {
        // For example, a change at 2000 ms and a save reply at 1800 ms give true, and a later
        // reply at 2500 ms makes it false again.
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * ArraySet ignores duplicates, so a DOWNLOADING event for a URI that downloadFile already
     * added leaves the set unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Safe for a null URI or a null set. downloadFile uses it to avoid starting a second download,
     * which would also raise foregroundCount twice.
     */
    final boolean isDownloadPending(String fromUri) {
        return ((pendingDownloads != null) &&
                (fromUri != null) &&
                (pendingDownloads.contains(fromUri)));
    }

    /**
     * Sent when downloadFile finds an existing file and skips the download. Like every broadcast
     * here, it goes through LocalBroadcastManager, so only receivers in this process see it, and
     * it adds CATEGORY_DEFAULT.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djalokfullbassremix.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a finished download by FileDownloaderReceiver and by AudioCacheUpdaterReceiver.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djalokfullbassremix.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a finished plain load, and for a merge with the merged file's name.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djalokfullbassremix.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads, so listeners see only the file name and not
     * which one it was.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djalokfullbassremix.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by the delete listener of the map and by deleteCacheFile after a successful deletion.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djalokfullbassremix.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE and no ERROR_MESSAGE extra, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djalokfullbassremix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error that names the affected key and carries a readable message.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalravik.djalokfullbassremix.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the saver's replies. Each reply that matches savingFileName ends the save, whether
     * it was SAVED, CANCELLED or ERROR, and then starts any load waiting in nextCacheName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalravik.djalokfullbassremix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FILENAME");

                // A reply for a name other than savingFileName belongs to a save that has since
                // been replaced or reset, so it is ignored.
                if ((fileName != null) &&
                        (fileName.equals(savingFileName))) {
                    // Only a successful save moves lastSavedTime, so after a cancelled or failed
                    // save hasUnsavedChanges stays true.
                    lastSavedTime = System.currentTimeMillis();

                    Intent actionIntent = new Intent();
                    actionIntent.setAction("com.dalravik.djalokfullbassremix.AudioCache.broadcast.SAVED");
                    actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    actionIntent.putExtra("com.dalravik.djalokfullbassremix.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(actionIntent);

                    // Clearing the name lets the same file be saved again by startSaving.
                    savingFileName = "";

                    // A waiting load starts only after the save has ended, whatever its outcome.
                    if ((nextCacheName != null) &&
                            (nextCacheName.length() > 0)) {
                        startLoading(nextCacheName);
                        nextCacheName = "";
                    }
                }
            }
            else if ("com.dalravik.djalokfullbassremix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FILENAME");

                if ((fileName != null) &&
                        (fileName.equals(savingFileName))) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if ((nextCacheName != null) &&
                            (nextCacheName.length() > 0)) {
                        startLoading(nextCacheName);
                        nextCacheName = "";
                    }
                }
            }
            else if ("com.dalravik.djalokfullbassremix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FILENAME");

                if ((fileName != null) &&
                        (fileName.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";

                    if ((nextCacheName != null) &&
                            (nextCacheName.length() > 0)) {
                        startLoading(nextCacheName);
                        nextCacheName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies in two modes, chosen by the MERGE_AND_DELETE extra. With it the
     * loaded file came from mergeCache and is folded into the current cache. Without it the reply
     * ends a load begun by startLoading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalravik.djalokfullbassremix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FILENAME");
                // A LOADED reply without a file name has nothing to match and is dropped.
                if ((fileName == null) ||
                        (fileName.length() <= 0)) {
                    return;
                }

                if (intent.getBooleanExtra("com.dalravik.djalokfullbassremix.extra.MERGE_AND_DELETE", false)) {

                    // merge the loaded cache into the current one, then delete its file
                    boolean changed = false;
                    // A merge of the current cache file into itself is ignored.
                    if ((fileName != null) &&
                            (fileName.length() > 0) &&
                            (!fileName.equals(currentCacheName))) {

                        // The loaded map is looked up in the registry by the merged file's name.
                        // If it is not there, nothing changes and no LOADED broadcast is sent.
                        AudioCacheMap newCache = getCacheMap(fileName);
                        if (newCache != null) {
                            if (newCache != null) {
                                newCache.deleteListener = fileDeleteListener;
                                newCache.statusListener = mapStatusListener;
                                // The loaded map takes in the items of the map in use. It then
                                // becomes the map in use under currentCacheName, so the merged
                                // file's entries now belong to the current cache.
                                if ((newCache != cacheMap) &&
                                        (cacheMap != null)) {
                                    newCache.mergeFrom(cacheMap);
                                }
                                cacheMap = newCache;
                                registerCacheMap(currentCacheName, cacheMap);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs in the background, and its result is not
                            // used.
                            File file = getFileStreamPath(fileName);
                            final String pathToDelete = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public void onDeleteResult(boolean deleted) {
                                    }
                                }).execute(pathToDelete);
                            }

                            // The file is flagged and dropped from the registry, so mergeCache
                            // will not load it again.
                            markFileNotFound(AudioCacheService.this, fileName);
                            if ((fileName != null) &&
                                    (fileName.length() > 0)) {
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                            }
                            changed = true;
                        }
                    }

                    // Moving lastChangeTime forward makes the next saveIfChanged write the merged
                    // result under the current name.
                    if (changed) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                else {
                    // A plain load is accepted only for the current cache name. A reply for a name
                    // that is no longer current is ignored here.
                    if (fileName.equals(currentCacheName)) {
                        // With the map registered under this name, selectCache gives it the
                        // listeners and merges into it, with mergeFrom, the items gathered while
                        // the load was running.
                        selectCache(fileName, true);

                        if (fileName.equals(nextCacheName)) {
                            nextCacheName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        // Clearing loadingFileName lets startLoading load the same name again.
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dalravik.djalokfullbassremix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Only the load marked as running can be cancelled this way.
                String fileName = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FILENAME");
                if ((fileName != null) &&
                        (fileName.equals(loadingFileName))) {

                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.dalravik.djalokfullbassremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                // For a merge, a missing file is flagged so that mergeCache stops asking for it.
                // For a plain load it ends the load with a generic error.
                String fileName = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FILENAME");
                if (intent.getBooleanExtra("com.dalravik.djalokfullbassremix.extra.MERGE_AND_DELETE", false)) {
                    markFileNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if ((fileName != null) &&
                            (fileName.equals(loadingFileName))) {

                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dalravik.djalokfullbassremix.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                // Merge errors are silent. Only the running plain load reports ERROR and is
                // cleared.
                String fileName = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FILENAME");
                if ((!intent.getBooleanExtra("com.dalravik.djalokfullbassremix.extra.MERGE_AND_DELETE", false)) &&
                        (fileName != null) &&
                        (fileName.equals(loadingFileName))) {

                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Tracks downloads through FileDownloader broadcasts. isCurrentIntent is true when the
     * download was stamped with the current cache name. Events for other cache files still update
     * the map in use if it holds the same URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String intentCacheName = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrentIntent = ((intentCacheName != null) &&
                    (intentCacheName.equals(currentCacheName)));

            if ("com.dalravik.djalokfullbassremix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                final String fromUri = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FROM_URI");
                // DOWNLOADING marks the item and records the URI as pending, which also covers
                // downloads this service did not start itself.
                if ((fromUri != null) &&
                        (fromUri.length() > 0) &&
                        (isCurrentIntent || (cacheMap.hasItem(fromUri)))) {

                    String toPath = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.TO_PATH");

                    cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);

                    Intent actionIntent = new Intent();
                    actionIntent.setAction("com.dalravik.djalokfullbassremix.AudioCache.broadcast.DOWNLOADING");
                    actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    actionIntent.putExtra("com.dalravik.djalokfullbassremix.extra.FROM_URI", fromUri);
                    actionIntent.putExtra("com.dalravik.djalokfullbassremix.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(actionIntent);
                }
            }

            // DOWNLOADED flags the item as having a file, marks it DOWNLOADED, fires the autoplay
            // PendingIntent if one was asked for, and releases its share of the foreground state.
            if ("com.dalravik.djalokfullbassremix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FROM_URI");
                if ((fromUri != null) &&
                        (fromUri.length() > 0)) {

                    if ((isCurrentIntent) || (cacheMap.hasItem(fromUri))) {

                        String toPath = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.TO_PATH");

                        // The flag is set before the status, so a listener notified by the status
                        // change already sees the file flagged.
                        cacheMap.setItemFlag(fromUri, true);
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.dalravik.djalokfullbassremix.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalravik.djalokfullbassremix.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent whose sender has cancelled it throws
                                    // CanceledException. That is ignored, so the rest of the
                                    // handling still runs.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // This must be decided before the URI leaves the pending set just below,
                        // because isDownloadPending would then return false.
                        boolean countsForeground = true;
                        if ((!isCurrentIntent) && (!isDownloadPending(fromUri))) {
                            countsForeground = false;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // For example, with two downloads running the count goes from 2 to 1 and
                        // the notification stays. The next result takes it to 0, which triggers
                        // saveIfChanged and stopForeground(true), and that also removes the
                        // notification.
                        if (countsForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0){
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download stamped for another cache file is passed to AudioCacheUpdater
                    // with all original extras plus the cache name, key and path. Because the
                    // pending entry was already removed above, the updater's later SAVED reply
                    // only rebroadcasts DOWNLOADED and does not lower the count again.
                    if (!isCurrentIntent) {

                        // the download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.TO_PATH");
                        if ((intentCacheName != null) &&
                                (intentCacheName.length() > 0) &&
                                (fromUri != null) &&
                                (fromUri.length() > 0) &&
                                (toPath != null) &&
                                (toPath.length() > 0)) {

                            Intent updaterIntent = new Intent("com.dalravik.djalokfullbassremix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if ((intent != null)) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.dalravik.djalokfullbassremix.extra.AUDIO_CACHE_FILENAME", intentCacheName);
                            updaterIntent.putExtra("com.dalravik.djalokfullbassremix.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dalravik.djalokfullbassremix.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.dalravik.djalokfullbassremix.FileDownloader.broadcast.PROGRESS".equals(action)) {

                final String fromUri = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FROM_URI");
                if ((fromUri != null) &&
                        (fromUri.length() > 0) &&
                        ((isCurrentIntent) || (cacheMap.hasItem(fromUri)))) {

                    long progress = intent.getLongExtra("com.dalravik.djalokfullbassremix.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dalravik.djalokfullbassremix.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    String toPath = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.TO_PATH");
                    // The shown name is the part after the last '/', or after the last '\\' if
                    // there is no '/'. For example "/files/a/song.mp3" gives "song.mp3",
                    // "dir\\b.mp3" gives "b.mp3", a path with no separator is shown whole, and a
                    // missing path shows "".
                    if (toPath != null) {
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toPath.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            fileName = toPath.substring(slash + 1);
                        }
                        else {
                            fileName = toPath;
                        }
                    }

                    // Posting under NOTIFICATION_ID replaces the foreground notification. For
                    // example 512 of 2048 bytes draws a bar one quarter full.
                    Notification notification = getDownloadNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
            else if ("com.dalravik.djalokfullbassremix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FROM_URI");
                if ((fromUri != null) &&
                        (fromUri.length() > 0) &&
                        ((isCurrentIntent) || (cacheMap.hasItem(fromUri)))) {

                    // The status is set for any matching URI, but the foreground count is only
                    // lowered below for a current-cache or pending download, the same rule as for
                    // DOWNLOADED.
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.CANCELLED);

                    if ((isCurrentIntent) || (isDownloadPending(fromUri))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dalravik.djalokfullbassremix.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FROM_URI");
                if ((fromUri != null) &&
                        (fromUri.length() > 0) &&
                        ((isCurrentIntent) || (cacheMap.hasItem(fromUri)))) {

                    // A non-empty message is relayed with the URI as FILE. Otherwise the generic
                    // error goes out.
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) &&
                            (errorMessage.length() > 0)) {

                        Intent actionIntent = new Intent();
                        actionIntent.setAction("com.dalravik.djalokfullbassremix.AudioCache.broadcast.ERROR");
                        actionIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        actionIntent.putExtra("com.dalravik.djalokfullbassremix.extra.ERROR_MESSAGE", errorMessage);
                        actionIntent.putExtra("com.dalravik.djalokfullbassremix.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(actionIntent);
                    }
                    else {
                        broadcastError();
                    }

                    // The same release as for CANCELLED: drop the URI from the pending set and
                    // lower the count, clamping it at 0.
                    if ((isCurrentIntent) || (isDownloadPending(fromUri))) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()){
                                pendingDownloads = null;
                            }
                        }

                        foregroundCount--;
                        if (foregroundCount <= 0){
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android O and later.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again, and setOngoing keeps
     * the user from swiping the notification away.
     */
    private NotificationCompat.Builder getDownloadNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Handles the updater's replies for downloads that belong to other cache files, keyed by the
     * KEY extra. Only a URI still in the pending set lowers the foreground count, which keeps a
     * download from being released twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dalravik.djalokfullbassremix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                final String fromUri = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.KEY");
                if ((fromUri != null) &&
                        (fromUri.length() > 0)) {

                    String toPath = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.PATH");

                    // Autoplay is fired from the updater reply as well, since the extras copied
                    // into the updater intent include the AUTOPLAY flags.
                    if (intent.getBooleanExtra("com.dalravik.djalokfullbassremix.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalravik.djalokfullbassremix.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Both branches broadcast DOWNLOADED. Only a still-pending URI also releases
                    // its share of the foreground count.
                    if (isDownloadPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.dalravik.djalokfullbassremix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                // CANCELLED and ERROR from the updater send no broadcast of their own. They only
                // release a pending URI.
                final String fromUri = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.KEY");
                if ((fromUri != null) &&
                        (fromUri.length() > 0) &&
                        (isDownloadPending(fromUri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.dalravik.djalokfullbassremix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                final String fromUri = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.KEY");
                if ((fromUri != null) &&
                        (fromUri.length() > 0) &&
                        (isDownloadPending(fromUri))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()){
                            pendingDownloads = null;
                        }
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0){
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on. The channel is low importance, hidden on
        // the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The map built at construction is kept unless it is missing or the shared EMPTY_MAP, and
        // either way it gets the status listener.
        if ((cacheMap == null) ||
                (cacheMap == AudioCacheMap.EMPTY_MAP)) {

            cacheMap = new AudioCacheMap(getDefaultCacheSize(), fileDeleteListener);
        }
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalravik.djalokfullbassremix.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dalravik.djalokfullbassremix.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dalravik.djalokfullbassremix.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dalravik.djalokfullbassremix.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalravik.djalokfullbassremix.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalravik.djalokfullbassremix.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dalravik.djalokfullbassremix.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dalravik.djalokfullbassremix.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // With the receiver just registered, no save reply can be awaited yet, so the
                // marker starts empty.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalravik.djalokfullbassremix.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dalravik.djalokfullbassremix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dalravik.djalokfullbassremix.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dalravik.djalokfullbassremix.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

                // Likewise, no load is marked as running when the loader receiver is first
                // registered.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dalravik.djalokfullbassremix.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dalravik.djalokfullbassremix.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dalravik.djalokfullbassremix.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The saved map stays reachable through the static registry, so its listeners are detached
        // to stop it from calling back into this destroyed service.
        if (cacheMap != null) {

            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.dalravik.djalokfullbassremix.AudioCache.action.START")) {
            // nothing to do
        }

        else if (action.equals("com.dalravik.djalokfullbassremix.AudioCache.action.SAVE_CACHE")) {

            // With no file name given, the current cache name is used. If both are empty,
            // saveCache does nothing.
            String fileName = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FILENAME");
            if ((fileName == null) ||
                    (fileName.length() == 0)) {

                if ((currentCacheName != null) &&
                        (currentCacheName.length() > 0)) {
                    fileName = currentCacheName;
                }
            }

            // ONLY_IF_CHANGED limits the save to a cache changed since the last save reply.
            // Without it the cache is saved unconditionally.
            if ((!intent.getBooleanExtra("com.dalravik.djalokfullbassremix.extra.ONLY_IF_CHANGED", false)) ||
                    (hasUnsavedChanges())) {

                saveCache(fileName);
            }
        }

        else if (action.equals("com.dalravik.djalokfullbassremix.AudioCache.action.LOAD_CACHE")) {

            // The same fallback to the current name as SAVE_CACHE. Loading again a name already
            // loading is skipped in startLoading.
            String fileName = intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FILENAME");
            if ((fileName == null) ||
                    (fileName.length() == 0)) {

                if ((currentCacheName != null) &&
                        (currentCacheName.length() > 0)) {
                    fileName = currentCacheName;
                }
            }

            startLoading(fileName);
        }

        else if (action.equals("com.dalravik.djalokfullbassremix.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }

        else if (action.equals("com.dalravik.djalokfullbassremix.AudioCache.action.DOWNLOAD")) {

            // OVERWRITE and AUTOPLAY default to false, and a missing AUTOPLAY_INTENT arrives as
            // null.
            downloadFile(intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FROM_URI"),
                    intent.getBooleanExtra("com.dalravik.djalokfullbassremix.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dalravik.djalokfullbassremix.extra.AUTOPLAY", false),
                    intent.<PendingIntent>getParcelableExtra("com.dalravik.djalokfullbassremix.extra.AUTOPLAY_INTENT"));
        }

        else if (action.equals("com.dalravik.djalokfullbassremix.AudioCache.action.DELETE")) {

            // The FROM_URI extra serves as the item key for deletion.
            deleteCacheFile(intent.getStringExtra("com.dalravik.djalokfullbassremix.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * This setter and the next three write to the map in use. Calls made after onDestroy, when
     * cacheMap is null, are dropped.
     */
    @Override
    public void setItemStatus(String fileName, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemStatus(fileName, status);
        }
    }

    @Override
    public void setItemProgress(String fileName, int progress) {
        if (cacheMap != null) {
            cacheMap.setItemProgress(fileName, progress);
        }
    }

    @Override
    public void setItemProgressStatus(String fileName, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setItemProgressStatus(fileName, progress, status);
        }
    }

    @Override
    public void setItemFlag(String fileName, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setItemFlag(fileName, flag);
        }
    }

    @Override
    public String getDirectory() {
        return ((cacheMap != null) ? cacheMap.getDirectory() : "");
    }

    @Override
    public void switchCacheFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        if (cacheMap != null) {
            if (fileName.equals(currentCacheName)) {
                return;
            }

            if ((currentCacheName == null) ||
                    (currentCacheName.length() <= 0)) {
                selectCache(fileName, true);
                return;
            }

            // The old map is registered again so the saver can find it, even if the registry entry
            // had been removed.
            registerCacheMap(currentCacheName, cacheMap);
            saveCache(currentCacheName);
        }

        selectCache(fileName, false);
    }

    @Override
    public void mergeCache(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }

        boolean fileNotFound = false;
        if (fileName.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(AUDIOCACHESERVICE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            if (prefs != null) {
                fileNotFound = prefs.getBoolean(PREF_FLAG_CACHE_FILE_NOT_FOUND + fileName, false);
            }
        }
        // Files flagged by markFileNotFound, as merged or missing, are never requested again.
        if (fileNotFound) {
            return;
        }

        if (fileName.equals(currentCacheName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.FILENAME", fileName);
        intent.putExtra("com.dalravik.djalokfullbassremix.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    @Override
    public boolean queueDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    @Override
    public boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloadPending(fromUri)) {
            return true;
        }

        if (cacheMap != null) {
            if ((fromUri != null) &&
                    (fromUri.length() > 0)) {

                // A file the map lists but that is missing from disk falls through and is
                // downloaded again.
                if ((!overwrite) &&
                        (cacheMap.hasCachedFile(fromUri))) {
                    String cachedPath = cacheMap.getCachedPath(fromUri);
                    if (new File(cachedPath).exists()) {
                        cacheMap.setItemStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, cachedPath);
                        return true;
                    }
                }

                if (ConnectivityUtil.isAvailable()) {

                    // QUEUED is set before the intent is sent, so cancelDownload can already
                    // cancel the download.
                    cacheMap.setItemStatus(fromUri, CacheItem.Status.QUEUED);

                    File dir = new File(cacheMap.getDirectory());
                    // The cache directory is created on demand. The mkdirs result is not checked.
                    dir.mkdirs();
                    String tempPath = cacheMap.getTempPath(fromUri);
                    cacheMap.setFilePath(fromUri, tempPath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.dalravik.djalokfullbassremix.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dalravik.djalokfullbassremix.extra.TO_PATH", cacheMap.getCachedPath(fromUri));
                    intent.putExtra("com.dalravik.djalokfullbassremix.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dalravik.djalokfullbassremix.extra.AUTOPLAY", autoplay);
                    // The current cache name stamped here comes back in every FileDownloader
                    // broadcast and decides isCurrentIntent.
                    intent.putExtra("com.dalravik.djalokfullbassremix.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    intent.putExtra("com.dalravik.djalokfullbassremix.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.dalravik.djalokfullbassremix.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    intent.putExtra("com.dalravik.djalokfullbassremix.extra.OVERWRITE", false);

                    // Responses of type text/html are to be rejected by the downloader.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.dalravik.djalokfullbassremix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                    // Only a download started here adds to foregroundCount: nothing else lowers it.
                    showForegroundNotification(getDownloadNotificationBuilder()
                            .setContentText("")
                            .build());
                    startService(intent);

                    // The URI is recorded as pending after startService, so a repeat call returns
                    // early and does not raise the foreground count again.
                    addPendingDownload(fromUri);

                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if ((fromUri != null) &&
                    (fromUri.length() > 0)) {

                CacheItem.Status status = cacheMap.getItemStatus(fromUri);
                if ((status == CacheItem.Status.QUEUED) ||
                        (status == CacheItem.Status.DOWNLOADING)) {

                    Intent intent = new Intent("com.dalravik.djalokfullbassremix.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.dalravik.djalokfullbassremix.extra.FROM_URI", fromUri);
                    intent.putExtra("com.dalravik.djalokfullbassremix.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.dalravik.djalokfullbassremix.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public boolean deleteCacheFile(final String fileName) {
        if ((cacheMap != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                (cacheMap.hasCachedFile(fileName))) {

            final String cachedPath = cacheMap.getCachedPath(fileName);
            if ((cachedPath != null) &&
                    (cachedPath.length() > 0)) {

                // An existing file is deleted in the background, and its callback updates the map
                // in use at the time the callback runs.
                if ((new File(cachedPath)).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleteResult(boolean deleted) {
                            if (deleted) {
                                cacheMap.setItemFlag(fileName, false);
                                cacheMap.setItemStatus(fileName, CacheItem.Status.READY);
                                broadcastDeleted(fileName, cachedPath);
                            }
                            else {
                                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, cachedPath));
                            }
                        }
                    }).execute(cachedPath);
                }
                else {
                    // With the file already gone, the item is reset at once and no broadcast is
                    // sent.
                    cacheMap.setItemFlag(fileName, false);
                    cacheMap.setItemStatus(fileName, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String fileName) {
        return ((cacheMap != null) ? cacheMap.getItem(fileName) : CacheItem.empty());
    }

    @Override
    public boolean hasItem(String fileName) {
        return ((cacheMap != null) ? cacheMap.hasItem(fileName) : false);
    }

    @Override
    public boolean hasCachedFile(String fileName) {
        return ((cacheMap != null) ? cacheMap.hasCachedFile(fileName) : false);
    }

    @Override
    public String getCachedPath(String fileName) {
        return ((cacheMap != null) ? cacheMap.getCachedPath(fileName) : "");
    }

    @Override
    public String getCacheFileName(String fileName) {
        return ((cacheMap != null) ? cacheMap.getCacheFileName(fileName) : "");
    }
}
