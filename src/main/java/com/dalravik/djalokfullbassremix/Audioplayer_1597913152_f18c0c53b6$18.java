package com.dalravik.djalokfullbassremix;

/**
 * Fallback that sets only the item's id and title, leaving artist, album, art URL and extra info
 * empty.
 */
final class Audioplayer_1597913152_f18c0c53b6$18 implements Runnable
{
	final Audioplayer_1597913152_f18c0c53b6 activity;
	final AudioItem audioItem;
	
	Audioplayer_1597913152_f18c0c53b6$18(Audioplayer_1597913152_f18c0c53b6 activity, AudioItem audioItem)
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
		activity.artist = "";
		activity.album = "";
		activity.albumArtUrl = "";
		activity.extraInfo = "";
		activity.title = audioItem.title;
		
		activity.updateTrackViews();
		activity.trackInfoReady = true;
		
		activity.showDialog(2);
	}
}
