/*
 * Runs playlist load, expand and save requests on the background worker of an IntentService, and
 * reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus in a field and
 * also written to SharedPreferences, so other components can read it through the static getters
 * without binding to the service. The playlist that was loaded or expanded is held in a static
 * field shared with callers, and expand works on whatever that field holds, so a load or
 * setCurrentPlaylist must come first. A cancel request is handled on arrival in onStartCommand. It
 * sets a flag and stops the active loader or expander, and the request that is running then ends
 * early.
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

public class Audioplayer_1597914178_0867ddce4b_PlaylistManager extends IntentService
{
	/**
	 * Prefixes both the request actions and the broadcast actions, so receivers can match every
	 * broadcast sent here by this one prefix.
	 */
	private static final String ACTION_PREFIX		= "com.dalravik.djalokfullbassremix.Audioplayer_1597914178_0867ddce4b.PlaylistManager.";
	private static final String PREFERENCES_FILE 	= "com.dalravik.djalokfullbassremix.Audioplayer_1597914178_0867ddce4b.PlaylistManager";
	private static final String KEY_STATUS 			= "STATUS";
	
	// Intent action strings
	static final String	ACTION_LOAD					= ACTION_PREFIX + "action.LOAD";
	static final String	ACTION_EXPAND				= ACTION_PREFIX + "action.EXPAND";
	static final String	ACTION_SAVE					= ACTION_PREFIX + "action.SAVE";
	static final String	ACTION_CANCEL				= ACTION_PREFIX + "action.CANCEL";
	static final String	BROADCAST_PLAYLIST_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String	BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String	BROADCAST_PLAYLIST_EXPANDED	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String	BROADCAST_PLAYLIST_SAVED	= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String	BROADCAST_ERROR				= ACTION_PREFIX + "broadcast.ERROR";
	
	// Intent extra field names
	static final String EXTRA_MAX_AGE_MILLISECS 	= "com.dalravik.djalokfullbassremix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME 				= "com.dalravik.djalokfullbassremix.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID 			= "com.dalravik.djalokfullbassremix.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING 	= "com.dalravik.djalokfullbassremix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID 			= "com.dalravik.djalokfullbassremix.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID 		= "com.dalravik.djalokfullbassremix.PlaylistManager.extra.TITLES_RES_ID";	
	static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.dalravik.djalokfullbassremix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.dalravik.djalokfullbassremix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_STATUS 				= "com.dalravik.djalokfullbassremix.PlaylistManager.extra.STATUS";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus 				status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager	broadcastManager;
	/**
	 * Shared by load and save; savePlaylist replaces it with a loader that wraps the playlist
	 * being saved, so cancellation always targets the latest operation.
	 */
	private volatile Playlist.PlaylistLoader 		loader;	
	private volatile Playlist.PlaylistExpander 		expander;	
	/**
	 * Set only by a cancel request and never reset, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean 						cancelled;
	/**
	 * Static, so it outlives a destroyed service instance within the same process; it changes only
	 * on a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist 						currentPlaylist;
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, unlike the one-day default used when
	 * the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1597914178_0867ddce4b_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);	
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the persisted status, so it works from any context even when the service isn't
	 * running; it returns UNKNOWN when nothing was stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(KEY_STATUS))
				storedStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return storedStatus;
	}
	
	/**
	 * EXPANDING counts as loading here, and isSaving counts it too, so both report true during an
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	public Audioplayer_1597914178_0867ddce4b_PlaylistManager()
	{
		super("Audioplayer_1597914178_0867ddce4b_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * While saving, the loader is left running so the file write can finish; in every other state
	 * a pending or running loader is cancelled by setting its state directly.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel a running loader unless a save is in progress
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Status is set before the filename check, so even the empty-filename error path
				// goes from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || filename.equals(""))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancel may have stopped the loader, an earlier expander, or only set the
					// flag; any one of them turns the result into CANCELLED_LOADING, even if a
					// playlist came back.
					if (cancelled || 
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						// Loading has been cancelled
						// The current playlist has not been changed
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// Load failed
						// Playlist file is not found or too old
						
						// The current playlist has not been changed
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is the one loadPlaylist left behind, STALE, NOT_FOUND or
						// ERROR_LOADING, which tells receivers why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					else
					{
						// Load succeeded
						
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only here, after a successful load.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the shared field, so a concurrent setCurrentPlaylist can't swap
				// the playlist in the middle of expanding.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null)
				{
					String playlistToExpandId = playlistToExpand.id;
					
					// Get extra's
					int filenamesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int itemTitlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int itemDescriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int itemTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = 	(!"".equals(filename) && 
													intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// Expand
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Kept in the field so onDestroy and onStartCommand can cancel it
							// while expand runs.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null)
							{	
								// Expand the playlist
								String[] filenames = res.getStringArray(filenamesArrayResId);
								String[] itemTitles = res.getStringArray(itemTitlesArrayResId);
								String[] itemDescriptions = res.getStringArray(itemDescriptionsArrayResId);
								String[] itemTypes = res.getStringArray(itemTypesArrayResId);
								// Metadata is copied from the source playlist so the expanded
								// playlist keeps its creator, annotation, info and image.
								expander.creator = playlistToExpand.creator;
								expander.annotation = playlistToExpand.annotation;
								expander.info = playlistToExpand.info;
								expander.image = playlistToExpand.image;
								expandedPlaylist = expander.expand(filenames, itemTitles, itemDescriptions, itemTypes).getPlaylist();
							}
						}
					}
					
					if (expander != null && expander.isCancelled())
					{
						// Expansion has been cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistToExpandId);
					}
					else if (expandedPlaylist == null)
					{
						// Expansion failed
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistToExpandId);
					}
					else
					{
						// Expansion succeeded
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is given the playlist as it was before expanding, while the
						// broadcast below carries the id of the expanded one.
						AudioService.onPlaylistExpanded(playlistToExpand);
						
						if (expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saves the expanded playlist rather than the shared field; both hold the
						// same object at this point.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever is currently shared; if no playlist is loaded, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
	 * work that is already running on the worker; the cancel intent is still queued and then
	 * ignored in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// Stop the loader
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				// Stop the expander
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Age is measured from the time taken before loading, minus the loader's stored timestamp.
	 * With a one-day limit, a playlist stamped two hours earlier has an age of 7,200,000 ms and is
	 * FRESH. A timestamp later than the start gives a negative age and is STALE, unless
	 * maxAgeMillisecs is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{	
				long timeStampBeforeLoading = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled without failing, status stays LOADING and null is
				// returned; the caller then detects the cancellation itself.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long playlistAge = timeStampBeforeLoading - loader.timestamp;
					if (maxAgeMillisecs <= 0L ||
						(playlistAge >= 0L && playlistAge <= maxAgeMillisecs))
					{
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Any rejected argument or IOException falls through to the shared error path below, so every
	 * failure ends as ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Setting the field lets onDestroy see this loader, but with status SAVING onDestroy
			// leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		// Playlist wasn't saved
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Keeps the in-memory field and the persisted copy in step; the field feeds broadcasts and the
	 * persisted copy feeds the static getters.
	 */
	private void setStatus(PlaylistStatus loadStatus)
	{
		status = loadStatus;
		storeStatus(KEY_STATUS, loadStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);		
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the current status so receivers can tell a cancellation from a failure; filename and
	 * playlist id are added only when the caller has them.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
