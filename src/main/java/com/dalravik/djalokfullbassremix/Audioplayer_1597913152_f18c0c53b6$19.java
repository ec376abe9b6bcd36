package com.dalravik.djalokfullbassremix;

import android.widget.Toast;

/**
 * Failure path: trackId, the other fields and trackInfoReady stay as they were.
 */
final class Audioplayer_1597913152_f18c0c53b6$19 implements Runnable
{
	final Audioplayer_1597913152_f18c0c53b6 activity;
	
	Audioplayer_1597913152_f18c0c53b6$19(Audioplayer_1597913152_f18c0c53b6 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// tell the user the track info could not be retrieved
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
