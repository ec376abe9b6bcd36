package com.dalravik.djalokfullbassremix;

/**
 * Fills the outer player's info fields from the track info, then shows dialog 2 after removing
 * dialog 3.
 */
final class Audioplayer_1597914990_e8db62d227$17 implements TrackInfoListener
{
	
	final AudioItem item;
	final Audioplayer_1597914990_e8db62d227 outer;
	
	Audioplayer_1597914990_e8db62d227$17(Audioplayer_1597914990_e8db62d227 audioplayer_1597914990_e8db62d227, AudioItem audioitem)
	{
		super();
		outer = audioplayer_1597914990_e8db62d227;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{        
        outer.removeDialog(3);
		
		outer.clearTrackInfo();

		outer.infoTitle = item.title;
		// Without track info, artist, album and genre are blanked so values from an earlier item
		// do not show.
		if (trackinfo != null)
		{
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoGenre = trackinfo.genre;
		}
		else
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = ""; 
		outer.infoDescription = item.description;
		
		outer.updateTrackViews();
		outer.trackInfoShown = true;

		outer.resetPlayback();
		outer.showDialog(2);
	}
}
