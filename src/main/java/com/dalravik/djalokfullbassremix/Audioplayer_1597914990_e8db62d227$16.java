package com.dalravik.djalokfullbassremix;

/**
 * Load callback tied to the AudioItem captured at construction, so the result reaches the outer
 * player with its item.
 */
final class Audioplayer_1597914990_e8db62d227$16 implements AudioItemResolver.Listener {
	
	final AudioItem item;
	final Audioplayer_1597914990_e8db62d227 outer;
	
	Audioplayer_1597914990_e8db62d227$16(Audioplayer_1597914990_e8db62d227 audioplayer_1597914990_e8db62d227, AudioItem audioitem)
	{
		super();
		
		this.outer = audioplayer_1597914990_e8db62d227; 
		this.item = audioitem;
	}

	@Override
	public final void onResolved(ResolvedAudio result)
	{
		outer.processTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String s, int i)
	{
		// Only error codes -1 and -3 keep the message
		switch(i)
		{	
		// Any other code is dropped, and lastErrorMessage keeps its earlier value.
		case -1: 
		case -3: 
			outer.lastErrorMessage = s;			
			break;
		}
	}
}
