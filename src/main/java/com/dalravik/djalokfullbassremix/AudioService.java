/*
 * Plays through one MediaPlayer that each PLAY start replaces. A static map keeps, by id, the
 * playlists that tracks were played from. The static hooks swap in a reloaded copy, and on
 * expansion drop the playlist and stop playback if it is the one playing. They reach the player
 * through running, set only between onCreate and onDestroy.
 */
package com.dalravik.djalokfullbassremix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The app's playback service. It keeps the playlists it plays from by id; the playlist services
 * tell it when one of them is loaded afresh or replaced by its expansion.
 */
public class AudioService extends Service
{
	/**
	 * Its monitor also guards playingId and the stop call in onPlaylistExpanded.
	 */
	private static final Map<String, Playlist> playlists = new HashMap<String, Playlist>();

	private static final String ACTION_PLAY = "com.dalravik.djalokfullbassremix.AudioService.action.PLAY";

	/** Plays one source at a time. */
	MediaPlayer player;

	/** The running service, and the id of the playlist it plays from. */
	private static AudioService running;
	private static String playingId;

	/**
	 * Keeps the playlist a resolved track is from and has the service play the track's source.
	 */
	static void play(Context context, Playlist playlist, ResolvedAudio resolved)
	{
		synchronized (playlists)
		{
			playlists.put(playlist.id, playlist);
			playingId = playlist.id;
		}
		// The map is updated before the start request, so the hooks see the playlist even before
		// onStartCommand runs.
		context.startService(new Intent(ACTION_PLAY, Uri.parse(resolved.address), context, AudioService.class));
	}

	/**
	 * A freshly loaded copy replaces the kept playlist with the same id.
	 */
	static void onPlaylistLoaded(Playlist playlist)
	{
		synchronized (playlists)
		{
			// Only ids already kept are replaced; a playlist never played from is not added.
			if (playlists.containsKey(playlist.id))
				playlists.put(playlist.id, playlist);
		}
	}

	/**
	 * The source is replaced by its expansion, so it is no longer played from: playback from it
	 * stops.
	 */
	static void onPlaylistExpanded(Playlist source)
	{
		synchronized (playlists)
		{
			// Compared by identity: a different object under the same id, such as a reloaded copy,
			// is left alone.
			if (playlists.get(source.id) == source)
			{
				playlists.remove(source.id);
				if (source.id.equals(playingId) && running != null && running.player != null)
					running.player.stop();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		running = this;
	}

	/**
	 * PLAY: the source in the intent's data replaces what was playing and starts once prepared.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_PLAY.equals(intent.getAction()))
		{
			// The previous player is released before the new one takes its place, so at most one
			// exists.
			if (player != null)
				player.release();
			player = new MediaPlayer();
			player.setOnPreparedListener(MediaPlayer::start);
			try
			{
				player.setDataSource(intent.getDataString());
				// prepareAsync returns at once and the prepared listener starts playback; an
				// IOException from setDataSource is only printed.
				player.prepareAsync();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// The system does not restart the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (player != null)
			player.release();
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
