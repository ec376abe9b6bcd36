package com.dalravik.djalokfullbassremix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's playback service. It keeps the playlists it plays from by id; the playlist services
 * tell it when one of them is loaded afresh or replaced by its expansion.
 */
public class AudioService extends Service
{
	private static final Map<String, Playlist> playlists = new HashMap<String, Playlist>();

	/**
	 * A freshly loaded copy replaces the kept playlist with the same id.
	 */
	static void onPlaylistLoaded(Playlist playlist)
	{
		synchronized (playlists)
		{
			if (playlists.containsKey(playlist.id))
				playlists.put(playlist.id, playlist);
		}
	}

	/**
	 * The source is replaced by its expansion, so it is no longer played from.
	 */
	static void onPlaylistExpanded(Playlist source)
	{
		synchronized (playlists)
		{
			if (playlists.get(source.id) == source)
				playlists.remove(source.id);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
