/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained; it holds
 * only the activity and needs no track.
 */
package com.dalravik.djalokfullbassremix;

import android.widget.Toast;

/*package*/ final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1597914178_0867ddce4b activity;

    /*package*/ TrackInfoErrorRunnable(Audioplayer_1597914178_0867ddce4b activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
