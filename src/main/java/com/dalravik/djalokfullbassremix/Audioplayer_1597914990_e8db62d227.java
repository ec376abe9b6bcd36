package com.dalravik.djalokfullbassremix;

import android.content.Intent;

/**
 * Player screen of the playlist e8db62d227, kept by its playlist service P5. Dialog 2 shows the
 * track's description.
 */
public class Audioplayer_1597914990_e8db62d227 extends PlayerActivity
{
	/** Kept by the resolver listener for the codes -1 and -3. */
	String lastErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean trackInfoShown;

	public Audioplayer_1597914990_e8db62d227()
	{
		super(Audioplayer_1597914990_e8db62d227_PlaylistManager.class,
			Audioplayer_1597914990_e8db62d227_PlaylistManager.getPackagePrefix(), "e8db62d227",
			R.string.title_e8db62d227, R.array.files_e8db62d227, R.array.titles_e8db62d227,
			R.array.descriptions_e8db62d227, R.array.track_types_e8db62d227);
	}

	@Override
	Intent loadIntent(String fileName)
	{
		return Audioplayer_1597914990_e8db62d227_PlaylistManager.createLoadIntent(this, fileName);
	}

	@Override
	Playlist getPlaylist()
	{
		return Audioplayer_1597914990_e8db62d227_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist)
	{
		Audioplayer_1597914990_e8db62d227_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackInfoListener trackInfoListener(AudioItem item)
	{
		return new Audioplayer_1597914990_e8db62d227$17(this, item);
	}

	@Override
	Runnable trackInfoFallback(AudioItem item)
	{
		return new Audioplayer_1597914990_e8db62d227$18(this, item);
	}

	@Override
	Runnable trackInfoError()
	{
		return new Audioplayer_1597914990_e8db62d227$19(this);
	}

	@Override
	AudioItemResolver.Listener resolverListener(AudioItem item)
	{
		return new Audioplayer_1597914990_e8db62d227$16(this, item);
	}

	@Override
	String keptMessage()
	{
		return lastErrorMessage;
	}

	void updateTrackViews()
	{
		showTrackViews(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
	}
}
