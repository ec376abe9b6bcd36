package com.dalravik.djalokfullbassremix;

/**
 * Fills the activity's track fields for audioItem, marks the info as ready and swaps dialog 3 for
 * dialog 2.
 */
final class Audioplayer_1597913152_f18c0c53b6$17 implements TrackInfoListener
{
	final Audioplayer_1597913152_f18c0c53b6 activity;
	final AudioItem audioItem;
	
	Audioplayer_1597913152_f18c0c53b6$17(Audioplayer_1597913152_f18c0c53b6 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo bandcampTrack)
	{
		activity.removeDialog(3);
		
		activity.clearTrackInfo();
		
		// set the current track id
		activity.trackId = audioItem.trackId;
		
		// Null info clears artist, album and art URL to empty strings instead of keeping the
		// previous track's values.
		if(bandcampTrack != null)
		{
			activity.artist = bandcampTrack.artist;
			activity.album = bandcampTrack.album;
			activity.albumArtUrl = bandcampTrack.albumArtUrl;
		}
		else
		{
			activity.artist = "";
			activity.album = "";
			activity.albumArtUrl = "";
		}
		activity.extraInfo = "";
		activity.title = audioItem.title;
		activity.updateTrackViews();
		
		// Set only after every field has been assigned.
		activity.trackInfoReady = true;
		
		activity.resetPlayback();
		
		activity.showDialog(2);
	}
}
