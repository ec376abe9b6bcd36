package com.dalravik.djalokfullbassremix;

import android.content.Intent;

/**
 * Player screen of the playlist f18c0c53b6, kept by its playlist service P3. Dialog 2 shows the
 * album art's address and the track's id.
 */
public class Audioplayer_1597913152_f18c0c53b6 extends PlayerActivity
{
	/** Kept by the resolver listener for the codes -1 and -3. */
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
		return new Audioplayer_1597913152_f18c0c53b6$17(this, item);
	}

	@Override
	Runnable trackInfoFallback(AudioItem item)
	{
		return new Audioplayer_1597913152_f18c0c53b6$18(this, item);
	}

	@Override
	Runnable trackInfoError()
	{
		return new Audioplayer_1597913152_f18c0c53b6$19(this);
	}

	@Override
	AudioItemResolver.Listener resolverListener(AudioItem item)
	{
		return new Audioplayer_1597913152_f18c0c53b6$16(this, item);
	}

	@Override
	String keptMessage()
	{
		return errorMessage;
	}

	void updateTrackViews()
	{
		showTrackViews(title, artist, album, albumArtUrl, extraInfo, trackId);
	}
}
