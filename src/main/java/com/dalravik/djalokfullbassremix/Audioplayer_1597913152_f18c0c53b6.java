/*
 * Wired like the other player screen. PlayerActivity gets this playlist's id, title and resources,
 * and Audioplayer_1597913152_f18c0c53b6_PlaylistManager keeps the loaded playlist. The factory
 * methods return static classes bound to this activity and one AudioItem. The track-info callbacks
 * write trackId, title and the info fields, push them through updateTrackViews, set trackInfoReady
 * and swap dialog 3 for dialog 2. The resolver listener passes results on or keeps errorMessage
 * for keptMessage.
 */
package com.dalravik.djalokfullbassremix;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the playlist f18c0c53b6, kept by its playlist service
 * Audioplayer_1597913152_f18c0c53b6_PlaylistManager. Dialog 2 shows the album art's address and
 * the track's id.
 */
public class Audioplayer_1597913152_f18c0c53b6 extends PlayerActivity
{
	/** Kept by the resolver listener for the codes ERROR_NOT_AUDIO and ERROR_UNREACHABLE. */
	String errorMessage;
	String trackId;
	String artist;
	String album;
	String albumArtUrl;
	String extraInfo;
	String title;
	boolean trackInfoReady;

	public Audioplayer_1597913152_f18c0c53b6()
	{
		super(Audioplayer_1597913152_f18c0c53b6_PlaylistManager.class,
			Audioplayer_1597913152_f18c0c53b6_PlaylistManager.getActionPrefix(), "f18c0c53b6",
			R.string.title_f18c0c53b6, R.array.files_f18c0c53b6, R.array.titles_f18c0c53b6,
			R.array.descriptions_f18c0c53b6, R.array.track_types_f18c0c53b6);
	}

	@Override
	Intent loadIntent(String fileName)
	{
		return Audioplayer_1597913152_f18c0c53b6_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getPlaylist()
	{
		return Audioplayer_1597913152_f18c0c53b6_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist)
	{
		Audioplayer_1597913152_f18c0c53b6_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item)
	{
		return new TrackInfoCallback(this, item);
	}

	@Override
	Runnable trackInfoFallback(AudioItem item)
	{
		return new TrackInfoFallback(this, item);
	}

	@Override
	Runnable trackInfoError()
	{
		return new TrackInfoError(this);
	}

	@Override
	AudioItemResolver.Listener resolverListener(AudioItem item)
	{
		return new ResolverListener(this, item);
	}

	@Override
	String keptMessage()
	{
		return errorMessage;
	}

	void updateTrackViews()
	{
		// The art address and track id fill the slots the other player uses for genre and path,
		// and extraInfo the comment slot.
		showTrackViews(title, artist, album, albumArtUrl, extraInfo, trackId);
	}

	/**
	 * Passes the loaded track to the activity along with the item this listener was built for.
	 */
	static final class ResolverListener implements AudioItemResolver.Listener
	{
		final Audioplayer_1597913152_f18c0c53b6 activity;
		final AudioItem audioItem;

		ResolverListener(Audioplayer_1597913152_f18c0c53b6 activity, AudioItem audioItem)
		{
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void onResolved(ResolvedAudio track)
		{
			activity.processTrackInfo(audioItem, track);
		}

		@Override
		public final void onError(String errorMessage, int code)
		{
			// only these codes keep the message
			if(code == AudioItemResolver.ERROR_UNREACHABLE || code == AudioItemResolver.ERROR_NOT_AUDIO)
			{
				// Other codes leave any earlier message in place.
				activity.errorMessage = errorMessage;
			}
		}
	}

	/**
	 * Fills the activity's track fields for audioItem, marks the info as ready and swaps dialog 3
	 * for dialog 2.
	 */
	static final class TrackInfoCallback implements TrackInfoListener
	{
		final Audioplayer_1597913152_f18c0c53b6 activity;
		final AudioItem audioItem;

		TrackInfoCallback(Audioplayer_1597913152_f18c0c53b6 activity, AudioItem audioItem)
		{
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			activity.removeDialog(3);

			// After the clear, trackId comes from the item, so it is set whether or not trackInfo
			// is null.
			activity.clearTrackInfo();

			// set the current track id
			activity.trackId = audioItem.trackId;

			// Null info clears artist, album and art URL to empty strings instead of keeping the
			// previous track's values.
			if(trackInfo != null)
			{
				activity.artist = trackInfo.artist;
				activity.album = trackInfo.album;
				// The album art address comes only from the fetched info, never from the playlist.
				activity.albumArtUrl = trackInfo.albumArtUrl;
			}
			else
			{
				activity.artist = "";
				activity.album = "";
				activity.albumArtUrl = "";
			}
			// extraInfo is always cleared; nothing here fills it.
			activity.extraInfo = "";
			// The title is the playlist's, not the fetched info's.
			activity.title = audioItem.title;
			activity.updateTrackViews();

			// Set only after every field has been assigned.
			activity.trackInfoReady = true;

			// Playback is reset after the fields and the ready flag are in place.
			activity.resetPlayback();

			// Dialog 2 comes last, once every field and the flag are set.
			activity.showDialog(2);
		}
	}

	/**
	 * Fallback that sets only the item's id and title, leaving artist, album, art URL and extra
	 * info empty.
	 */
	static final class TrackInfoFallback implements Runnable
	{
		final Audioplayer_1597913152_f18c0c53b6 activity;
		final AudioItem audioItem;

		TrackInfoFallback(Audioplayer_1597913152_f18c0c53b6 activity, AudioItem audioItem)
		{
			this.activity = activity;
			this.audioItem = audioItem;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(3);

			activity.clearTrackInfo();

			// Runs before the fields are set, unlike in the track-info listener.
			activity.resetPlayback();

			// set the current track id, without further track info
			activity.trackId = audioItem.trackId;
			// These are the values TrackInfoCallback gives for a null trackInfo.
			activity.artist = "";
			activity.album = "";
			activity.albumArtUrl = "";
			activity.extraInfo = "";
			activity.title = audioItem.title;

			activity.updateTrackViews();
			// Set after updateTrackViews, as in TrackInfoCallback.
			activity.trackInfoReady = true;

			activity.showDialog(2);
		}
	}

	/**
	 * Failure path: trackId, the other fields and trackInfoReady stay as they were.
	 */
	static final class TrackInfoError implements Runnable
	{
		final Audioplayer_1597913152_f18c0c53b6 activity;

		TrackInfoError(Audioplayer_1597913152_f18c0c53b6 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			// Dialog 3 goes before the toast appears.
			activity.removeDialog(3);
			// tell the user the track info could not be retrieved
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
