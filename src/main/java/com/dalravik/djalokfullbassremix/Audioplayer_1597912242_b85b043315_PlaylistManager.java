/*
 * A background IntentService that loads, expands and saves one playlist kept in the static
 * loadedPlaylist, and reports each outcome through local broadcasts. Load reads a file through a
 * Playlist.PlaylistLoader, rejects it if too old and stores the result. Expand builds a new
 * playlist from four string-array resources with a Playlist.PlaylistExpander, replaces
 * loadedPlaylist and may then save it. Save writes loadedPlaylist back through a new loader. Each
 * status change goes through setStatus, which also persists it so the static helpers can read it
 * from elsewhere; cancel requests arrive on the main thread through onStartCommand and reach the
 * worker through volatile fields.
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

public class Audioplayer_1597912242_b85b043315_PlaylistManager extends IntentService
{
	/**
	 * Actions handled in onHandleIntent, except CANCEL, which takes effect in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.dalravik.djalokfullbassremix.Audioplayer_1597912242_b85b043315.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalravik.djalokfullbassremix.Audioplayer_1597912242_b85b043315.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalravik.djalokfullbassremix.Audioplayer_1597912242_b85b043315.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalravik.djalokfullbassremix.Audioplayer_1597912242_b85b043315.PlaylistManager.action.CANCEL";
	
	/**
	 * Actions of the local broadcasts sent back; each carries some of the extras below, and ERROR
	 * always carries the status name.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalravik.djalokfullbassremix.Audioplayer_1597912242_b85b043315.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalravik.djalokfullbassremix.Audioplayer_1597912242_b85b043315.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalravik.djalokfullbassremix.Audioplayer_1597912242_b85b043315.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dalravik.djalokfullbassremix.Audioplayer_1597912242_b85b043315.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalravik.djalokfullbassremix.Audioplayer_1597912242_b85b043315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Extra keys used both in incoming requests and in the outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.dalravik.djalokfullbassremix.PlaylistManager.extra.STATUS";
	
	/**
	 * Preferences file and key under which setStatus stores the status as its enum name.
	 */
	private static final String SHARED_PREFS_TAG = "com.dalravik.djalokfullbassremix.Audioplayer_1597912242_b85b043315.PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives one service instance; load and expand replace it, expand and save
	 * read it, and the two static accessors below expose it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Mirrors the value last stored by setStatus; read by onDestroy and by the broadcasts, which
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set on the worker thread by loadPlaylist, savePlaylist and the expand branch, and read on
	 * the main thread to cancel the work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set by a cancel request and checked by the load and expand branches.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Prefix shared by the action and broadcast strings, ending in a dot; the extra keys do not
	 * use it.
	 */
	public static String getPackagePrefix()
	{
		return "com.dalravik.djalokfullbassremix.Audioplayer_1597912242_b85b043315.PlaylistManager.";
	}
	
	public Audioplayer_1597912242_b85b043315_PlaylistManager()
	{
		super("Audioplayer_1597912242_b85b043315_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Broadcasts go only to receivers registered in this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// cancel loading but not saving
		if(status != PlaylistStatus.SAVING)
		{
			// A save in progress is left to finish; only a loader still pending or running is
			// marked cancelled, by writing its state directly.
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// The expander is cancelled whatever the status.
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
			
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread, so a cancel takes effect at once even while the worker is
		// busy. The intent is still passed to super, so it is also queued and later reaches
		// onHandleIntent, where it does nothing.
		if(intent != null)
		{
			final String action = intent.getAction();
			
			// cancel
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				
				if(expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				// Stored before any work, so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				String filePath = intent.getStringExtra(EXTRA_FILENAME);
				// The default is one day; loadIntent passes 0, which turns the age check in
				// loadPlaylist off.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				if(filePath != null && !"".equals(filePath))
				{
					Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
					
					// A cancel can come from the flag, the loader or an expander left from an
					// earlier expand; any of them gives CANCELLED_LOADING even if a playlist was
					// returned.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						// broadcast error
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
						return;
					}
					
					if(playlist != null)
					{
						if(playlist != null)
						{
							// broadcast loaded playlist
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so a receiver calling getLoadedPlaylist sees
							// the new playlist; the broadcast itself carries only its id.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filePath);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// not loaded (e.g. status might be 'STALE')
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filePath);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					// broadcast error
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Reached for a null or empty filename; broadcastError omits null extras.
					broadcastError(filePath, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on whatever the last load or expand left in the static field.
				Playlist psrc = loadedPlaylist;
				
				if(psrc != null)
				{
					String playlistId = psrc.id;
					
					Playlist pdst = null;
					
					// A missing id defaults to 0, for which getStringArray throws
					// Resources.NotFoundException, and that is not caught here.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filePath = intent.getStringExtra(EXTRA_FILENAME);
					// A null filePath passes this check: "".equals(null) is false, so with the
					// flag set, savePlaylist(pdst, null) runs and ends in ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Only checked before starting; a cancel during expand is caught by the
					// expander check below.
					if(cancelled)
					{
						// broadcast error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, psrc.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						
						if(resources != null)
						{
							// Stored in the field before expanding, so onStartCommand and
							// onDestroy can cancel it midway.
							expander = new Playlist.PlaylistExpander(psrc.id, psrc.title);
							
							if(expander != null)
							{
								String[] filenames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);
								
								// Copies the four fields so the expanded playlist keeps the
								// source's creator, annotation, info and image.
								expander.creator = psrc.creator;
								expander.annotation = psrc.annotation;
								expander.info = psrc.info;
								expander.image = psrc.image;
								
								// pdst stays null if resources were unavailable; a null from
								// getPlaylist leads to ERROR_EXPANDING below.
								pdst = expander.expand(filenames, titles, descriptions, trackTypeStrings).getPlaylist();
							}
						}
					}
					
					// Checked before pdst, so a cancelled expansion is reported as cancelled even
					// if expand returned a playlist.
					if((expander != null) && expander.isCancelled())
					{
						// broadcast error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if(pdst != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService gets the source playlist, before loadedPlaylist is replaced
						// with pdst.
						AudioService.onPlaylistExpanded(psrc);
						
						// broadcast expanded playlist
						if(pdst != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = pdst;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, pdst.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// Runs on this worker thread after the expanded broadcast, so listeners
						// get EXPANDED before SAVED or the save error.
						if(saveAfterExpanding)
							savePlaylist(pdst, filePath);
					}
					else
					{
						// broadcast error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// no playlist to expand: broadcast error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no loaded playlist, the error broadcast carries only the status.
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again; with no loaded playlist or filename it ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// do nothing here
			}
		}
	}

	/**
	 * Returns a playlist only if it loaded, was not cancelled or failed, and is fresh enough.
	 * Cancel returns null without changing the status; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		// create a new loader and load the playlist
		loader = new Playlist.PlaylistLoader();
		if(loader == null)
			return null;
		
		try
		{
			// Taken before loading, so time spent reading does not count toward the age.
			long now = System.currentTimeMillis();
			
			loader.load(this, filePath);
			
			if(loader.isCancelled() || loader.isFailed())
			{
				if(loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;	
			}
			else
			{
				long age = now - loader.timestamp;
				
				// With maxAgeMillis one day (86400000) and a timestamp 90000000 ms before now, age
				// exceeds it and the result is STALE. A negative age, meaning a timestamp in the
				// future, is stale too. A max age of 0 or less skips the check.
				if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					
					// the playlist is too old, hence we return null and set the status
					return null;
				}
				
				playlist = loader.createPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				
				// AudioService is told only about playlists that passed the age check.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch(FileNotFoundException e)
		{
			// not necessarily an error: only set the status, but don't broadcast an error.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			// Reached for I/O failures other than a missing file; the earlier catch takes
			// FileNotFoundException, a subclass of IOException.
			e.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Non-null only when the FRESH path ran.
		return playlist;
	}
	
	/**
	 * Writes the playlist through a new loader. On success it sets SAVED and broadcasts SAVED with
	 * the path; a null playlist, a null or empty path, or an IOException gives ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filePath)
	{
		try
		{
			if(playlist != null && filePath != null && !"".equals(filePath))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// create a new loader and store the playlist with it
				loader = new Playlist.PlaylistLoader(playlist);
				if(loader == null)
					return;

				// The new loader replaces any loading one in the field; onDestroy leaves it alone
				// while the status is SAVING.
				loader.save(this, filePath);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filePath);
				
				// Returning here skips the error path below.
				return;
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		// broadcast error
		broadcastError(filePath, null);
	}

	/**
	 * Each call persists the value, so getStatus sees it from other components and after this
	 * instance is gone.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		// save the status in the shared preferences
		saveStatus(SHARED_PREFS_STATUS, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_TAG, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if(edit != null)
			{
				edit.putString(key, value.name());
				// commit writes before returning, so a getStatus call made after setStatus returns
				// reads the new value.
				edit.commit();
			}
		}
	}
	
	private void broadcastError(String filePath, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell apart kinds of failure, such as CANCELLED_LOADING
		// and ERROR_LOADING.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filePath != null)
			errorIntent.putExtra(EXTRA_FILENAME, filePath);
		if(playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	private void broadcastSaved(String filePath)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filePath);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Gives UNKNOWN if no status was ever stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_TAG, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(SHARED_PREFS_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving-or-expanding below.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static Intent loadIntent(Context context, String filePath)
	{
		// Explicit intent for this service with max age 0, so the file is used whatever its
		// timestamp.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597912242_b85b043315_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filePath);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns the playlist that EXPAND and SAVE work on; it may be null before any successful
	 * load.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		// Replacing it changes what the next EXPAND or SAVE request uses.
		loadedPlaylist = playlist;
	}
	
}
