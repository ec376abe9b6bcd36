/*
 * Runs playlist load, expand and save requests one after another on the service's worker thread,
 * and reports each outcome as a local broadcast. Each step records its status both in a field and
 * in private shared preferences, so other components can check progress through readStatus and the
 * is… helpers without binding to the service. The loaded or expanded playlist is kept in a static
 * field that callers reach through getCurrentPlaylist and setCurrentPlaylist. Expand and save read
 * their source from that field, so a playlist must be loaded or set before either does anything
 * useful. A cancel request is handled in onStartCommand on the main thread, where it marks the
 * current loader and expander as cancelled while a request is still running.
 */
package com.dalravik.djalokfullbassremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * on a separate handler thread.
 */
public class Audioplayer_1597914990_e8db62d227_PlaylistManager extends IntentService {

    /**
     * Written by a cancel request on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile. Nothing here resets it, so once set it holds for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value setStatus last wrote to preferences. The broadcasts copy its name into
     * EXTRA_STATUS, so it must be set before any broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by all instances of the service and by callers. It is replaced only
     * when a load or expand succeeds, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Kept in fields so that onStartCommand and onDestroy, on the main thread, can cancel work
     * running on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Broadcast sender
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Name of the shared preferences holding the status
     */
    private static final String PREFERENCES_NAME = "com.dalravik.djalokfullbassremix.Audioplayer_1597914990_e8db62d227.PlaylistManager";

    /**
     * Playlist actions
     */
    private static final String ACTION_LOAD = "com.dalravik.djalokfullbassremix.Audioplayer_1597914990_e8db62d227.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.dalravik.djalokfullbassremix.Audioplayer_1597914990_e8db62d227.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dalravik.djalokfullbassremix.Audioplayer_1597914990_e8db62d227.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.dalravik.djalokfullbassremix.Audioplayer_1597914990_e8db62d227.PlaylistManager.action.EXPAND";

    /**
     * Action input parameters
     */
    private static final String EXTRA_FILENAME = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds. When the extra is missing, onHandleIntent uses one day, and 0
     * turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Output parameters
     */
    static final String EXTRA_STATUS = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast actions
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.dalravik.djalokfullbassremix.Audioplayer_1597914990_e8db62d227.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalravik.djalokfullbassremix.Audioplayer_1597914990_e8db62d227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalravik.djalokfullbassremix.Audioplayer_1597914990_e8db62d227.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.dalravik.djalokfullbassremix.Audioplayer_1597914990_e8db62d227.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.dalravik.djalokfullbassremix.Audioplayer_1597914990_e8db62d227.PlaylistManager.broadcast.ERROR";

    public Audioplayer_1597914990_e8db62d227_PlaylistManager() {
        super("Audioplayer_1597914990_e8db62d227_PlaylistManager");
    }

    /**
     * Matches the start of the action and broadcast strings declared above, but not of the extra
     * names, which use a shorter prefix.
     */
    public static String getPackagePrefix() {return "com.dalravik.djalokfullbassremix.Audioplayer_1597914990_e8db62d227.PlaylistManager.";}

    /**
     * Returns the stored playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sP = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Falls back to UNKNOWN when nothing has been stored yet. The key "STATUS" must match the
        // one setStatus writes.
        if (sP != null && sP.contains("STATUS")) {
            String stringStatus = sP.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(stringStatus);
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns true if the playlist is currently being loaded or expanded in a service of this class
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status rather than the field, so it reflects the last step any
        // instance recorded, even one that has since been destroyed.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently being saved or expanded in a service of this class
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is currently being expanded in a service of this class
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * The broadcaster must exist before onHandleIntent runs, because every outcome, including
     * errors, is sent through it.
     */
    @Override public void onCreate() {
        super.onCreate();
        // Get a broadcast sender.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597914990_e8db62d227_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // With a max age of 0, loadPlaylist accepts the file however old it is. Without this
        // extra, onHandleIntent would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled load leaves the status at LOADING and returns null. onHandleIntent
                // then detects the cancel itself and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // age exceeds maxAge, so the status becomes STALE and the result stays null. A
                    // negative age, meaning a timestamp in the future, also counts as stale.
                    long age = now - loader.timestamp;
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // A playlist is built only for a fresh file, so a stale file never reaches
                        // AudioService or the loaded broadcast.
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Inform AudioService
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught ahead of IOException because it is a subclass.
                // Reporting it as NOT_FOUND lets receivers tell a missing file apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;

    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or an empty or null name skips straight to the error handling below,
        // giving ERROR_SAVING and an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps a successful save out of the error handling below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Error handling
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);

    }

    @Override public void onDestroy() {
        // During a save the loader is left as it is. Only a pending or running load, or a pending
        // or running expansion, is cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        // Handled here rather than in onHandleIntent, because queued requests run one at a time
        // and a cancel would only be seen after the current request finished. The intent is still
        // passed to super and queued, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles playlist actions in this service
     */
    @Override protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is stored before the name is checked, so an empty name passes from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked before the result. Any of three signals counts: the
                    // service flag, the loader, or an expander left over from an earlier request
                    // in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(fileName, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(fileName);
                    }
                } else {
                    // Invalid file name
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source comes from the shared static playlist, not from the intent. With no
                // current playlist, the request ends as ERROR_EXPANDING.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    Playlist playlist = null;
                    // Copied up front so that the error broadcasts further down can still name the
                    // playlist.
                    final String playlistId = source.id;
                    // A missing extra gives 0, for which getStringArray throws
                    // Resources.NotFoundException, so callers must supply all four resource ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a name other than the empty string. A null name
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Expand the current playlist
                            expander = new Playlist.PlaylistExpander(source.id, source.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The source's metadata is copied onto the expander before expand
                                // runs, so the new playlist can carry it.
                                expander.creator = source.creator;
                                expander.annotation = source.annotation;
                                expander.info = source.info;
                                expander.image = source.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }
                    // Checked after expand but before the result is published, so a cancelled
                    // expansion never replaces currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Inform AudioService
                        AudioService.onPlaylistExpanded(source);
                        broadcastPlaylistExpanded(playlist);
                        if (saveAfterExpanding) {
                            // Saving comes after the expanded broadcast, so listeners see EXPANDED
                            // first. The status then moves to SAVING, and then to SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. Setting it here as well covers the case
                // where that call fails straight away and moves to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here
            }
        }
    }

    /**
     * Broadcast BROADCAST_PLAYLIST_LOADED
     */
    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        // construct intent for BROADCAST_PLAYLIST_LOADED
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            // A successful load is made current here, at broadcast time. A null playlist leaves
            // currentPlaylist unchanged and sends nothing.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Broadcast BROADCAST_PLAYLIST_NOT_LOADED
     */
    private void broadcastPlaylistNotLoaded(String fileName) {
        // construct intent for BROADCAST_PLAYLIST_NOT_LOADED
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        // Send result intent
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast BROADCAST_PLAYLIST_EXPANDED
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        // construct intent for BROADCAST_PLAYLIST_EXPANDED
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add playlist data
        if (playlist != null) {
            // As with loading, the expanded playlist becomes current only when it is non-null, and
            // only then is the broadcast sent.
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            // Send result intent
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Broadcast BROADCAST_PLAYLIST_SAVED
     */
    private void broadcastPlaylistSaved(String fileName) {
        // construct intent for BROADCAST_PLAYLIST_SAVED
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add playlist data
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        // Send result intent
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Broadcast an error, e.g. if a save action fails
     */
    private void broadcastError(String fileName, String playlistId) {
        // construct intent for BROADCAST_ERROR
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add playlist data
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Extras are added only when the values are non-null, so receivers can tell whether a file
        // name or playlist id applies by checking whether the extra is present.
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // Send result intent
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before the value is persisted, so a broadcast sent straight after
        // carries the new status.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences sP = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sP != null) {
            SharedPreferences.Editor editor = sP.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, which is acceptable on the worker thread, so a
                // readStatus call made after this returns sees the new value.
                editor.commit();
            }
        }
    }

}
