/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each phase is recorded as a PlaylistStatus, both in a field and in SharedPreferences, and each
 * outcome is announced with a local broadcast. The static loadedPlaylist is filled by a successful
 * load or expand (or by setLoadedPlaylist), and the EXPAND and SAVE actions read it, so they
 * depend on an earlier load. Cancel requests are handled in onStartCommand on the main thread,
 * which sets volatile flags that the worker checks between steps.
 */
package com.dalravik.djalokfullbassremix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597910446_e1a81d7e57_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.dalravik.djalokfullbassremix";
    private static final String CLASS = "PlaylistManager";
    /**
     * Serves both as the SharedPreferences file name and as the prefix of every action and
     * broadcast name, for example PREF_NAME + ".broadcast.ERROR".
     */
    private static final String PREF_NAME = PACKAGE + ".Audioplayer_1597910446_e1a81d7e57." + CLASS;

    /**
     * Callers can use this to build or match the action and broadcast names, since those all start
     * with this prefix.
     */
    public static String getPrefix() {
        return PREF_NAME + '.';
    }

    private static final String PREF_STATUS_NAME = "STATUS";

    private static final String BROADCAST_BASE_NAME = PREF_NAME + ".broadcast";

    private static final String BROADCAST_PLAYLIST_LOADED_EVENT =
            BROADCAST_BASE_NAME + '.' + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_EVENT =
            BROADCAST_BASE_NAME + '.' + "PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED_EVENT =
            BROADCAST_BASE_NAME + '.' + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED_EVENT = BROADCAST_BASE_NAME + '.'
            + "PLAYLIST_SAVED";

    private static final String BROADCAST_ERROR_EVENT = BROADCAST_BASE_NAME + '.' + "ERROR";

    /**
     * Extra keys are built from PACKAGE and CLASS rather than PREF_NAME. The FILENAME key is used
     * both on incoming requests and on outgoing broadcasts.
     */
    private static final String BROADCAST_EXTRA_STATUS_NAME =
            PACKAGE + '.' + CLASS + '.' + "extra.STATUS";
    private static final String BROADCAST_EXTRA_FILENAME_NAME =
            PACKAGE + '.' + CLASS + '.' + "extra.FILENAME";
    private static final String BROADCAST_EXTRA_PLAYLIST_ID_NAME =
            PACKAGE + '.' + CLASS + '.' + "extra.PLAYLIST_ID";

    private static final String ACTION_CANCEL = PREF_NAME + '.' + "action.CANCEL";
    private static final String ACTION_LOAD = PREF_NAME + '.' + "action.LOAD";
    private static final String ACTION_EXPAND = PREF_NAME + '.' + "action.EXPAND";
    private static final String ACTION_SAVE = PREF_NAME + '.' + "action.SAVE";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            PACKAGE + '.' + CLASS + '.' + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            PACKAGE + '.' + CLASS + '.' + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            PACKAGE + '.' + CLASS + '.' + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            PACKAGE + '.' + CLASS + '.' + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            PACKAGE + '.' + CLASS + '.' + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            PACKAGE + '.' + CLASS + '.' + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by every instance in the process, so it outlives a destroyed service. EXPAND and SAVE
     * operate on whatever it holds when their intent runs.
     */
    private static Playlist loadedPlaylist = null;

    // These fields are volatile so that they can be accessed from multiple threads.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader for a load or the saver for a save, whichever ran last. onDestroy and
     * onStartCommand cancel through this reference.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    // Local broadcast manager to send intents to any registered BroadcastReceivers.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;



    /**
     * The name passed to super names the worker thread.
     */
    public Audioplayer_1597910446_e1a81d7e57_PlaylistManager() {
        super("Audioplayer_1597910446_e1a81d7e57_PlaylistManager");
    }

    // Intent is used by an Activity to load a playlist asynchronously.
    static Intent createLoadIntent(final Context context, final String filename) {
        // a max age of zero disables the staleness check
        long maxAgeMillisecs = 0L;

        final Intent loadIntent =
                new Intent(ACTION_LOAD, null, context, Audioplayer_1597910446_e1a81d7e57_PlaylistManager.class);

        loadIntent.putExtra(BROADCAST_EXTRA_FILENAME_NAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

        return loadIntent;
    }

    // Load the playlist data, unless it is no longer fresh (based on the file age).
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The start time is taken before the load, so time spent reading the file does not
                // count toward its age.
                final long loadStartTime = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load leaves the status at LOADING. onHandleIntent then sees
                // loader.isCancelled() and records CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    result = null;
                    if (loader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // For example, with a max age of 86,400,000 ms and a file timestamp 90,000,000
                    // ms before the start, the age exceeds the limit and the result is STALE. A
                    // timestamp in the future gives a negative age, which is also treated as
                    // stale.
                    final long fileAgeMillisecs = loadStartTime - loader.timestamp;

                    // If the file exists but is stale, don't use its contents.
                    if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Lets other components query progress without binding to the service, by reading the
     * persisted copy. The result is UNKNOWN when the key has never been written. Enum.valueOf
     * throws if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(PREF_STATUS_NAME)) {
            final String statusValue =
                    settings.getString(PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name());

            result = PlaylistStatus.valueOf(statusValue);
        }

        return result;
    }

    /**
     * Lets other code seed the playlist that later EXPAND and SAVE requests act on.
     */
    static void setLoadedPlaylist(final Playlist value) {
        loadedPlaylist = value;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast,
     * before the loader is touched. Otherwise the playlist is wrapped in a new loader, which
     * replaces the loader field.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Setting SAVING before the write keeps onDestroy from cancelling the loader while the
        // file is being saved.
        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    /**
     * The three predicates below read the persisted status. Because it lives in SharedPreferences,
     * a value such as LOADING stays in place until the next setStatus, even across process
     * restarts.
     */
    static boolean isExpanding(final ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        boolean result = false;
        final PlaylistStatus status = readStatus(context);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    /**
     * Both copies matter: the broadcast methods send the field, while the static predicates read
     * the stored value.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PREF_STATUS_NAME, newStatus);
    }

    private void writeStatus(final String statusName, final PlaylistStatus statusValue) {
        final SharedPreferences preferences =
                getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(statusName, statusValue.name());
                // commit writes synchronously, so a receiver calling readStatus after the
                // following broadcast sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast methods dereference this, and onCreate runs before any intent is handled.
        broadcastManager =
                android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saver, so it is left alone to let the save
        // finish. The expander is cancelled regardless of status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // halt the loader thread
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            // halt the expander thread
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Intents are handled one after another on the worker thread. Every branch except CANCEL
     * writes a status first, then ends in exactly one broadcast, or in two when a save follows an
     * expand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME_NAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any cancellation turns the outcome into CANCELLED_LOADING with an error
                    // broadcast, even if a playlist was produced. That covers the service flag,
                    // the loader's own state, or an expander left from an earlier request.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a previously loaded playlist. Without one it reports
                // ERROR_EXPANDING with neither a filename nor an id.
                final Playlist defPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (defPlaylist != null) {
                    final String defPlaylistId = defPlaylist.id;
                    // Each id names a string-array resource, and the expander receives the four
                    // arrays in the order files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME_NAME);

                    // A null filename passes this test. If saving is requested, savePlaylist then
                    // rejects it with ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }

                    // A cancel that arrived before this point returns without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, defPlaylist.id);
                        return;
                    } else if (defPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(defPlaylist.id, defPlaylist.title);

                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);

                                // Copying these fields carries the source playlist's metadata onto
                                // the expanded one.
                                expander.creator = defPlaylist.creator;
                                expander.annotation = defPlaylist.annotation;
                                expander.info = defPlaylist.info;
                                expander.image = defPlaylist.image;

                                expandedPlaylist = expander
                                        .expand(files, titles, descriptions, trackTypes).getPlaylist();
                            }
                        }
                    }

                    // Cancellation takes precedence over a produced playlist, so a late cancel
                    // discards the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, defPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the original playlist, while broadcastExpanded
                        // then replaces loadedPlaylist with the expanded one. A following save
                        // moves the status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(defPlaylist);
                        broadcastExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, defPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment. A null value is reported by
                // savePlaylist as ERROR_SAVING.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME_NAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is actually done in onStartCommand().
            }
        }
    }

    // If user asks to cancel loading/expanding, halt the loader/expander threads as soon as possible.
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a worker
        // that is busy with an earlier request. Otherwise it would wait behind that request. The
        // intent is still passed to super, so it is queued and later reaches the empty CANCEL
        // branch.
        if (intent != null) {
            final String action = intent.getAction();
            // cause the loader thread to halt gracefully
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The broadcast carries the filename and the playlist id but no status extra.
     */
    private void broadcastLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED_EVENT);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Update the loaded property before sending this message to other components.
            loadedPlaylist = playlist;
            intent.putExtra(BROADCAST_EXTRA_FILENAME_NAME, filename);
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID_NAME, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status extra tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
     * ERROR_LOADING, as left by loadPlaylist.
     */
    private void broadcastNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED_EVENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(BROADCAST_EXTRA_STATUS_NAME, status.name());
        intent.putExtra(BROADCAST_EXTRA_FILENAME_NAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only the playlist id is sent. Receivers get the playlist itself from getLoadedPlaylist.
     */
    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED_EVENT);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Update the loaded property before sending this message to other components.
            loadedPlaylist = playlist;
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID_NAME, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(final String savedFilename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED_EVENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(BROADCAST_EXTRA_FILENAME_NAME, savedFilename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always present and is read from the field just set by the caller. The
     * filename and id extras appear only when non-null, so receivers must check for them.
     */
    private void broadcastError(final String failedFilename, final String failedPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_EVENT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(BROADCAST_EXTRA_STATUS_NAME, status.name());

        if (failedFilename != null) {
            intent.putExtra(BROADCAST_EXTRA_FILENAME_NAME, failedFilename);
        }

        if (failedPlaylistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID_NAME, failedPlaylistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
