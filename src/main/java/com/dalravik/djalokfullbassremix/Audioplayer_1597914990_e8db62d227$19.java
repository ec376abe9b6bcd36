package com.dalravik.djalokfullbassremix;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows the message as a toast with duration 1, which is Toast.LENGTH_LONG.
 */
final class Audioplayer_1597914990_e8db62d227$19 implements Runnable
{
	final Audioplayer_1597914990_e8db62d227 outer;
	
	Audioplayer_1597914990_e8db62d227$19(Audioplayer_1597914990_e8db62d227 audioplayer_1597914990_e8db62d227)
	{
		super();
		outer = audioplayer_1597914990_e8db62d227;
	}

	@Override
	public final void run()
	{
        outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
