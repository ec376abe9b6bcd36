/*
 * Binds the shared player screen to playlist e8db62d227 and supplies its four helpers: track-info
 * callback, fallback, error runnable and resolver listener. Each helper holds this screen and,
 * where needed, the tapped item. The info helpers run on the main thread, remove progress dialog
 * 3, fill the six info fields and open dialog 2. The resolver listener forwards a resolved track
 * to processTrackInfo and keeps some error messages for PlayerActivity's toast. The other hooks
 * delegate to the playlist service's static methods.
 */
package com.dalravik.djalokfullbassremix;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player screen of the playlist e8db62d227, kept by its playlist service
 * Audioplayer_1597914990_e8db62d227_PlaylistManager. Dialog 2 shows the track's description.
 */
public class Audioplayer_1597914990_e8db62d227 extends PlayerActivity
{
	/** Kept by the resolver listener for the codes ERROR_NOT_AUDIO and ERROR_UNREACHABLE. */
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
		// Same array order as every screen (files, titles, descriptions, track types), read by
		// index in expandPlaylist.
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
		return lastErrorMessage;
	}

	void updateTrackViews()
	{
		// Argument order sets the line: the title goes on the first of dialog 2's six lines and
		// the description on the last.
		showTrackViews(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
	}

	/**
	 * Load callback tied to the AudioItem captured at construction, so the result reaches the outer
	 * player with its item.
	 */
	static final class ResolverListener implements AudioItemResolver.Listener {

		final AudioItem item;
		final Audioplayer_1597914990_e8db62d227 outer;

		ResolverListener(Audioplayer_1597914990_e8db62d227 outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onResolved(ResolvedAudio result)
		{
			// The resolved track goes to processTrackInfo, which starts AudioService with this
			// screen's playlist.
			outer.processTrackInfo(item, result);
		}

		@Override
		public final void onError(String message, int errorCode)
		{
			// Only these error codes keep the message
			switch(errorCode)
			{
			// Any other code is dropped, and lastErrorMessage keeps its earlier value.
			case AudioItemResolver.ERROR_NOT_AUDIO:
			case AudioItemResolver.ERROR_UNREACHABLE:
				// PlayerActivity's PlayListener calls onError first and then toasts keptMessage(),
				// so the message stored here is the one shown.
				outer.lastErrorMessage = message;
				break;
			}
		}
	}

	/**
	 * Fills the outer player's info fields from the track info, then shows dialog 2 after removing
	 * dialog 3.
	 */
	static final class TrackInfoCallback implements TrackInfoListener
	{

		final AudioItem item;
		final Audioplayer_1597914990_e8db62d227 outer;

		TrackInfoCallback(Audioplayer_1597914990_e8db62d227 outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Dialog 3 is removed, not dismissed, so the next tap's showDialog(3) builds a fresh
			// progress dialog.
			outer.removeDialog(3);

			outer.clearTrackInfo();

			// The title line always shows the playlist item's title, whatever tags were read.
			outer.infoTitle = item.title;
			// Without track info, artist, album and genre are blanked so values from an earlier
			// item do not show.
			if (trackInfo != null)
			{
				outer.infoArtist = trackInfo.artist;
				outer.infoAlbum = trackInfo.album;
				outer.infoGenre = trackInfo.genre;
			}
			else
			{
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoGenre = "";
			}
			// The comment line is always blank on this screen.
			outer.infoComment = "";
			outer.infoDescription = item.description;

			outer.updateTrackViews();
			outer.trackInfoShown = true;

			// Play is enabled again, since a tap on Play for the previous track may have left it
			// off.
			outer.resetPlayback();
			// Dialog 2 opens only after its views hold the new values.
			outer.showDialog(2);
		}
	}

	/**
	 * Fallback that shows dialog 2 with only the item's title and description, leaving artist,
	 * album, genre and comment blank.
	 */
	static final class TrackInfoFallback implements Runnable
	{

		final AudioItem item;
		final Audioplayer_1597914990_e8db62d227 outer;

		TrackInfoFallback(Audioplayer_1597914990_e8db62d227 outer, AudioItem item)
		{
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// Runs on the main thread straight from onItemClick for a stream item, so no info read
			// is pending; removeDialog does nothing for a dialog that was never created.
			outer.removeDialog(3);

			outer.clearTrackInfo();
			outer.resetPlayback();

			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
			outer.infoComment = "";
			outer.infoDescription = item.description;

			outer.updateTrackViews();
			outer.trackInfoShown = true;
			outer.showDialog(2);
		}
	}

	/**
	 * Removes dialog 3 and shows the message as a long toast.
	 */
	static final class TrackInfoError implements Runnable
	{
		final Audioplayer_1597914990_e8db62d227 outer;

		TrackInfoError(Audioplayer_1597914990_e8db62d227 outer)
		{
			this.outer = outer;
		}

		@Override
		public final void run()
		{
			outer.removeDialog(3);
			// Play keeps its current state, and the fields and dialog 2 are left as they were.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
