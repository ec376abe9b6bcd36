package com.dalravik.djalokfullbassremix;

/**
 * Fallback that shows dialog 2 with only the item's title and description, leaving artist, album,
 * genre and comment blank.
 */
final class Audioplayer_1597914990_e8db62d227$18 implements Runnable
{
	
	final AudioItem item;
	final Audioplayer_1597914990_e8db62d227 outer;
	
	Audioplayer_1597914990_e8db62d227$18(Audioplayer_1597914990_e8db62d227 audioplayer_1597914990_e8db62d227, AudioItem audioitem)
	{
		super();
		outer = audioplayer_1597914990_e8db62d227;
		item = audioitem;
	}

	@Override
	public final void run()
	{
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
