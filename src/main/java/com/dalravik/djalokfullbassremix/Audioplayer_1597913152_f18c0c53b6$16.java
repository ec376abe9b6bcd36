package com.dalravik.djalokfullbassremix;

/**
 * Passes the loaded track to the activity along with the item this listener was built for.
 */
final class Audioplayer_1597913152_f18c0c53b6$16 implements AudioItemResolver.Listener
{
	final Audioplayer_1597913152_f18c0c53b6 activity;
	final AudioItem audioItem;
	
	Audioplayer_1597913152_f18c0c53b6$16(Audioplayer_1597913152_f18c0c53b6 activity, AudioItem audioItem)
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
		// only the codes -3 and -1 keep the message
		if(code == -3 || code == -1)
		{
			activity.errorMessage = errorMessage;
		}
	}
}
