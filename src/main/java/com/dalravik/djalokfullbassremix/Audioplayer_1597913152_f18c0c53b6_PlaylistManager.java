/*
 * Runs playlist loading, expanding and saving as queued intents, which IntentService handles one
 * at a time on a worker thread, while CANCEL is caught earlier in onStartCommand on the main
 * thread so it can stop work already running. A LOAD reads a description through a PlaylistLoader
 * and keeps the result in a static field; an EXPAND takes that playlist, builds a new one from
 * four string-array resources and can then save it; a SAVE writes the current playlist out. Every
 * step writes its PlaylistStatus both to a field and to private shared preferences, where static
 * helpers read it back. Results go out as local broadcasts.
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
 * Because IntentService queues intents, a SAVE or EXPAND sent right after a LOAD runs only once
 * the load has finished and stored the loaded playlist.
 */
public class Audioplayer_1597913152_f18c0c53b6_PlaylistManager extends IntentService
{
   /**
    * Used both as the preferences file name and as the start of every action and broadcast name,
    * so all of these share the text returned by getActionPrefix.
    */
   private static final String PREF_NAME = "com.dalravik.djalokfullbassremix.Audioplayer_1597913152_f18c0c53b6.PlaylistManager";
   /**
    * Extras use a different, shorter prefix than actions; only EXTRA_STATUS is public, so
    * receivers of error and not-loaded broadcasts can read the status name.
    */
   private static final String EXTRA_PREFIX = "com.dalravik.djalokfullbassremix.PlaylistManager";

   // Preference keys
   private static final String PREF_STATUS = "STATUS";

   // Intent actions
   private static final String ACTION_CANCEL = PREF_NAME + ".action.CANCEL";
   private static final String ACTION_EXPAND = PREF_NAME + ".action.EXPAND";
   private static final String ACTION_LOAD = PREF_NAME + ".action.LOAD";
   private static final String ACTION_SAVE = PREF_NAME + ".action.SAVE";

   // Intent extras
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
   /**
    * Carries the source for LOAD and the target for SAVE and for the save after EXPAND, and is
    * echoed back in broadcasts.
    */
   private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
   private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
   /**
    * Read as a long; createLoadIntent puts 0, which turns the age check off, while an intent
    * without this extra falls back to one day.
    */
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
   public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
   /**
    * Only honoured together with a non-empty EXTRA_FILENAME.
    */
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

   // Broadcast actions
   private static final String BROADCAST_ERROR = PREF_NAME + ".broadcast.ERROR";
   /**
    * Carries the filename and the id of the playlist that was loaded.
    */
   private static final String BROADCAST_PLAYLIST_LOADED = PREF_NAME + ".broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = PREF_NAME + ".broadcast.PLAYLIST_EXPANDED";
   /**
    * Sent when loading returned no playlist without being cancelled; it carries the status that
    * tells why.
    */
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREF_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = PREF_NAME + ".broadcast.PLAYLIST_SAVED";

   /**
    * Set in onCreate, so no broadcast can be sent before the service is created.
    */
   private LocalBroadcastManager broadcaster;
   /**
    * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
    * it is not cleared in this class, so once set it stays true for the rest of this instance's
    * life.
    */
   private volatile boolean cancelRequested;
   /**
    * Static so the playlist outlives a single service instance and can be read through
    * getLoadedPlaylist; LOAD and EXPAND replace it, SAVE and EXPAND read it.
    */
   private static Playlist loadedPlaylist;
   private volatile Playlist.PlaylistExpander playlistExpander;
   /**
    * Loader and expander are kept in fields so onStartCommand and onDestroy, running on the main
    * thread, can cancel the object the worker thread is using at that moment.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   /**
    * In-memory copy of the last status; the static helpers cannot see it and read the preferences
    * copy instead.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Returns the common prefix of the action names of this class
    */
   public static String getActionPrefix()
   {
      // Every ACTION_ and BROADCAST_ constant starts with this text, so a caller can match them by
      // prefix.
      return PREF_NAME + ".";
   }

   public Audioplayer_1597913152_f18c0c53b6_PlaylistManager()
   {
      // The name is given to the worker thread that IntentService creates.
      super("Audioplayer_1597913152_f18c0c53b6_PlaylistManager");
   }

   /**
    * Creates and returns an Intent which can be used to enqueue a LOAD
    * operation by using Context.startService(Intent).
    * 
    * @param context
    *           the Context
    * @param source
    *           data source
    * @return Intent
    */
   static Intent createLoadIntent(Context context, String source)
   {
      // The explicit component makes the intent reach this service, and the action routes it to
      // the LOAD branch of onHandleIntent.
      Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1597913152_f18c0c53b6_PlaylistManager.class);
      result.putExtra(EXTRA_FILENAME, source);
      result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0: no age limit
      return result;
   }

   /**
    * Loads a playlist description
    * 
    * @param source
    *           data source
    * @param playlistMaxAge
    *           maximum age of a playlist. Not being satisfied results in
    *           refusing to load the playlist.
    * @return a Playlist instance or null if loading failed for any reason
    */
   private Playlist loadPlaylist(String source, long playlistMaxAge)
   {
      // Null means cancelled, failed, stale, missing or unreadable. If the loader reports cancel
      // without throwing, the status is left as it was; a failure sets ERROR_LOADING.
      Playlist result = null;
      // Assigned to the field before loading starts so that a cancel arriving meanwhile can mark
      // this very loader as cancelled.
      playlistLoader = new Playlist.PlaylistLoader();
      if (playlistLoader != null)
      {
         try
         {
            // The time is taken before load, so a slow load does not add to the measured age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(this, source);
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
            {
               // Example: with a max age of one day, 86,400,000 ms, a timestamp 90,000,000 ms
               // before now gives age 90,000,000, above the limit, so STALE is set and null
               // returned; a timestamp later than now gives a negative age and is also STALE.
               final long age = now - playlistLoader.timestamp;
               if (playlistMaxAge > 0 && (age < 0 || age > playlistMaxAge))
               {
                  updateStatus(PlaylistStatus.STALE);
               }
               else
               {
                  // The playlist is built only when fresh, and AudioService hears of it before
                  // onHandleIntent stores it as the loaded playlist.
                  result = playlistLoader.createPlaylist(this);
                  updateStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(result);
               }
            }
            else if (playlistLoader.isFailed())
            {
               updateStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is a subclass of IOException, so it must be caught first; this
            // lets a not-loaded broadcast carry NOT_FOUND rather than ERROR_LOADING.
            updateStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return result;
   }

   /**
    * Reads the status preference written by this class
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      // Stays UNKNOWN when no status has been stored yet.
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      // Reads the same private preferences file that storeStatus writes, which is how other
      // components see the status the worker thread set.
      SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         if (prefs.contains(PREF_STATUS))
         {
            String value = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored text is an enum name written by storeStatus through name(), so valueOf
            // maps it back to the constant.
            result = PlaylistStatus.valueOf(value);
         }
      }
      return result;
   }

   /**
    * Sets the currently loaded playlist
    */
   static void setLoadedPlaylist(Playlist p)
   {
      // Lets other code install a playlist that later EXPAND and SAVE actions use without a LOAD.
      loadedPlaylist = p;
   }

   /**
    * Exports a playlist description.
    * 
    * @param uriString
    *           the URI of the file to create
    */
   private void savePlaylist(Playlist playlist, String uriString)
   {
      // The error flag gathers a null playlist, a null or empty URI and an I/O failure into one
      // reporting path at the end.
      boolean error = playlist == null;
      if (!error)
      {
         error = uriString == null || "".equals(uriString);
      }
      if (!error)
      {
         updateStatus(PlaylistStatus.SAVING);
         // Here the loader wraps an existing playlist and is used only to write; onDestroy leaves
         // it running because the status is SAVING.
         playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (playlistLoader != null)
         {
            try
            {
               playlistLoader.save(this, uriString);
               updateStatus(PlaylistStatus.SAVED);
               broadcastPlaylistSaved(uriString);
               error = false;
            }
            catch (IOException e)
            {
               e.printStackTrace();
               error = true;
            }
         }
      }
      if (error)
      {
         // Set before broadcasting, because broadcastError copies the status field into the
         // intent.
         updateStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(uriString, null);
      }
   }

   /**
    * Updates the status and saves it to the preferences.
    */
   private void updateStatus(PlaylistStatus newStatus)
   {
      // The field serves this instance's own checks, the preferences serve the static readers, so
      // both are written together.
      status = newStatus;
      storeStatus(PREF_STATUS, newStatus);
   }

   /**
    * Broadcasts a "error" message (provides status details)
    */
   private void broadcastError(String fileName, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // Takes the current status, so callers must call updateStatus first; filename and id are
      // optional and left out when null.
      intent.putExtra(EXTRA_STATUS, status.name());
      if (fileName != null)
      {
         intent.putExtra(EXTRA_FILENAME, fileName);
      }
      if (playlistId != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(intent);
   }

   /**
    * Broadcasts a "playlist saved" message (provides the playlist file name)
    */
   private void broadcastPlaylistSaved(String fileName)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, fileName);
      broadcaster.sendBroadcast(intent);
   }

   /**
    * Returns the currently loaded playlist
    */
   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }

   /**
    * Return true if the playlist is expanding
    */
   static boolean isExpanding(ContextWrapper context)
   {
      // Reads preferences rather than the field, so it needs no reference to the running service,
      // but it sees only the last stored status.
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns true if the playlist is currently loading or expanding
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * Returns true if the playlist is currently saving or expanding
    */
   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      final PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * @see android.app.IntentService#onCreate()
    */
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Created here because the service's context is usable only from onCreate on.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   /**
    * @see android.app.IntentService#onDestroy()
    */
   @Override
   public void onDestroy()
   {
      // A running save is not cancelled
      if (status != PlaylistStatus.SAVING && playlistLoader != null
            && (playlistLoader.isPending() || playlistLoader.isRunning()))
      {
         // The loader is marked cancelled by setting its state directly, whereas the expander
         // below has a cancel() method.
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
      {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   /**
    * @see android.app.IntentService#onHandleIntent(android.content.Intent)
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // LOADING is stored before the filename is checked, so readers see the request as
            // under way at once.
            updateStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is one day; intents from createLoadIntent carry 0 and
            // skip the check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName))
            {
               updateStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(fileName, null);
            }
            else
            {
               Playlist playlist = loadPlaylist(fileName, maxAge);
               // Cancellation takes precedence over the result: even if a playlist was built, it
               // is dropped and CANCELLED_LOADING is reported.
               if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
                     || (playlistExpander != null && playlistExpander.isCancelled()))
               {
                  updateStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(fileName, null);
               }
               else if (playlist != null)
               {
                  if (playlist != null)
                  {
                     Intent infoIntent = new Intent();
                     infoIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     infoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Stored before broadcasting so receivers calling getLoadedPlaylist already
                     // see the new playlist.
                     loadedPlaylist = playlist;
                     infoIntent.putExtra(EXTRA_FILENAME, fileName);
                     infoIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     broadcaster.sendBroadcast(infoIntent);
                  }
               }
               else
               {
                  Intent infoIntent = new Intent();
                  infoIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  infoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                  infoIntent.putExtra(EXTRA_STATUS, status.name());
                  infoIntent.putExtra(EXTRA_FILENAME, fileName);
                  broadcaster.sendBroadcast(infoIntent);
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            updateStatus(PlaylistStatus.EXPANDING);
            // Copied once into a local so the whole expansion works on one playlist even if the
            // static field changes.
            Playlist inPlaylist = loadedPlaylist;
            if (inPlaylist != null)
            {
               // Kept apart because the error broadcasts below need the input id.
               final String inPlaylistId = inPlaylist.id;
               Playlist outPlaylist = null;
               // Each resource id is 0 when its extra is missing.
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String fileName = intent.getStringExtra(EXTRA_FILENAME);
               // Example: a filename of "" with the flag true gives false; a missing filename
               // (null) passes the empty check, so a save is tried and savePlaylist reports
               // ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(fileName) && intent
                     .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               // A cancel that arrived before expansion started ends here, before any expander is
               // built.
               if (cancelRequested)
               {
                  updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, inPlaylist.id);
                  return;
               }
               else if (inPlaylist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // The expander gets the input's id and title, and the lines below hand it
                     // creator, annotation, info and image from the same input.
                     playlistExpander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
                     if (playlistExpander != null)
                     {
                        String[] baseDescriptions = resources.getStringArray(descriptionsResId);
                        String[] baseFiles = resources.getStringArray(filesResId);
                        String[] baseTitles = resources.getStringArray(titlesResId);
                        String[] baseTrackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.creator = inPlaylist.creator;
                        playlistExpander.annotation = inPlaylist.annotation;
                        playlistExpander.info = inPlaylist.info;
                        playlistExpander.image = inPlaylist.image;
                        // expand takes the arrays in the order files, titles, descriptions, track
                        // types, which differs from the order they are read in.
                        outPlaylist = playlistExpander.expand(baseFiles, baseTitles, baseDescriptions, baseTrackTypes)
                              .getPlaylist();
                     }
                  }
               }
               // Checked after expanding, so a cancel during expansion discards the result even if
               // one was built.
               if (playlistExpander != null && playlistExpander.isCancelled())
               {
                  updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, inPlaylistId);
               }
               else if (outPlaylist != null)
               {
                  updateStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told with the input playlist, before the loaded playlist is
                  // replaced by the expanded one.
                  AudioService.onPlaylistExpanded(inPlaylist);
                  if (outPlaylist != null)
                  {
                     Intent infoIntent = new Intent();
                     infoIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     infoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     loadedPlaylist = outPlaylist;
                     infoIntent.putExtra(EXTRA_PLAYLIST_ID, outPlaylist.id);
                     broadcaster.sendBroadcast(infoIntent);
                  }

                  // The save runs in the same worker call after EXPANDED has been stored and
                  // broadcast, so the status then moves on to SAVING and to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(outPlaylist, fileName);
                  }
               }
               else
               {
                  updateStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, inPlaylistId);
               }
            }
            else
            {
               // Reached when no playlist has been loaded or set, so there is nothing to expand
               // and no id to report.
               updateStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            // savePlaylist sets SAVING again; a null loaded playlist or a missing filename ends in
            // ERROR_SAVING.
            updateStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // handled in onStartCommand()
         }
      }
   }

   /**
    * @see android.app.IntentService#onStartCommand(android.content.Intent, int,
    *      int)
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // Runs on the main thread while the worker may be busy, which is why the loader and expander
      // are stopped from here; the intent still goes on to super and reaches onHandleIntent, which
      // does nothing with it.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelRequested = true;
         if (playlistLoader != null)
         {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if (playlistExpander != null)
         {
            playlistExpander.cancel();
         }
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Saves the status to the preferences using commit().
    * 
    * @param name
    *           key
    * @param value
    *           PlaylistStatus value
    */
   private void storeStatus(String name, PlaylistStatus value)
   {
      SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor edit = prefs.edit();
         if (edit != null)
         {
            edit.putString(name, value.name());
            // commit writes synchronously, so the status is stored before the next step, such as a
            // broadcast, prompts others to read it.
            edit.commit();
         }
      }
   }

}
